package net.minecraft;

/** Stand-in for Minecraft's BlockPos (intermediary class_2338): a block's integer position. */
public class class_2338 extends class_2382 {
    private static final long MASK_XZ = (1L << 26) - 1, MASK_Y = (1L << 12) - 1;

    public class_2338(int x, int y, int z) {
        super(x, y, z);
    }

    /** ofFloored: the block holding the point. */
    public static class_2338 method_49637(double x, double y, double z) {
        return new class_2338(class_3532.method_15357(x), class_3532.method_15357(y), class_3532.method_15357(z));
    }

    /** ofFloored: the block holding the point. */
    public static class_2338 method_49638(class_243 pos) {
        return method_49637(pos.field_1352, pos.field_1351, pos.field_1350);
    }

    /** asLong: x in the top 26 bits, z in the next 26, y in the low 12 (each two's complement). */
    public static long method_10064(int x, int y, int z) {
        return (x & MASK_XZ) << 38 | (z & MASK_XZ) << 12 | (y & MASK_Y);
    }

    /** Inverse of asLong, signs restored. */
    public static class_2338 fromLong(long packed) {
        return new class_2338((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    /** asLong of this position. */
    public long method_10063() { return method_10064(x, y, z); }

    /** up: one block higher. */
    public class_2338 method_10084() { return new class_2338(x, y + 1, z); }

    /** offset: the neighbour on the given side. */
    public class_2338 method_10093(class_2350 side) {
        return new class_2338(x + side.method_10148(), y + side.method_10164(), z + side.method_10165());
    }

    /** toImmutable: this position, never a Mutable. */
    public class_2338 method_10062() { return this; }

    /** mutableCopy */
    public class_2339 method_25503() { return new class_2339(x, y, z); }

    /** Stand-in for BlockPos.Mutable (intermediary class_2339): a position that can be moved in place. */
    public static class class_2339 extends class_2338 {
        public class_2339() {
            super(0, 0, 0);
        }

        public class_2339(int x, int y, int z) {
            super(x, y, z);
        }

        /** set */
        public class_2339 method_10103(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        /** move: adds the offsets. */
        public class_2339 method_10100(int dx, int dy, int dz) {
            return method_10103(x + dx, y + dy, z + dz);
        }

        @Override
        public class_2338 method_10062() { return new class_2338(x, y, z); }
    }
}
