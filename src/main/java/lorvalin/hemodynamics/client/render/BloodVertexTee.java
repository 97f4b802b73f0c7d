package lorvalin.hemodynamics.client.render;

import lorvalin.hemodynamics.client.item.BloodItemOverlay;
import lorvalin.hemodynamics.client.mixin.BloodBufferBuilderAccessor;

import java.util.List;
import java.util.function.Function;

import net.minecraft.class_1058;
import net.minecraft.class_1921;
import net.minecraft.class_287;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_777;

/** Fans the vertex stream into the live buffer and every blood copy. */
public final class BloodVertexTee implements class_4588 {
    /**
     * One tee serves one layer of one source. The primary may be replaced mid-stream, the copies
     * never.
     */
    private final class_4597 source;
    private final class_1921 layer;
    private class_4588 primary;
    /** Quads published through expect(), used to find a vertex's sprite when no baked quad is passed. */
    private static List<class_777> expected;
    /**
     * Bumped by every expect(). Each tee compares it with its own run to know when to restart its
     * vertex count.
     */
    private static int expectedRun;
    private final class_4588[] copies;
    private class_1058 quadSprite;
    private int run = -1;
    private int vertices;
    /**
     * Static and shared by every tee. It counts nested fetch() calls and flushes.
     */
    private static int fetching;

    /** Fetches the live buffer for the layer and tees it into the given copies. */
    public BloodVertexTee(class_4597 source, class_1921 layer, class_4588... copies) {
        this(source, layer, fetch(source, layer), copies);
    }

    private BloodVertexTee(class_4597 source, class_1921 layer, class_4588 primary, class_4588[] copies) {
        this.source = source;
        this.layer = layer;
        this.primary = primary;
        this.copies = copies;
    }

    /** Pairs an already-obtained live buffer with its blood copies to share one vertex stream. */
    public static BloodVertexTee around(class_4597 source, class_1921 layer, class_4588 primary,
                                        class_4588[] copies) {
        return new BloodVertexTee(source, layer, primary, copies);
    }

    /** Obtains a layer buffer from the source, marked as our own fetch for the buffer hooks. */
    public static class_4588 fetch(class_4597 source, class_1921 layer) {
        fetching++;
        try {
            // The finally block undoes the count even if getBuffer throws, so fetching() does not
            // stay true.
            return source.getBuffer(layer);
        } finally {
            fetching--;
        }
    }

    /** Reports whether one of our own fetches or a buffer flush is in progress. */
    public static boolean fetching() {
        return fetching > 0;
    }

    /** Marks the start or end of an immediate buffer flush. */
    public static void flushing(boolean start) {
        fetching += start ? 1 : -1;
    }

    /** Returns a buffer fit to write into, replacing a buffer builder that is no longer building. */
    public static class_4588 live(class_4588 buffer, class_4597 source, class_1921 layer) {
        // Only builders are checked. Any other consumer is assumed to stay writable.
        return buffer instanceof class_287 builder && !((BloodBufferBuilderAccessor) builder).hemodynamics$building()
                ? fetch(source, layer) : buffer;
    }

    /** Wraps a source so each requested layer gets a fresh tee into that layer's copies. */
    public static class_4597 copying(class_4597 consumers, Function<class_1921, class_4588[]> copies) {
        // Glint layers pass through without copies.
        return layer -> layer.toString().contains("glint")
                ? consumers.getBuffer(layer)
                : new BloodVertexTee(consumers, layer, copies.apply(layer));
    }

    /** Publishes the quads about to be drawn, in order, and starts a new vertex count. */
    public static void expect(List<class_777> quads) {
        // The list is kept, not copied, and is read by index as vertices arrive.
        expected = quads;
        expectedRun++;
    }

    @Override
    public void method_22920(class_4587.class_4665 matrices, class_777 quad, float[] brightnesses,
                             float red, float green, float blue, float alpha,
                             int[] lights, int overlay, boolean useQuadColorData) {
        // Remember the quad's sprite while its vertices are written.
        quadSprite = quad.method_35788();
        class_4588.super.method_22920(matrices, quad, brightnesses, red, green, blue, alpha,
                lights, overlay, useQuadColorData);
        // Cleared afterwards so vertices written outside a quad fall back to the expected list.
        quadSprite = null;
    }

    /**
     * Runs once per vertex, from the two vertex-starting methods only.
     */
    private void begin() {
        // Replace a buffer that has already been closed.
        primary = live(primary, source, layer);
        // With no copies there is no sprite to track, but the primary is still refreshed first.
        if (copies.length == 0) {
            return;
        }
        // A new expect() call restarts the vertex count.
        if (run != expectedRun) {
            run = expectedRun;
            vertices = 0;
        }
        // Prefer the sprite of the quad being drawn.
        class_1058 sprite = quadSprite;
        // Otherwise count four vertices per quad through the expected list.
        if (sprite == null && expected != null && vertices / 4 < expected.size()) {
            // Example: the ninth vertex (vertices = 8) takes quad 2. Past the end of the list the
            // sprite stays null.
            sprite = expected.get(vertices / 4).method_35788();
        }
        vertices++;
        for (class_4588 copy : copies) {
            // Set on every vertex, so each overlay copy knows the sprite of the vertex it is
            // receiving.
            if (copy instanceof BloodItemOverlay overlay) {
                overlay.sprite = sprite;
            }
        }
    }

    @Override
    public void method_23919(float x, float y, float z, int color, float u, float v,
                             int overlay, int light, float normalX, float normalY, float normalZ) {
        begin();
        primary.method_23919(x, y, z, color, u, v, overlay, light, normalX, normalY, normalZ);
        for (class_4588 copy : copies) {
            copy.method_23919(x, y, z, color, u, v, overlay, light, normalX, normalY, normalZ);
        }
    }

    @Override
    public class_4588 method_22912(float x, float y, float z) {
        begin();
        primary.method_22912(x, y, z);
        for (class_4588 copy : copies) {
            copy.method_22912(x, y, z);
        }
        return this;
    }

    /**
     * Lighting, overlay and normals also go only to the primary. Copies receive position and
     * texture, plus full vertices through method_23919.
     */
    @Override
    public class_4588 method_1336(int r, int g, int b, int a) {
        // Color goes to the primary only; copies are not colored.
        primary.method_1336(r, g, b, a);
        return this;
    }

    @Override
    public class_4588 method_22913(float u, float v) {
        primary.method_22913(u, v);
        for (class_4588 copy : copies) {
            copy.method_22913(u, v);
        }
        return this;
    }

    @Override
    public class_4588 method_60796(int u, int v) {
        primary.method_60796(u, v);
        return this;
    }

    @Override
    public class_4588 method_22921(int u, int v) {
        primary.method_22921(u, v);
        return this;
    }

    @Override
    public class_4588 method_22914(float x, float y, float z) {
        primary.method_22914(x, y, z);
        return this;
    }

}
