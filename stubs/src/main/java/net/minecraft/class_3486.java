package net.minecraft;

/** Stand-in for Minecraft's FluidTags (intermediary class_3486). */
public final class class_3486 {
    /** Water. */
    public static final class_6862<Object> field_15517 = class_6862.method_40092(class_7924.FLUID, class_2960.method_60655("minecraft", "water"));

    private class_3486() {}
}
