package net.minecraft;

/** Stand-in for Minecraft's TexturedRenderLayers (intermediary class_4722): the atlas texture ids. */
public final class class_4722 {
    /** SHIELD_PATTERNS_ATLAS_TEXTURE */
    public static final class_2960 field_21707 = class_2960.method_60655("minecraft", "textures/atlas/shield_patterns.png");

    private class_4722() {
    }
}
