package software.bernie.geckolib.renderer;

import java.util.List;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/** Stand-in for GeckoLib's GeoRenderer: a renderer of GeckoLib models with its extra layers. */
public interface GeoRenderer<T extends GeoAnimatable> {
    List<GeoRenderLayer<T>> getRenderLayers();
}
