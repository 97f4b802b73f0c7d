package software.bernie.geckolib.cache.object;

import java.util.List;

/** Stand-in for GeckoLib's BakedGeoModel: the bone trees of a model. */
public record BakedGeoModel(List<GeoBone> topLevelBones) {
}
