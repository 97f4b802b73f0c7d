package net.minecraft;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Stand-in for Minecraft's VertexConsumer (intermediary class_4588): takes vertices element by element. */
public interface class_4588 {
    /** vertex: starts a new vertex at the position. */
    class_4588 method_22912(float x, float y, float z);

    /** color */
    class_4588 method_1336(int red, int green, int blue, int alpha);

    /** texture */
    class_4588 method_22913(float u, float v);

    /** overlay */
    class_4588 method_60796(int u, int v);

    /** light */
    class_4588 method_22921(int u, int v);

    /** normal */
    class_4588 method_22914(float x, float y, float z);

    /** vertex: a whole vertex; color is ARGB, overlay and light are packed u | v << 16. */
    default void method_23919(float x, float y, float z, int color, float u, float v, int overlay, int light,
                              float normalX, float normalY, float normalZ) {
        method_22912(x, y, z);
        method_1336(color >> 16 & 255, color >> 8 & 255, color & 255, color >>> 24);
        method_22913(u, v);
        method_60796(overlay & 0xFFFF, overlay >>> 16);
        method_60803(light);
        method_22914(normalX, normalY, normalZ);
    }

    /** light: a packed light value. */
    default class_4588 method_60803(int light) {
        return method_22921(light & 0xFFFF, light >>> 16);
    }

    /** vertex: the position transformed by the matrix. */
    default class_4588 method_22918(Matrix4f matrix, float x, float y, float z) {
        Vector3f at = matrix.transformPosition(x, y, z, new Vector3f());
        return method_22912(at.x, at.y, at.z);
    }

    /**
     * quad: the baked quad's four vertices, placed by the entry, tinted by the color times each
     * corner's brightness (and the quad's own vertex color when asked), with the given lights.
     */
    default void method_22920(class_4587.class_4665 matrices, class_777 quad, float[] brightnesses, float red,
                              float green, float blue, float alpha, int[] lights, int overlay,
                              boolean useQuadColorData) {
        int[] data = quad.method_3357();
        int stride = data.length / 4;
        Matrix4f matrix = matrices.method_23761();
        var direction = quad.method_3358();
        // The face normal is turned by the position matrix, since entries here keep no normal
        // matrix; the real method uses the normal matrix, which gives a different result under
        // non-uniform scale.
        Vector3f normal = matrix.transformDirection(direction.method_10148(), direction.method_10164(),
                direction.method_10165(), new Vector3f()).normalize();
        Vector3f at = new Vector3f();
        for (int corner = 0; corner < 4; corner++) {
            int base = corner * stride;
            float r = red * brightnesses[corner], g = green * brightnesses[corner], b = blue * brightnesses[corner];
            if (useQuadColorData) {
                int abgr = data[base + 3];
                r *= (abgr & 255) / 255F;
                g *= (abgr >> 8 & 255) / 255F;
                b *= (abgr >> 16 & 255) / 255F;
            }
            int color = Math.round(alpha * 255) << 24 | Math.round(r * 255) << 16 | Math.round(g * 255) << 8
                    | Math.round(b * 255);
            matrix.transformPosition(Float.intBitsToFloat(data[base]), Float.intBitsToFloat(data[base + 1]),
                    Float.intBitsToFloat(data[base + 2]), at);
            method_23919(at.x, at.y, at.z, color, Float.intBitsToFloat(data[base + 4]),
                    Float.intBitsToFloat(data[base + 5]), overlay, lights[corner], normal.x, normal.y, normal.z);
        }
    }
}
