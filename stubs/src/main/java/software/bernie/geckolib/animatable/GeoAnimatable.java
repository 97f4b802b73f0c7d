package software.bernie.geckolib.animatable;

/** Stand-in for GeckoLib's GeoAnimatable: something drawn with a GeckoLib model. */
public interface GeoAnimatable {
}
