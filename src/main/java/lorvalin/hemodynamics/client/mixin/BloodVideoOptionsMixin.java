/*
 * Adds one entry to the Video Settings option list after the screen's own options, built by
 * BloodGraphicsOption.create with this screen passed in.
 */
package lorvalin.hemodynamics.client.mixin;

import lorvalin.hemodynamics.client.gui.BloodGraphicsOption;

import net.minecraft.class_2561;
import net.minecraft.class_315;
import net.minecraft.class_437;
import net.minecraft.class_446;
import net.minecraft.class_4667;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Video Settings gets the entry whose button opens the blood graphics screen. */
@Mixin(class_446.class)
public abstract class BloodVideoOptionsMixin extends class_4667 {
    /**
     * Present so the class compiles against class_4667's constructor, which takes a parent,
     * options and title.
     */
    private BloodVideoOptionsMixin(class_437 parent, class_315 options, class_2561 title) {
        super(parent, options, title);
    }

    /**
     * Hooks TAIL so the entry comes after the vanilla options; this screen is the one to return to.
     */
    @Inject(method = "addOptions", at = @At("TAIL"))
    private void hemodynamics$addGraphicsEntry(CallbackInfo ci) {
        // field_51824 is inherited from class_4667, and by TAIL addOptions has already filled it
        // with the screen's own entries.
        field_51824.method_20406(BloodGraphicsOption.create(this));
    }
}
