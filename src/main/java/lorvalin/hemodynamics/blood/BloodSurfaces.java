/*
 * Geometry helpers for stains on block faces. Each face gets a fixed (u, v) tangent pair plus a
 * plane coordinate along its axis, and point turns those three numbers back into a position.
 * surfaceShape decides which shape a block offers to blood; raycast and hasFace use it, while
 * coatRaycast hits only blocks that coatable accepts, which are the ones surfaceShape leaves
 * empty.
 */
package lorvalin.hemodynamics.blood;

import net.minecraft.class_1922;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2464;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3481;
import net.minecraft.class_3726;
import net.minecraft.class_3965;

public final class BloodSurfaces {
    /**
     * Tolerance for matching a box side against a stored plane coordinate in hasFace.
     */
    public static final double PLANE_EPSILON = 1.0E-3;

    private static final class_243 X = new class_243(1, 0, 0);
    private static final class_243 Z = new class_243(0, 0, 1);
    private static final class_243 DOWN = new class_243(0, -1, 0);

    private BloodSurfaces() {
    }

    public static class_243 tangentU(class_2350 face) {
        // For the axis whose faces take the plane as the x coordinate (see point), U is Z because
        // X would run along the normal; every other face uses X.
        return face.method_10166() == class_2350.class_2351.field_11048 ? Z : X;
    }

    public static class_243 tangentV(class_2350 face) {
        // For the axis whose faces take the plane as y, V is Z; every other face uses DOWN, so
        // side faces count v downward.
        return face.method_10166() == class_2350.class_2351.field_11052 ? Z : DOWN;
    }

    public static double u(class_2350 face, class_243 point) {
        return point.method_1026(tangentU(face));
    }

    public static double v(class_2350 face, class_243 point) {
        return point.method_1026(tangentV(face));
    }

    public static double plane(class_2350 face, class_243 point) {
        return point.method_18043(face.method_10166());
    }

    public static class_243 point(class_2350 face, double plane, double u, double v) {
        // The tangents have no component on the face's axis, so writing plane into that slot is
        // all that is needed. Example: on the field_11052 axis with plane 64, u 2 and v 3, the
        // tangent is (2, 0, 3) and the result is (2, 64, 3).
        var tangent = tangentU(face).method_1021(u).method_1019(tangentV(face).method_1021(v));
        return switch (face.method_10166()) {
            case field_11048 -> new class_243(plane, tangent.field_1351, tangent.field_1350);
            case field_11052 -> new class_243(tangent.field_1352, plane, tangent.field_1350);
            case field_11051 -> new class_243(tangent.field_1352, tangent.field_1351, plane);
        };
    }

    public static class_2338 support(class_2350 face, class_243 point) {
        // Steps 0.01 against the face normal, to the side behind the face, so a point lying
        // exactly on a block boundary resolves to the block that owns the face.
        var nudged = point.method_1020(class_243.method_24954(face.method_10163()).method_1021(0.01));
        return class_2338.method_49638(nudged);
    }

    public static class_265 surfaceShape(class_1922 world, class_2338 pos, class_2680 state) {
        if (state.method_26215()) return class_259.method_1073();

        var collision = state.method_26194(world, pos, class_3726.method_16194());
        // An empty first shape hides the block unless the state carries the class_3481.field_29823
        // tag.
        return collision.method_1110() && !state.method_26164(class_3481.field_29823) ? class_259.method_1073()
                : state.method_26172(world, pos, class_3726.method_16194());
    }

    public static boolean coatable(class_1922 world, class_2338 pos, class_2680 state) {
        // Only plain-rendered, fluid-free blocks whose surface shape is empty but whose other
        // shape is not empty can be coated.
        return !state.method_26215()
                && state.method_26217() == class_2464.field_11458
                && state.method_26227().method_15769()
                && surfaceShape(world, pos, state).method_1110()
                && !state.method_26172(world, pos, class_3726.method_16194()).method_1110();
    }

    public static class_3965 coatRaycast(class_1922 level, class_243 from, class_243 to) {
        // On a miss, the result is built at to with field_11036 as its face.
        return class_1922.method_17744(from, to, level, (view, pos) -> {
            var state = view.method_8320(pos);
            return coatable(view, pos, state)
                    ? view.method_17745(from, to, pos, state.method_26172(view, pos, class_3726.method_16194()), state)
                    : null;
        }, ignored -> class_3965.method_17778(to, class_2350.field_11036, class_2338.method_49638(to)));
    }

    public static boolean hasFace(class_1922 level, class_2338 pos, class_2350 face, double plane) {
        var state = level.method_8320(pos);
        var visual = surfaceShape(level, pos, state);
        // Blocks with an empty surface shape never have a face.
        if (visual.method_1110()) return false;

        for (var box : visual.method_1090()) {
            // Each box is shifted to pos and its side facing the given direction is compared with
            // plane, within PLANE_EPSILON.
            if (Math.abs(faceCoordinate(box.method_996(pos), face) - plane) < PLANE_EPSILON) return true;
        }
        return false;
    }

    public static class_3965 raycast(class_1922 level, class_243 from, class_243 to) {
        return class_1922.method_17744(from, to, level, (view, pos) -> {
            var state = view.method_8320(pos);
            var visual = surfaceShape(view, pos, state);
            // Blocks with an empty surface shape let the ray pass through.
            return visual.method_1110() ? null : view.method_17745(from, to, pos, visual, state);
        }, ignored -> {
            // On a miss, the result is built at to, with the face picked from the travel
            // direction's components.
            var d = to.method_1020(from);
            return class_3965.method_17778(to, class_2350.method_10142(d.field_1352, d.field_1351, d.field_1350),
                    class_2338.method_49638(to));
        });
    }

    public static double faceCoordinate(class_238 box, class_2350 face) {
        // Faces on the positive side of an axis read one bound of the box on that axis and
        // negative faces read the other.
        return face.method_10171() == class_2350.class_2352.field_11056 ? box.method_990(face.method_10166())
                : box.method_1001(face.method_10166());
    }
}
