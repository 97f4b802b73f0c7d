/*
 * Wraps the consumers passed to the held-item render method, so a stack an entity holds is drawn
 * with blood, and marks that draw with BloodBodyDraw.heldItem. At HEAD, BloodItemBlood.consumers
 * returns the provider that replaces the consumers argument, and heldItem(true) raises the count.
 * At RETURN, heldItem(false) lowers it again. Because it is a count, nested draws only balance
 * when every raise meets its lowering, so the two hooks must stay paired.
 */
package lorvalin.hemodynamics.client.mixin;

import lorvalin.hemodynamics.client.body.BloodBodyDraw;
import lorvalin.hemodynamics.client.item.BloodItemBlood;

import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_759;
import net.minecraft.class_811;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Blood on an item an entity holds, in first and third person; the held-item count spans the draw. */
@Mixin(class_759.class)
public abstract class BloodHeldItemRendererMixin {
    /**
     * Both injections share this descriptor, so they hook the same overload; it must match that
     * method's parameter list exactly.
     */
    private static final String RENDER_ITEM = "renderItem(Lnet/minecraft/entity/LivingEntity;Lnet/minecraft/item/ItemStack;"
            + "Lnet/minecraft/client/render/model/json/ModelTransformationMode;ZLnet/minecraft/client/util/math/MatrixStack;"
            + "Lnet/minecraft/client/render/VertexConsumerProvider;I)V";

    /** The consumers are wrapped before the count rises, which keeps the item renderer from wrapping them again. */
    @ModifyVariable(method = RENDER_ITEM, at = @At("HEAD"), argsOnly = true)
    private class_4597 hemodynamics$heldBlood(class_4597 consumers, class_1309 entity, class_1799 stack, class_811 mode,
                                              boolean leftHanded, class_4587 matrices, class_4597 same, int light) {
        class_4597 blooded = BloodItemBlood.consumers(entity, stack, consumers, light);
        BloodBodyDraw.heldItem(true);
        return blooded;
    }

    @Inject(method = RENDER_ITEM, at = @At("RETURN"))
    private void hemodynamics$heldDrawn(class_1309 entity, class_1799 stack, class_811 mode, boolean leftHanded,
                                        class_4587 matrices, class_4597 consumers, int light, CallbackInfo ci) {
        // Lowers the count raised at HEAD, which closes this held-item span.
        BloodBodyDraw.heldItem(false);
    }
}
