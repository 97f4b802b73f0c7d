/*
 * Only a few blend factors and no GL calls, unlike Minecraft's.
 */
package com.mojang.blaze3d.platform;

/** Stand-in for Minecraft's GlStateManager: only its blend factor names. */
public final class GlStateManager {
    private GlStateManager() {
    }

    /** Stand-in for GlStateManager.DstFactor (intermediary class_4534). */
    public enum class_4534 {
        ONE,
        ONE_MINUS_SRC_ALPHA
    }

    /** Stand-in for GlStateManager.SrcFactor (intermediary class_4535). */
    public enum class_4535 {
        DST_COLOR,
        ONE,
        SRC_ALPHA,
        ZERO
    }
}
