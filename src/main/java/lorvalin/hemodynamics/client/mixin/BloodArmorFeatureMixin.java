/*
 * After renderArmor returns, draws body blood over each worn armour piece through
 * BloodBodyStainClient.renderArmor. The call gets the feature's context model from method_17165,
 * cast to class_572, and the armour model of that slot, along with the wearer, slot, matrices,
 * consumers and light of the armour draw.
 */
package lorvalin.hemodynamics.client.mixin;

import lorvalin.hemodynamics.client.body.BloodBodyStainClient;

import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_572;
import net.minecraft.class_970;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Body blood on each worn armour piece, over the armour model posed like the wearer's. */
@Mixin(class_970.class)
public abstract class BloodArmorFeatureMixin {
    @Inject(method = "renderArmor", at = @At("RETURN"))
    private void hemodynamics$armorBlood(class_4587 matrices, class_4597 consumers, class_1309 entity, class_1304 slot,
                                         int light, class_572<?> model, CallbackInfo ci) {
        // method_17165 is reached through the class_3887 type this target extends, hence the cast
        // through Object; the result must be a class_572 or the cast throws.
        class_572<?> base = (class_572<?>) ((class_3887<?, ?>) (Object) this).method_17165();
        BloodBodyStainClient.renderArmor(entity, slot, base, model, matrices, consumers, light);
    }
}
