package net.minecraft;

/** Stand-in for Minecraft's BlockRenderType (intermediary class_2464). */
public enum class_2464 {
    INVISIBLE,
    /** Drawn from its block model. */
    field_11458
}
