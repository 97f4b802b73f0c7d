/*
 * Hooks the damage and tick methods of class_1309 to drive the blood system. Around damage, a HEAD
 * injection stores the method_6032 value and a RETURN injection reports the drop and the raw
 * amount to BloodSpillManager. Around tick, BloodThrows is bracketed by beforeMove and afterMove,
 * with footprints and soaking run once the tick ends.
 */
package lorvalin.hemodynamics.mixin;

import lorvalin.hemodynamics.blood.BloodFootprints;
import lorvalin.hemodynamics.blood.BloodSoak;
import lorvalin.hemodynamics.blood.BloodSpillManager;
import lorvalin.hemodynamics.blood.BloodThrows;

import net.minecraft.class_1282;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1309.class)
public abstract class LivingEntityBloodMixin {

    /**
     * Scratch value written at the head of damage and read at its return, so it only has meaning
     * between those two points of one call.
     */
    @Unique
    private float hemodynamics$healthBefore;

    @Inject(method = "damage", at = @At("HEAD"))
    private void hemodynamics$captureHealth(class_1282 source, float amount,
                                            CallbackInfoReturnable<Boolean> cir) {
        hemodynamics$healthBefore = ((class_1309) (Object) this).method_6032();
    }

    @Inject(method = "damage", at = @At("RETURN"))
    private void hemodynamics$bleed(class_1282 source, float amount,
                                    CallbackInfoReturnable<Boolean> cir) {
        // A false return from damage skips the spill, so only accepted hits bleed.
        if (!cir.getReturnValueZ()) return;
        class_1309 target = (class_1309) (Object) this;
        // Clamped at zero so a rise during damage never gives negative blood; 20 before and 14
        // after gives 6, while 10 before and 12 after gives 0.
        double applied = Math.max(0.0, hemodynamics$healthBefore - target.method_6032());
        BloodSpillManager.onDamage(target, source, applied, amount);
    }

    /**
     * Snapshot state before the entity ticks.
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void hemodynamics$beforeMove(CallbackInfo ci) {
        BloodThrows.beforeMove((class_1309) (Object) this);
    }

    /**
     * After the tick, advance footprints, then throws, then body soaking.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void hemodynamics$afterMove(CallbackInfo ci) {
        BloodFootprints.tick((class_1309) (Object) this);
        BloodThrows.afterMove((class_1309) (Object) this);
        BloodSoak.tickBody((class_1309) (Object) this);
    }
}
