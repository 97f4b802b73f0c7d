package software.bernie.geckolib.renderer;

import software.bernie.geckolib.animatable.GeoAnimatable;

/** Stand-in for GeckoLib's GeoRenderer: a renderer of GeckoLib models with its extra layers. */
public interface GeoRenderer<T extends GeoAnimatable> {
}
