package net.minecraft;

/** Stand-in for Minecraft's FluidState (intermediary class_3610): empty, or still water. */
public final class class_3610 {
    public static final class_3610 EMPTY = new class_3610(null);
    public static final class_3610 WATER = new class_3610(class_2960.method_60655("minecraft", "water"));

    private final class_2960 fluid;

    private class_3610(class_2960 fluid) {
        this.fluid = fluid;
    }

    /** A still source fills 8/9 of its block. */
    public float method_15763(class_1922 world, class_2338 pos) { return fluid == null ? 0.0f : 8.0f / 9.0f; }

    /**
     * Always zero velocity; the real fluid state works out flow from its neighbours.
     */
    public class_243 method_15758(class_1922 world, class_2338 pos) { return class_243.field_1353; }

    public boolean method_15769() { return fluid == null; }

    public boolean method_15767(class_6862<?> tag) { return fluid != null && tag.contains(fluid); }
}
