package lorvalin.hemodynamics.mixin;

import lorvalin.hemodynamics.blood.BloodSpillManager;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives blood held by a Create contraption back to the world the moment the
 * contraption disassembles. Soft-failing: skipped silently when Create is absent.
 */
@Pseudo
@Mixin(targets = "com.simibubi.create.content.contraptions.AbstractContraptionEntity", remap = false)
public abstract class CreateContraptionMixin {
    /**
     * HEAD runs before the contraption breaks apart. require = 0 skips a missing method without
     * failing, and remap = false because the target is not a Minecraft class.
     */
    @Inject(method = "disassemble", at = @At("HEAD"), require = 0, remap = false)
    private void hemodynamics$bloodBackToWorld(CallbackInfo ci) {
        BloodSpillManager.onContraptionDisassemble((class_1297) (Object) this);
    }
}
