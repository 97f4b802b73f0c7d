/*
 * Only records the values given; Minecraft's RenderSystem issues the OpenGL calls and checks the
 * render thread.
 */
package com.mojang.blaze3d.systems;

import java.util.List;
import java.util.function.Supplier;

import com.mojang.blaze3d.platform.GlStateManager;
import net.minecraft.class_2960;
import net.minecraft.class_5944;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/** Stand-in for Minecraft's RenderSystem: the render state the phases set, kept as plain values. */
public final class RenderSystem {
    private static boolean blend;
    /** Source color, destination color, source alpha, destination alpha factors. */
    private static List<Enum<?>> blendFunc = List.of();
    private static final int[] VIEWPORT = new int[4];
    private static final class_2960[] SHADER_TEXTURES = new class_2960[12];
    @Nullable private static class_5944 shader;
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static final Matrix4f MODEL_VIEW = new Matrix4f();

    private RenderSystem() {
    }

    public static void enableBlend() { blend = true; }

    public static void disableBlend() { blend = false; }

    public static void blendFuncSeparate(GlStateManager.class_4535 srcColor, GlStateManager.class_4534 dstColor,
                                         GlStateManager.class_4535 srcAlpha, GlStateManager.class_4534 dstAlpha) {
        blendFunc = List.of(srcColor, dstColor, srcAlpha, dstAlpha);
    }

    /** The usual alpha blending. */
    public static void defaultBlendFunc() {
        blendFuncSeparate(GlStateManager.class_4535.SRC_ALPHA, GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA,
                GlStateManager.class_4535.ONE, GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA);
    }

    public static void viewport(int x, int y, int width, int height) {
        VIEWPORT[0] = x;
        VIEWPORT[1] = y;
        VIEWPORT[2] = width;
        VIEWPORT[3] = height;
    }

    public static void setShader(Supplier<class_5944> program) { shader = program.get(); }

    @Nullable
    public static class_5944 getShader() { return shader; }

    public static void setShaderTexture(int unit, class_2960 texture) { SHADER_TEXTURES[unit] = texture; }

    /**
     * Always this one object, with no setter to replace it, unlike Minecraft, where it is the
     * projection last set.
     */
    public static Matrix4f getProjectionMatrix() { return PROJECTION; }

    public static Matrix4f getModelViewMatrix() { return MODEL_VIEW; }
}
