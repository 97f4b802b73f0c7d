package lorvalin.hemodynamics.client.mixin;

import lorvalin.hemodynamics.client.body.BloodGeoFrame;
import lorvalin.hemodynamics.client.body.BloodGeoLayer;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds the blood layer to GeckoLib entity renderers and exposes their entity frame; a pseudo
 * target, so it only applies when GeckoLib is present.
 */
@Pseudo
@Mixin(targets = "software.bernie.geckolib.renderer.GeoEntityRenderer", remap = false)
public abstract class BloodGeoEntityRendererMixin implements BloodGeoFrame {
    /**
     * The renderer's own field, shadowed so it can be returned below.
     */
    @Shadow(remap = false)
    protected Matrix4f entityRenderTranslations;

    /**
     * Runs after each constructor finishes. require = 0 lets it be skipped without error when the
     * constructor does not match.
     */
    @Inject(method = "<init>", at = @At("RETURN"), remap = false, require = 0)
    private void hemodynamics$addBloodLayer(CallbackInfo ci) {
        BloodGeoLayer.attach(this);
    }

    @Override
    public Matrix4f hemodynamics$bloodEntityFrame() {
        // Returns the field itself, not a copy, so changes made through it reach the renderer.
        return entityRenderTranslations;
    }
}
