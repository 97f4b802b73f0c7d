package net.minecraft;

/** Stand-in for Minecraft's ChunkPos (intermediary class_1923): a 16x16 column's coordinates. */
public class class_1923 {
    /** x, z (chunk coordinates) */
    public final int field_9181, field_9180;

    public class_1923(int x, int z) {
        this.field_9181 = x;
        this.field_9180 = z;
    }

    /** The chunk holding the block. */
    public class_1923(class_2338 pos) {
        this(pos.method_10263() >> 4, pos.method_10260() >> 4);
    }

    /** toLong: x in the low 32 bits, z in the high 32. */
    public static long method_8331(int x, int z) {
        return x & 0xFFFFFFFFL | (z & 0xFFFFFFFFL) << 32;
    }

    /** getPackedX */
    public static int method_8325(long packed) { return (int) packed; }

    /** getPackedZ */
    public static int method_8332(long packed) { return (int) (packed >>> 32); }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_1923 c && c.field_9181 == field_9181 && c.field_9180 == field_9180;
    }

    @Override
    public int hashCode() { return Long.hashCode(method_8331(field_9181, field_9180)); }

    @Override
    public String toString() { return "[" + field_9181 + ", " + field_9180 + "]"; }
}
