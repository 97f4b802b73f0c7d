package software.bernie.geckolib.cache.object;

import net.minecraft.class_243;

/** Stand-in for GeckoLib's GeoCube: faces (null where a face is left out), pivot in pixels, rotation in radians. */
public record GeoCube(GeoQuad[] quads, class_243 pivot, class_243 rotation) {
}
