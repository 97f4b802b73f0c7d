/*
 * Hooks class_4597.class_4598 in two ways. Its getBuffer calls go through BloodBodyDraw, which
 * prepares before each request and wraps the consumer returned. Its draw() calls are bracketed
 * with BloodVertexTee.flushing, so BloodVertexTee.fetching() reports true for the whole flush.
 */
package lorvalin.hemodynamics.client.mixin;

import lorvalin.hemodynamics.client.body.BloodBodyDraw;
import lorvalin.hemodynamics.client.render.BloodVertexTee;

import net.minecraft.class_1921;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_4597.class_4598.class)
public abstract class BloodImmediateMixin {
    @Inject(method = "getBuffer", at = @At("HEAD"))
    private void hemodynamics$prepareBodyBlood(class_1921 layer, CallbackInfoReturnable<class_4588> cir) {
        BloodBodyDraw.prepare((class_4597) (Object) this, layer);
    }

    /**
     * cancellable = true is required for setReturnValue to replace the consumer the caller
     * receives.
     */
    @Inject(method = "getBuffer", at = @At("RETURN"), cancellable = true)
    private void hemodynamics$keepBodyBlood(class_1921 layer, CallbackInfoReturnable<class_4588> cir) {
        cir.setReturnValue(BloodBodyDraw.wrap((class_4597) (Object) this, layer, cir.getReturnValue()));
    }

    /**
     * flushing(true) adds one to the counter that fetching() checks, and the RETURN hook takes it
     * back off. Nested fetches and flushes therefore just stack on the same count.
     */
    @Inject(method = "draw()V", at = @At("HEAD"))
    private void hemodynamics$flushStarts(CallbackInfo ci) {
        BloodVertexTee.flushing(true);
    }

    @Inject(method = "draw()V", at = @At("RETURN"))
    private void hemodynamics$flushEnds(CallbackInfo ci) {
        BloodVertexTee.flushing(false);
    }
}
