package net.minecraft;

/** Stand-in for Minecraft's Properties (intermediary class_2741). */
public final class class_2741 {
    /** The axis of a pillar block such as a log. */
    public static final class_2754<class_2350.class_2351> field_12496 = new class_2754<>("axis");

    private class_2741() {}
}
