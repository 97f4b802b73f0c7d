/*
 * Finds the flat rectangles a block state's model draws on one face direction near a given plane,
 * and snaps grid-aligned planes onto the block's real surface shape. modelFaces scans a model once
 * and the rows are cached per model object, so later drawnFaces calls only filter and merge the
 * cached rows. exactPlane works apart from the model and uses the boxes from
 * BloodSurfaces.surfaceShape.
 */
package lorvalin.hemodynamics.client.world;

import lorvalin.hemodynamics.blood.BloodSurfaces;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1087;
import net.minecraft.class_1922;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_5819;
import net.minecraft.class_777;

/** Merged planar model faces for shaped surfaces. */
final class BloodModelFaces {
    /**
     * Each cached row is {face ordinal, plane, uMin, uMax, vMin, vMax}. The weak keys let an entry
     * go once its model object is no longer referenced elsewhere.
     */
    private static final Map<class_1087, float[][]> DRAWN_FACES = new WeakHashMap<>();

    private BloodModelFaces() {
    }

    /**
     * Returns rows of {plane, uMin, uMax, vMin, vMax}, one per distinct plane, with each row's
     * bounds widened to cover every matching quad. For example, two quads at 0.5 spanning u 0–0.5
     * and 0.5–1 merge into one row spanning u 0–1. The result is empty when nothing matches.
     */
    static float[][] drawnFaces(class_2680 state, class_2350 face, double plane) {
        class_1087 model = class_310.method_1551().method_1541().method_3349(state);
        float[][] faces = DRAWN_FACES.computeIfAbsent(model, ignored -> modelFaces(state, model));
        List<float[]> planes = new ArrayList<>();
        for (float[] drawn : faces) {
            // Only quads facing the same way and within 0.09375 (1.5/16) of the requested plane
            // count.
            if (drawn[0] != face.ordinal() || Math.abs(drawn[1] - plane) > 0.09375) continue;
            float[] merged = null;
            for (float[] known : planes) {
                // Planes closer than 0.0001 are treated as the same plane, which absorbs float
                // noise from the vertex data.
                if (Math.abs(known[0] - drawn[1]) < 0.0001f) {
                    merged = known;
                    break;
                }
            }
            if (merged == null) {
                // A fresh array is made here, so merging never changes the cached row.
                planes.add(new float[]{drawn[1], drawn[2], drawn[3], drawn[4], drawn[5]});
            } else {
                merged[1] = Math.min(merged[1], drawn[2]);
                merged[2] = Math.max(merged[2], drawn[3]);
                merged[3] = Math.min(merged[3], drawn[4]);
                merged[4] = Math.max(merged[4], drawn[5]);
            }
        }
        return planes.toArray(new float[0][]);
    }

    private static float[][] modelFaces(class_2680 state, class_1087 model) {
        // A fixed seed makes the quad query return the same quads on every scan, so the cached
        // result stays consistent.
        class_5819 random = class_5819.method_43049(42);
        List<float[]> faces = new ArrayList<>();
        // Sides 0 to 5 ask for the quads of each direction, and side 6 passes null to also collect
        // quads that are not tied to a side.
        for (int side = 0; side <= 6; side++) {
            for (class_777 quad : model.method_4707(state, side == 6 ? null : class_2350.values()[side], random)) {
                class_2350 face = quad.method_3358();
                int[] data = quad.method_3357();
                // stride is the number of ints per vertex. Position floats are read from offsets
                // along, uAxis and vAxis within each vertex.
                int stride = data.length / 4;
                int along = face.method_10166().ordinal();
                // u and v are taken from the two vertex coordinates picked by the face's axis, so
                // the rectangle is measured in the plane of the face.
                int uAxis = face.method_10166() == class_2350.class_2351.field_11048 ? 2 : 0;
                int vAxis = face.method_10166() == class_2350.class_2351.field_11052 ? 2 : 1;
                float plane = Float.intBitsToFloat(data[along]);
                // The bounds start inverted (min 1, max 0) so the first corner sets them. Every
                // later corner can only widen them.
                float[] drawn = {face.ordinal(), plane, 1f, 0f, 1f, 0f};
                boolean flat = true;
                for (int corner = 0; corner < 4; corner++) {
                    float u = Float.intBitsToFloat(data[corner * stride + uAxis]);
                    float v = Float.intBitsToFloat(data[corner * stride + vAxis]);
                    // When v comes from coordinate 1, it is flipped so that v grows in the
                    // opposite direction to that coordinate.
                    v = vAxis == 1 ? 1f - v : v;
                    // A quad counts only if all four corners lie within 0.0001 of the first
                    // vertex's plane. Tilted quads are dropped because they cannot be described by
                    // a single plane.
                    flat &= Math.abs(Float.intBitsToFloat(data[corner * stride + along]) - plane) < 0.0001f;
                    drawn[2] = Math.min(drawn[2], class_3532.method_15363(u, 0f, 1f));
                    drawn[3] = Math.max(drawn[3], class_3532.method_15363(u, 0f, 1f));
                    drawn[4] = Math.min(drawn[4], class_3532.method_15363(v, 0f, 1f));
                    drawn[5] = Math.max(drawn[5], class_3532.method_15363(v, 0f, 1f));
                }
                if (flat) faces.add(drawn);
            }
        }
        return faces.toArray(new float[0][]);
    }

    /**
     * Returns the world coordinate of the nearest box face of the block's surface shape within
     * 1/16 of grid, or grid unchanged if no face is that close. For example, with block y 64, grid
     * 64.5 and a box face at 0.5, the result is 64.5.
     */
    static double exactPlane(class_1922 world, class_2338 block, class_2350 face, double grid) {
        class_265 shape = BloodSurfaces.surfaceShape(world, block, world.method_8320(block));
        int along = switch (face.method_10166()) {
            case field_11048 -> block.method_10263();
            case field_11052 -> block.method_10264();
            case field_11051 -> block.method_10260();
        };
        double best = grid;
        // Since the test uses <=, a later box at an equal distance replaces an earlier one.
        double bestDistance = 0.0625;
        for (class_238 box : shape.method_1090()) {
            double coordinate = along + BloodSurfaces.faceCoordinate(box, face);
            double distance = Math.abs(coordinate - grid);
            if (distance <= bestDistance) {
                best = coordinate;
                bestDistance = distance;
            }
        }
        return best;
    }
}
