package net.minecraft;

import java.util.Optional;

/** Stand-in for Minecraft's Box (intermediary class_238): an immutable axis-aligned box. */
public class class_238 {
    /** minX, minY, minZ, maxX, maxY, maxZ */
    public final double field_1323, field_1322, field_1321, field_1320, field_1325, field_1324;

    /** The box spanning two corners, in any order. */
    public class_238(double x1, double y1, double z1, double x2, double y2, double z2) {
        field_1323 = Math.min(x1, x2);
        field_1322 = Math.min(y1, y2);
        field_1321 = Math.min(z1, z2);
        field_1320 = Math.max(x1, x2);
        field_1325 = Math.max(y1, y2);
        field_1324 = Math.max(z1, z2);
    }

    public class_238(class_243 a, class_243 b) {
        this(a.field_1352, a.field_1351, a.field_1350, b.field_1352, b.field_1351, b.field_1350);
    }

    /** The unit cube of a block. */
    public class_238(class_2338 pos) {
        this(pos.method_10263(), pos.method_10264(), pos.method_10260(),
                pos.method_10263() + 1, pos.method_10264() + 1, pos.method_10260() + 1);
    }

    /** expand: grows each side by the amount on its axis. */
    public class_238 method_1009(double x, double y, double z) {
        return new class_238(field_1323 - x, field_1322 - y, field_1321 - z, field_1320 + x, field_1325 + y, field_1324 + z);
    }

    /** expand by the same amount on every side. */
    public class_238 method_1014(double d) { return method_1009(d, d, d); }

    /** offset by x, y, z. */
    public class_238 method_989(double x, double y, double z) {
        return new class_238(field_1323 + x, field_1322 + y, field_1321 + z, field_1320 + x, field_1325 + y, field_1324 + z);
    }

    /** stretch: extends the side each amount points to (min side for negative, max side for positive). */
    public class_238 method_1012(double x, double y, double z) {
        return new class_238(field_1323 + Math.min(x, 0), field_1322 + Math.min(y, 0), field_1321 + Math.min(z, 0),
                field_1320 + Math.max(x, 0), field_1325 + Math.max(y, 0), field_1324 + Math.max(z, 0));
    }

    /** offset by a block position. */
    public class_238 method_996(class_2338 pos) {
        return method_989(pos.method_10263(), pos.method_10264(), pos.method_10260());
    }

    /** union: the smallest box holding both. */
    public class_238 method_991(class_238 o) {
        return new class_238(Math.min(field_1323, o.field_1323), Math.min(field_1322, o.field_1322), Math.min(field_1321, o.field_1321),
                Math.max(field_1320, o.field_1320), Math.max(field_1325, o.field_1325), Math.max(field_1324, o.field_1324));
    }

    /** intersects: the interiors overlap. */
    public boolean method_994(class_238 o) {
        return field_1323 < o.field_1320 && field_1320 > o.field_1323 && field_1322 < o.field_1325
                && field_1325 > o.field_1322 && field_1321 < o.field_1324 && field_1324 > o.field_1321;
    }

    /** getMin along an axis. */
    public double method_1001(class_2350.class_2351 axis) {
        return switch (axis) {
            case field_11048 -> field_1323;
            case field_11052 -> field_1322;
            case field_11051 -> field_1321;
        };
    }

    /** getMax along an axis. */
    public double method_990(class_2350.class_2351 axis) {
        return switch (axis) {
            case field_11048 -> field_1320;
            case field_11052 -> field_1325;
            case field_11051 -> field_1324;
        };
    }

    /** getCenter */
    public class_243 method_1005() {
        return new class_243((field_1323 + field_1320) / 2, (field_1322 + field_1325) / 2, (field_1321 + field_1324) / 2);
    }

    /**
     * raycast: where the segment from start to end first enters the box through a face it
     * crosses from outside; empty when it misses or starts inside.
     */
    public Optional<class_243> method_992(class_243 start, class_243 end) {
        double[] s = {start.field_1352, start.field_1351, start.field_1350};
        double[] d = {end.field_1352 - s[0], end.field_1351 - s[1], end.field_1350 - s[2]};
        double[] min = {field_1323, field_1322, field_1321}, max = {field_1320, field_1325, field_1324};
        double best = Double.MAX_VALUE;
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(d[axis]) < 1.0E-7) continue;
            double t = ((d[axis] > 0 ? min[axis] : max[axis]) - s[axis]) / d[axis];
            if (t < 0 || t > 1 || t >= best) continue;
            boolean inside = true;
            for (int other = 0; other < 3; other++) {
                double at = s[other] + d[other] * t;
                if (other != axis && (at < min[other] - 1.0E-7 || at > max[other] + 1.0E-7)) inside = false;
            }
            if (inside) best = t;
        }
        return best == Double.MAX_VALUE ? Optional.empty() : Optional.of(start.method_35590(end, best));
    }

    /**
     * This stub compares the corners with ==, so 0.0 matches -0.0 and NaN never matches;
     * Minecraft's Box compares each corner with Double.compare.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof class_238 b && b.field_1323 == field_1323 && b.field_1322 == field_1322 && b.field_1321 == field_1321
                && b.field_1320 == field_1320 && b.field_1325 == field_1325 && b.field_1324 == field_1324;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new double[] {field_1323, field_1322, field_1321, field_1320, field_1325, field_1324});
    }

    @Override
    public String toString() {
        return "Box[" + field_1323 + ", " + field_1322 + ", " + field_1321 + " -> " + field_1320 + ", " + field_1325 + ", " + field_1324 + "]";
    }
}
