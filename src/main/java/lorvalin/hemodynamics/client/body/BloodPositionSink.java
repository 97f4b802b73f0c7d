/*
 * Turns a stream of vertex calls into corner callbacks that carry only position and UV. The
 * combined call method_23919 hands its corner on at once. The split form stores the position in
 * method_22912 and emits the corner when method_22913 brings the UV. Subclasses implement corner
 * and see the corners in arrival order. The colour, overlay, light and normal calls return this
 * without effect, so chained calls keep working.
 */
package lorvalin.hemodynamics.client.body;

import net.minecraft.class_4588;

/**
 * A consumer that keeps only each vertex's position and texture coordinates and hands them
 * on, one corner at a time. Colour, overlay, light and normal of the incoming vertices are
 * ignored.
 */
abstract class BloodPositionSink implements class_4588 {
    /**
     * Last position from method_22912, held until a UV arrives. If two UVs arrive without a new
     * position between them, both corners reuse this stored position.
     */
    private float x;
    private float y;
    private float z;

    /** One corner of the primitive being drawn, in the order the vertices arrive. */
    protected abstract void corner(float x, float y, float z, float u, float v);

    @Override
    public void method_23919(float x, float y, float z, int color, float u, float v, int texOverlay,
                             int texLight, float normalX, float normalY, float normalZ) {
        corner(x, y, z, u, v);
    }

    @Override
    public class_4588 method_22912(float x, float y, float z) {
        // The position is only stored. The corner is handed on when its UV arrives, so the
        // position must be set before the UV.
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    @Override
    public class_4588 method_1336(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public class_4588 method_22913(float u, float v) {
        corner(this.x, this.y, this.z, u, v);
        return this;
    }

    @Override
    public class_4588 method_60796(int u, int v) {
        return this;
    }

    @Override
    public class_4588 method_22921(int u, int v) {
        return this;
    }

    @Override
    public class_4588 method_22914(float normalX, float normalY, float normalZ) {
        return this;
    }
}
