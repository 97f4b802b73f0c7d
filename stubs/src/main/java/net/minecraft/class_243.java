/*
 * Only some of Vec3d's methods exist here; Minecraft's Vec3d also has others, such as rotateX,
 * rotateY and withAxis, which this stub lacks.
 */
package net.minecraft;

/** Stand-in for Minecraft's Vec3d (intermediary class_243): an immutable double vector. */
public class class_243 {
    /** ZERO */
    public static final class_243 field_1353 = new class_243(0.0, 0.0, 0.0);

    /** x, y, z */
    public final double field_1352, field_1351, field_1350;

    public class_243(double x, double y, double z) {
        this.field_1352 = x;
        this.field_1351 = y;
        this.field_1350 = z;
    }

    /** of: the integer vector's corner. */
    public static class_243 method_24954(class_2382 v) {
        return new class_243(v.method_10263(), v.method_10264(), v.method_10260());
    }

    /** ofCenter: the middle of the block at v. */
    public static class_243 method_24953(class_2382 v) {
        return new class_243(v.method_10263() + 0.5, v.method_10264() + 0.5, v.method_10260() + 0.5);
    }

    /** add */
    public class_243 method_1019(class_243 o) { return method_1031(o.field_1352, o.field_1351, o.field_1350); }

    /** add */
    public class_243 method_1031(double x, double y, double z) {
        return new class_243(field_1352 + x, field_1351 + y, field_1350 + z);
    }

    /** subtract */
    public class_243 method_1020(class_243 o) { return method_1031(-o.field_1352, -o.field_1351, -o.field_1350); }

    /** multiply by a scalar */
    public class_243 method_1021(double f) { return new class_243(field_1352 * f, field_1351 * f, field_1350 * f); }

    /** negate */
    public class_243 method_22882() { return method_1021(-1.0); }

    /** dotProduct */
    public double method_1026(class_243 o) {
        return field_1352 * o.field_1352 + field_1351 * o.field_1351 + field_1350 * o.field_1350;
    }

    /** crossProduct */
    public class_243 method_1036(class_243 o) {
        return new class_243(field_1351 * o.field_1350 - field_1350 * o.field_1351,
                field_1350 * o.field_1352 - field_1352 * o.field_1350,
                field_1352 * o.field_1351 - field_1351 * o.field_1352);
    }

    /** lengthSquared */
    public double method_1027() { return method_1026(this); }

    /** length */
    public double method_1033() { return Math.sqrt(method_1027()); }

    /** normalize: unit length, or ZERO when shorter than 1e-4. */
    public class_243 method_1029() {
        double length = method_1033();
        return length < 1.0E-4 ? field_1353 : method_1021(1.0 / length);
    }

    /** squaredDistanceTo */
    public double method_1028(double x, double y, double z) {
        double dx = x - field_1352, dy = y - field_1351, dz = z - field_1350;
        return dx * dx + dy * dy + dz * dz;
    }

    /** squaredDistanceTo */
    public double method_1025(class_243 o) { return method_1028(o.field_1352, o.field_1351, o.field_1350); }

    /** distanceTo */
    public double method_1022(class_243 o) { return Math.sqrt(method_1025(o)); }

    /** lerp: this + (to - this) * delta. */
    public class_243 method_35590(class_243 to, double delta) {
        return new class_243(class_3532.method_16436(delta, field_1352, to.field_1352),
                class_3532.method_16436(delta, field_1351, to.field_1351),
                class_3532.method_16436(delta, field_1350, to.field_1350));
    }

    /** getComponentAlongAxis */
    public double method_18043(class_2350.class_2351 axis) {
        return switch (axis) {
            case field_11048 -> field_1352;
            case field_11052 -> field_1351;
            case field_11051 -> field_1350;
        };
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_243 v && Double.compare(v.field_1352, field_1352) == 0
                && Double.compare(v.field_1351, field_1351) == 0 && Double.compare(v.field_1350, field_1350) == 0;
    }

    @Override
    public int hashCode() {
        return (Double.hashCode(field_1352) * 31 + Double.hashCode(field_1351)) * 31 + Double.hashCode(field_1350);
    }

    @Override
    public String toString() {
        return "(" + field_1352 + ", " + field_1351 + ", " + field_1350 + ")";
    }
}
