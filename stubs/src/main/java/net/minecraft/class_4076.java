package net.minecraft;

/** Stand-in for Minecraft's ChunkSectionPos (intermediary class_4076): packing of 16x16x16 section coordinates. */
public final class class_4076 {
    private class_4076() {}

    /** asLong: x in the top 22 bits, z in the next 22, y in the low 20 (each two's complement). */
    public static long method_18685(int x, int y, int z) {
        return (x & 0x3FFFFFL) << 42 | (z & 0x3FFFFFL) << 20 | (y & 0xFFFFFL);
    }

    /** unpackX */
    public static int method_18686(long packed) { return (int) (packed >> 42); }

    /** unpackY */
    public static int method_18689(long packed) { return (int) (packed << 44 >> 44); }

    /** unpackZ */
    public static int method_18690(long packed) { return (int) (packed << 22 >> 42); }
}
