/*
 * Tells BloodSpillManager about each block state change in a class_2818 whose world is a
 * class_3218, so the blood system can react to terrain edits.
 */
package lorvalin.hemodynamics.mixin;

import lorvalin.hemodynamics.blood.BloodSpillManager;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_2818.class)
public abstract class WorldChunkBloodMixin {

    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void hemodynamics$blockChanged(class_2338 pos, class_2680 state, boolean moved,
                                           CallbackInfoReturnable<class_2680> cir) {
        // A null return means the block state was not changed.
        if (cir.getReturnValue() != null
                && ((class_2818) (Object) this).method_12200() instanceof class_3218 world) {
            BloodSpillManager.onBlockChanged(world, pos);
        }
    }
}
