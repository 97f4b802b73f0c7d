package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Minecraft's BlockRenderManager (intermediary class_776): gives each block state a
 * model made of the boxes of its shape, textured with the block's sprite.
 */
public class class_776 {
    private static final class_2960 BLOCK_ATLAS = class_2960.method_60655("minecraft", "textures/atlas/blocks.png");
    private final Map<class_2680, class_1087> models = new HashMap<>();

    /** getModel: one model per state, empty for blocks that are not drawn. */
    public synchronized class_1087 method_3349(class_2680 state) {
        return models.computeIfAbsent(state, class_776::bake);
    }

    private static class_1087 bake(class_2680 state) {
        List<class_777> quads = new ArrayList<>();
        List<class_2350> cullFaces = new ArrayList<>();
        if (state.method_26217() == class_2464.INVISIBLE) return new class_1087(quads, cullFaces);
        class_2960 block = state.method_26204().getId();
        // Every face takes the one sprite named after the block, unlike Minecraft, where each face
        // of a model names its own texture.
        class_1058 sprite = class_1058.of(BLOCK_ATLAS,
                class_2960.method_60655(block.getNamespace(), "block/" + block.getPath()));
        for (class_238 box : state.method_26172(null, null, null).method_1090()) {
            for (class_2350 face : class_2350.values()) {
                quads.add(quad(box, face, sprite));
                boolean positive = face.method_10171() == class_2350.class_2352.field_11056;
                double plane = positive ? max(box, face.method_10166()) : min(box, face.method_10166());
                // Faces on the block's boundary are culled with that side.
                cullFaces.add(plane == (positive ? 1 : 0) ? face : null);
            }
        }
        return new class_1087(quads, cullFaces);
    }

    /** The face of the box, its u along the first in-face axis and v down the second. */
    static class_777 quad(class_238 box, class_2350 face, class_1058 sprite) {
        class_2350.class_2351 axis = face.method_10166();
        class_2350.class_2351 uAxis = axis == class_2350.class_2351.field_11048 ? class_2350.class_2351.field_11051
                : class_2350.class_2351.field_11048;
        class_2350.class_2351 vAxis = axis == class_2350.class_2351.field_11052 ? class_2350.class_2351.field_11051
                : class_2350.class_2351.field_11052;
        double plane = face.method_10171() == class_2350.class_2352.field_11056 ? max(box, axis) : min(box, axis);
        int[] data = new int[32];
        int normal = face.method_10148() * 127 & 255 | (face.method_10164() * 127 & 255) << 8
                | (face.method_10165() * 127 & 255) << 16;
        int[][] corners = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
        for (int corner = 0; corner < 4; corner++) {
            double a = corners[corner][0] == 0 ? min(box, uAxis) : max(box, uAxis);
            double b = corners[corner][1] == 0 ? min(box, vAxis) : max(box, vAxis);
            double[] at = new double[3];
            at[axis.ordinal()] = plane;
            at[uAxis.ordinal()] = a;
            at[vAxis.ordinal()] = b;
            // The UVs follow the box's position in the block rather than a uv that a model gives,
            // as in Minecraft.
            float u = sprite.method_4594() + (float) a * (sprite.method_4577() - sprite.method_4594());
            float v = sprite.method_4593() + (float) (vAxis == class_2350.class_2351.field_11052 ? 1 - b : b)
                    * (sprite.method_4575() - sprite.method_4593());
            int base = corner * 8;
            data[base] = Float.floatToRawIntBits((float) at[0]);
            data[base + 1] = Float.floatToRawIntBits((float) at[1]);
            data[base + 2] = Float.floatToRawIntBits((float) at[2]);
            data[base + 3] = -1;
            data[base + 4] = Float.floatToRawIntBits(u);
            data[base + 5] = Float.floatToRawIntBits(v);
            data[base + 7] = normal;
        }
        return new class_777(data, face, sprite);
    }

    private static double min(class_238 box, class_2350.class_2351 axis) {
        return axis == class_2350.class_2351.field_11048 ? box.field_1323
                : axis == class_2350.class_2351.field_11052 ? box.field_1322 : box.field_1321;
    }

    private static double max(class_238 box, class_2350.class_2351 axis) {
        return axis == class_2350.class_2351.field_11048 ? box.field_1320
                : axis == class_2350.class_2351.field_11052 ? box.field_1325 : box.field_1324;
    }
}
