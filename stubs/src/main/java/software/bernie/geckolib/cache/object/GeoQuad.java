package software.bernie.geckolib.cache.object;

import org.joml.Vector3f;

/** Stand-in for GeckoLib's GeoQuad: one face of a cube. */
public record GeoQuad(GeoVertex[] vertices, Vector3f normal) {
}
