/*
 * Applies the same getBuffer hooks used on class_4597.class_4598 to two other mods' batched buffer
 * sources. BloodBodyDraw.prepare runs before each buffer request, and the returned consumer is
 * replaced by whatever BloodBodyDraw.wrap gives back.
 */
package lorvalin.hemodynamics.client.mixin;

import lorvalin.hemodynamics.client.body.BloodBodyDraw;

import net.minecraft.class_1921;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Hooks body blood into the batched buffer sources of other mods, when present. */
@Pseudo
@Mixin(targets = {
        "net.raphimc.immediatelyfast.feature.core.BatchableBufferSource",
        "net.irisshaders.batchedentityrendering.impl.FullyBufferedMultiBufferSource"})
public abstract class BloodBatchedBuffersMixin {
    // @Pseudo with require = 0 lets this load when neither target mod is installed; remap = false
    // because the method names belong to those mods.
    @Inject(method = "getBuffer", at = @At("HEAD"), require = 0, remap = false)
    private void hemodynamics$prepareBodyBlood(class_1921 layer, CallbackInfoReturnable<class_4588> cir) {
        // The cast through Object treats the target instance as class_4597, which each target must
        // implement for the cast to hold.
        BloodBodyDraw.prepare((class_4597) (Object) this, layer);
    }

    @Inject(method = "getBuffer", at = @At("RETURN"), cancellable = true, require = 0, remap = false)
    private void hemodynamics$keepBodyBlood(class_1921 layer, CallbackInfoReturnable<class_4588> cir) {
        // setReturnValue needs cancellable = true on its injector.
        cir.setReturnValue(BloodBodyDraw.wrap((class_4597) (Object) this, layer, cir.getReturnValue()));
    }
}
