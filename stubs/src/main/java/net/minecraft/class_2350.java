package net.minecraft;

/** Stand-in for Minecraft's Direction (intermediary class_2350): the six block faces, in id order. */
public enum class_2350 {
    /** DOWN */
    field_11033(0, -1, 0),
    /** UP */
    field_11036(0, 1, 0),
    /** NORTH */
    field_11043(0, 0, -1),
    /** SOUTH */
    field_11035(0, 0, 1),
    /** WEST */
    field_11039(-1, 0, 0),
    /** EAST */
    field_11034(1, 0, 0);

    private final class_2382 vector;

    class_2350(int x, int y, int z) {
        this.vector = new class_2382(x, y, z);
    }

    /** byId: ids 0..5 in the order DOWN, UP, NORTH, SOUTH, WEST, EAST (taken modulo 6). */
    public static class_2350 method_10143(int id) {
        return values()[Math.floorMod(id, 6)];
    }

    /** getId */
    public int method_10146() { return ordinal(); }

    /** getFacing: the direction closest to the vector (largest dot product); NORTH for a zero vector. */
    public static class_2350 method_10142(double x, double y, double z) {
        class_2350 best = field_11043;
        double most = 0.0;
        for (class_2350 d : values()) {
            double dot = x * d.method_10148() + y * d.method_10164() + z * d.method_10165();
            if (dot > most) {
                most = dot;
                best = d;
            }
        }
        return best;
    }

    /** getFacing for float components. */
    public static class_2350 method_10147(float x, float y, float z) {
        return method_10142(x, y, z);
    }

    /** from: the direction along an axis, toward its positive or negative end. */
    public static class_2350 method_10169(class_2351 axis, class_2352 sign) {
        for (class_2350 d : values()) {
            if (d.method_10166() == axis && d.method_10171() == sign) return d;
        }
        throw new IllegalArgumentException(axis + " " + sign);
    }

    /** getOffsetX */
    public int method_10148() { return vector.method_10263(); }

    /** getOffsetY */
    public int method_10164() { return vector.method_10264(); }

    /** getOffsetZ */
    public int method_10165() { return vector.method_10260(); }

    /** getVector: the unit offset. */
    public class_2382 method_10163() { return vector; }

    /** getOpposite */
    public class_2350 method_10153() { return values()[ordinal() ^ 1]; }

    /** getAxis */
    public class_2351 method_10166() {
        return method_10148() != 0 ? class_2351.field_11048 : method_10164() != 0 ? class_2351.field_11052 : class_2351.field_11051;
    }

    /** getDirection: POSITIVE or NEGATIVE along the axis. */
    public class_2352 method_10171() {
        return method_10148() + method_10164() + method_10165() > 0 ? class_2352.field_11056 : class_2352.field_11060;
    }

    /** rotateYClockwise (seen from above): NORTH to EAST to SOUTH to WEST; vertical ones have none. */
    public class_2350 method_10170() {
        return switch (this) {
            case field_11043 -> field_11034;
            case field_11034 -> field_11035;
            case field_11035 -> field_11039;
            case field_11039 -> field_11043;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    /** Stand-in for Direction.Axis (intermediary class_2351). */
    public enum class_2351 {
        /** X */
        field_11048,
        /** Y */
        field_11052,
        /** Z */
        field_11051
    }

    /** Stand-in for Direction.AxisDirection (intermediary class_2352). */
    public enum class_2352 {
        /** POSITIVE */
        field_11056(1),
        /** NEGATIVE */
        field_11060(-1);

        private final int offset;

        class_2352(int offset) {
            this.offset = offset;
        }

        /** offset: 1 or -1. */
        public int method_10181() { return offset; }
    }
}
