package software.bernie.geckolib.cache.object;

import org.joml.Vector3f;

/** Stand-in for GeckoLib's GeoVertex: a position in blocks and texture coordinates. */
public record GeoVertex(Vector3f position, float texU, float texV) {
}
