/*
 * When a thrown class_1686 runs its water-splash logic, blood is cleared from a box around the
 * entity, but only in a class_3218 world.
 */
package lorvalin.hemodynamics.mixin;

import lorvalin.hemodynamics.blood.BloodSpillManager;

import net.minecraft.class_1686;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A thrown water potion washes away blood around where it lands. */
@Mixin(class_1686.class)
public abstract class PotionEntityBloodMixin {
    @Inject(method = "applyWater", at = @At("HEAD"))
    private void hemodynamics$washBlood(CallbackInfo ci) {
        // Mixin code runs inside the target class, so the double cast reaches the actual potion
        // entity.
        class_1686 potion = (class_1686) (Object) this;
        // Worlds of any other type skip the wash entirely.
        if (potion.method_37908() instanceof class_3218 world) {
            BloodSpillManager.splash(world, potion.method_5829().method_1009(4.0, 2.0, 4.0));
        }
    }
}
