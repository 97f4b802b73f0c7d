package lorvalin.hemodynamics.client.item;

import lorvalin.hemodynamics.client.render.BloodVertexTee;

import net.minecraft.class_1058;
import net.minecraft.class_1921;
import net.minecraft.class_3532;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

/**
 * A consumer that receives an item's vertices and writes them again into a blood
 * overlay layer, with the texture coordinates mapped onto the item's mask tile.
 * Colour, light and normal of the incoming vertices are ignored.
 */
public final class BloodItemOverlay implements class_4588 {
    private final class_4597 source;
    private final class_1921 layer;
    private class_4588 inner;
    private final float maskU;
    private final float maskV;
    private final float spanU;
    private final float spanV;
    private final int[] color;
    private final int light;

    /**
     * Where set, the sprite the incoming UVs are mapped from onto the mask.
     */
    public class_1058 sprite;

    /**
     * Where set and no {@link #sprite} is, the sprites a quad may lie on; each quad is
     * mapped from the sprite holding its centre, and dropped if none does.
     */
    private final class_1058[] canvas;

    /**
     * The corners of the quad being received, five floats each, until all four arrived.
     */
    private final float[] corners = new float[20];
    /**
     * How many corners of the current quad are held, 0 to 3 between calls.
     */
    private int buffered;
    private float x;
    private float y;
    private float z;

    /**
     * @param light packed light for the overlay, or negative to leave it unset
     */
    BloodItemOverlay(class_4597 source, class_1921 layer, float maskU, float maskV, float spanU, float spanV,
                     int[] color, int light, class_1058[] canvas) {
        this.source = source;
        this.layer = layer;
        this.inner = BloodVertexTee.fetch(source, layer);
        this.maskU = maskU;
        this.maskV = maskV;
        this.spanU = spanU;
        this.spanV = spanV;
        this.canvas = canvas;
        this.color = color;
        this.light = light;
    }

    @Override
    public void method_23919(float x, float y, float z, int color, float u, float v, int texOverlay,
                             int texLight, float normalX, float normalY, float normalZ) {
        emit(x, y, z, u, v);
    }

    @Override
    public class_4588 method_22912(float x, float y, float z) {
        // The position is only stored. The vertex is written when its UV arrives, so the position
        // must be set before the UV.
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
        emit(this.x, this.y, this.z, u, v);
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

    private void emit(float x, float y, float z, float u, float v) {
        // With a sprite set, each vertex is mapped on its own and written at once.
        if (sprite != null) {
            write(x, y, z, sprite, u, v);
            return;
        }

        if (canvas == null) {
            write(x, y, z, null, u, v);
            return;
        }

        // Corners are buffered only in canvas mode, which expects vertices to arrive in groups of
        // four per quad.
        final int at = this.buffered * 5;
        this.corners[at] = x;
        this.corners[at + 1] = y;
        this.corners[at + 2] = z;
        this.corners[at + 3] = u;
        this.corners[at + 4] = v;
        if (++this.buffered < 4) {
            return;
        }
        this.buffered = 0;

        // The quad belongs to the canvas sprite that contains its UV centre.
        final float centreU = (this.corners[3] + this.corners[8] + this.corners[13] + this.corners[18]) * 0.25f;
        final float centreV = (this.corners[4] + this.corners[9] + this.corners[14] + this.corners[19]) * 0.25f;
        // A quad whose centre lies on no canvas sprite is dropped. Where sprites touch, the first
        // match wins.
        for (final class_1058 side : canvas) {
            if (centreU >= side.method_4594() && centreU <= side.method_4577()
                    && centreV >= side.method_4593() && centreV <= side.method_4575()) {
                for (int corner = 0; corner < 4; corner++) {
                    final int at2 = corner * 5;
                    write(this.corners[at2], this.corners[at2 + 1], this.corners[at2 + 2], side,
                            this.corners[at2 + 3], this.corners[at2 + 4]);
                }
                return;
            }
        }
    }

    private void write(float x, float y, float z, class_1058 side, float u, float v) {
        // The target buffer is looked up again before every vertex, as it may have changed.
        this.inner = BloodVertexTee.live(this.inner, this.source, this.layer);

        // UVs relative to the sprite, so the whole sprite maps onto the whole mask.
        float faceU = u;
        float faceV = v;
        if (side != null) {
            // The 1e-6 floor keeps a zero-width sprite from dividing by zero.
            faceU = (u - side.method_4594()) / Math.max(1.0E-6F, side.method_4577() - side.method_4594());
            faceV = (v - side.method_4593()) / Math.max(1.0E-6F, side.method_4575() - side.method_4593());
        }

        // Example: maskU 0.25, spanU 0.25 and a face U of 0.5 give 0.375. The clamp keeps every UV
        // inside the tile.
        this.inner.method_22912(x, y, z)
                .method_1336(this.color[0], this.color[1], this.color[2], this.color[3])
                .method_22913(this.maskU + class_3532.method_15363(faceU, 0.0F, 1.0F) * this.spanU,
                        this.maskV + class_3532.method_15363(faceV, 0.0F, 1.0F) * this.spanV);
        // The multiply overlay is built with -1 and so sets no light. The gloss overlay always
        // sets one.
        if (this.light >= 0) {
            this.inner.method_60803(this.light);
        }
    }
}
