/*
 * Watches the chunk's setBlockState and, when a block actually changes in a client world, passes
 * its position to BloodStainClient.blockChanged so the stains beside it reflood. Changes that
 * return null and changes made in a non-client world (method_8608 false) are skipped. The chunk
 * reaches its world through method_12200, so each changed block is reported once.
 */
package lorvalin.hemodynamics.client.mixin;

import lorvalin.hemodynamics.client.world.BloodStainClient;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2818;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The client side of a block change: stains next to it are flooded again. */
@Mixin(class_2818.class)
public abstract class BloodClientChunkMixin {

    /**
     * Hooks RETURN so the change is already applied when the stains reflood.
     */
    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void hemodynamics$clientBlockChanged(class_2338 pos, class_2680 state, boolean moved,
                                                 CallbackInfoReturnable<class_2680> cir) {
        // A null return means the block state was not changed; only client worlds reflood.
        if (cir.getReturnValue() != null && ((class_2818) (Object) this).method_12200().method_8608()) {
            BloodStainClient.blockChanged(pos);
        }
    }
}
