package net.minecraft;

/** Stand-in for Minecraft's Random (intermediary class_5819): a seedable pseudo-random source. */
public class class_5819 {
    private final java.util.Random random;

    private class_5819(java.util.Random random) {
        this.random = random;
    }

    /** create: randomly seeded. */
    public static class_5819 method_43047() { return new class_5819(new java.util.Random()); }

    /** create with a seed. */
    public static class_5819 method_43049(long seed) { return new class_5819(new java.util.Random(seed)); }

    /** setSeed */
    public void method_43052(long seed) { random.setSeed(seed); }

    /** nextInt */
    public int method_43054() { return random.nextInt(); }

    /** nextInt in [0, bound) */
    public int method_43048(int bound) { return random.nextInt(bound); }

    /** nextLong */
    public long method_43055() { return random.nextLong(); }

    /** nextFloat in [0, 1) */
    public float method_43057() { return random.nextFloat(); }

    /** nextDouble in [0, 1) */
    public double method_43058() { return random.nextDouble(); }
}
