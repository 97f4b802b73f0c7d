/*
 * Defines blood render layers of three kinds: stain layers that multiply into what is already
 * drawn, gloss layers blended as premultiplied alpha, and cloud and droplet layers using the
 * field_21370 blend. Stain and gloss factories come in pairs for surface, body, exact and armor
 * use, each building a class_1921 from the atlas passed in. Body, exact and armor layers are
 * passed through ShaderPackCompatibility.drawnLikeGlint. Surface, cloud and droplet layers instead
 * set MAIN_TARGET, whose bind step does nothing while a shader pack is in use.
 */
package lorvalin.hemodynamics.client.render;

import lorvalin.hemodynamics.Hemodynamics;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4668;
import net.minecraft.class_757;

/**
 * Extending class_1921 lets the builders below name its inherited static state fields, such as
 * field_21348 and field_29441, without qualification.
 */
public final class BloodRenderLayers extends class_1921 {
    /**
     * Program state from class_757::method_34543, used by every stain layer; gloss, cloud and
     * droplet layers use the inherited field_29441 instead.
     */
    private static final class_4668.class_5942 POSITION_TEXTURE_COLOR_PROGRAM =
            new class_4668.class_5942(class_757::method_34543);
    /**
     * Setup and teardown both call bindMainFramebuffer, so the same target is bound before and
     * after each draw. Only the surface, cloud and droplet layers set this state.
     */
    private static final class_4668.class_4678 MAIN_TARGET =
            new class_4668.class_4678("hemodynamics_main_target",
                    BloodRenderLayers::bindMainFramebuffer, BloodRenderLayers::bindMainFramebuffer);
    /**
     * Multiply blend: color becomes src × dst + dst × (1 − srcAlpha). A transparent texel
     * (0,0,0,0) leaves dst unchanged, while an opaque 0.5 grey texel halves dst. The alpha factors
     * ZERO and ONE keep destination alpha.
     */
    private static final class_4668.class_4685 MULTIPLY =
            new class_4668.class_4685("hemodynamics_blood_multiply", () -> {
                RenderSystem.enableBlend();
                RenderSystem.blendFuncSeparate(GlStateManager.class_4535.DST_COLOR,
                        GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA, GlStateManager.class_4535.ZERO,
                        GlStateManager.class_4534.ONE);
            }, () -> {
                // Teardown turns blending off and restores the default blend function, so layers
                // drawn afterwards do not inherit this blend.
                RenderSystem.disableBlend();
                RenderSystem.defaultBlendFunc();
            });
    /**
     * Premultiplied over: color becomes src + dst × (1 − srcAlpha), with destination alpha kept.
     * For example, a texel (0.3,0,0,0.5) over white gives (0.8,0.5,0.5).
     */
    private static final class_4668.class_4685 PREMULTIPLIED =
            new class_4668.class_4685("hemodynamics_blood_premultiplied", () -> {
                RenderSystem.enableBlend();
                RenderSystem.blendFuncSeparate(GlStateManager.class_4535.ONE,
                        GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA, GlStateManager.class_4535.ZERO,
                        GlStateManager.class_4534.ONE);
            }, () -> {
                // Same teardown as MULTIPLY, returning to the default blend state.
                RenderSystem.disableBlend();
                RenderSystem.defaultBlendFunc();
            });
    /**
     * The one layer built once and shared. It has the same states as cloudPuffs with droplet.png
     * as texture, and passes 8192 where cloudPuffs passes 4096.
     */
    private static final class_1921 DROPLETS = class_1921.method_24049("hemodynamics_blood_droplets",
            class_290.field_20888, class_293.class_5596.field_27382, 8192, false, true,
            class_1921.class_4688.method_23598().method_34578(field_29441)
                    .method_34577(new class_4668.class_4683(Hemodynamics.id("textures/misc/droplet.png"), false, false))
                    .method_23615(field_21370).method_23604(field_21348).method_23603(field_21345)
                    .method_23608(field_21383).method_23616(field_21350).method_23610(MAIN_TARGET)
                    .method_23617(false));

    /**
     * Only forwards to the superclass constructor; the factories below build layers through
     * method_24049 instead.
     */
    private BloodRenderLayers(String name, class_293 vertexFormat, class_293.class_5596 drawMode,
            int expectedBufferSize, boolean hasCrumbling, boolean translucent, Runnable startAction,
            Runnable endAction) {
        super(name, vertexFormat, drawMode, expectedBufferSize, hasCrumbling, translucent, startAction, endAction);
    }

    /**
     * Surface stain layer: field_1575 format, multiply blend and MAIN_TARGET, textured with the
     * atlas given on each call.
     */
    public static class_1921 surfaceStains(class_2960 atlas) {
        return class_1921.method_24049("hemodynamics_blood_surface_stains", class_290.field_1575,
                class_293.class_5596.field_27382, 16384, false, true,
                class_1921.class_4688.method_23598().method_34578(POSITION_TEXTURE_COLOR_PROGRAM)
                        .method_34577(new class_4668.class_4683(atlas, false, false))
                        .method_23615(MULTIPLY).method_23604(field_21348).method_23603(field_21345)
                        .method_23607(field_21353).method_23616(field_21350).method_23610(MAIN_TARGET)
                        .method_23617(false));
    }

    /**
     * Gloss counterpart of surfaceStains, with field_20888 format, field_29441 program,
     * premultiplied blend and an added method_23608(field_21383), keeping MAIN_TARGET.
     */
    public static class_1921 surfaceGloss(class_2960 atlas) {
        return class_1921.method_24049("hemodynamics_blood_surface_gloss", class_290.field_20888,
                class_293.class_5596.field_27382, 16384, false, true,
                class_1921.class_4688.method_23598().method_34578(field_29441)
                        .method_34577(new class_4668.class_4683(atlas, false, false))
                        .method_23615(PREMULTIPLIED).method_23604(field_21348).method_23603(field_21345)
                        .method_23608(field_21383).method_23607(field_21353).method_23616(field_21350)
                        .method_23610(MAIN_TARGET).method_23617(false));
    }

    /**
     * Differs from surfaceGloss in passing field_22241 rather than field_21353 to method_23607,
     * 2048 rather than 16384, and no target state; the layer is then handed to drawnLikeGlint.
     */
    public static class_1921 bodyGloss(class_2960 atlas) {
        return ShaderPackCompatibility.drawnLikeGlint(class_1921.method_24049("hemodynamics_blood_body_gloss",
                class_290.field_20888, class_293.class_5596.field_27382, 2048, false, true,
                class_1921.class_4688.method_23598().method_34578(field_29441)
                        .method_34577(new class_4668.class_4683(atlas, false, false))
                        .method_23615(PREMULTIPLIED).method_23604(field_21348).method_23603(field_21345)
                        .method_23608(field_21383).method_23607(field_22241).method_23616(field_21350)
                        .method_23617(false)));
    }

    /**
     * Stain counterpart of bodyGloss: multiply blend with the same field_22241 state and no
     * method_23608 call, also routed through drawnLikeGlint.
     */
    public static class_1921 bodyStains(class_2960 atlas) {
        return ShaderPackCompatibility.drawnLikeGlint(class_1921.method_24049("hemodynamics_blood_body_stains",
                class_290.field_1575, class_293.class_5596.field_27382, 2048, false, true,
                class_1921.class_4688.method_23598().method_34578(POSITION_TEXTURE_COLOR_PROGRAM)
                        .method_34577(new class_4668.class_4683(atlas, false, false))
                        .method_23615(MULTIPLY).method_23604(field_21348).method_23603(field_21345)
                        .method_23607(field_22241).method_23616(field_21350).method_23617(false)));
    }

    /**
     * Unlike bodyStains, passes field_21347 rather than field_21348 to method_23604, sets no
     * method_23607 state, and passes 1024.
     */
    public static class_1921 exactStains(class_2960 atlas) {
        return ShaderPackCompatibility.drawnLikeGlint(class_1921.method_24049("hemodynamics_blood_exact_stains",
                class_290.field_1575, class_293.class_5596.field_27382, 1024, false, true,
                class_1921.class_4688.method_23598().method_34578(POSITION_TEXTURE_COLOR_PROGRAM)
                        .method_34577(new class_4668.class_4683(atlas, false, false))
                        .method_23615(MULTIPLY).method_23604(field_21347).method_23603(field_21345)
                        .method_23616(field_21350).method_23617(false)));
    }

    /**
     * Gloss form of exactStains, adding the gloss program and format, premultiplied blend and
     * method_23608(field_21383).
     */
    public static class_1921 exactGloss(class_2960 atlas) {
        return ShaderPackCompatibility.drawnLikeGlint(class_1921.method_24049("hemodynamics_blood_exact_gloss",
                class_290.field_20888, class_293.class_5596.field_27382, 1024, false, true,
                class_1921.class_4688.method_23598().method_34578(field_29441)
                        .method_34577(new class_4668.class_4683(atlas, false, false))
                        .method_23615(PREMULTIPLIED).method_23604(field_21347).method_23603(field_21345)
                        .method_23608(field_21383).method_23616(field_21350).method_23617(false)));
    }

    /**
     * Combines the field_21347 of exactStains with the method_23607(field_22241) of bodyStains, at
     * 1024.
     */
    public static class_1921 armorStains(class_2960 atlas) {
        return ShaderPackCompatibility.drawnLikeGlint(class_1921.method_24049("hemodynamics_blood_armor_stains",
                class_290.field_1575, class_293.class_5596.field_27382, 1024, false, true,
                class_1921.class_4688.method_23598().method_34578(POSITION_TEXTURE_COLOR_PROGRAM)
                        .method_34577(new class_4668.class_4683(atlas, false, false))
                        .method_23615(MULTIPLY).method_23604(field_21347).method_23603(field_21345)
                        .method_23607(field_22241).method_23616(field_21350).method_23617(false)));
    }

    /**
     * Gloss form of armorStains, adding method_23608(field_21383) with premultiplied blend.
     */
    public static class_1921 armorGloss(class_2960 atlas) {
        return ShaderPackCompatibility.drawnLikeGlint(class_1921.method_24049("hemodynamics_blood_armor_gloss",
                class_290.field_20888, class_293.class_5596.field_27382, 1024, false, true,
                class_1921.class_4688.method_23598().method_34578(field_29441)
                        .method_34577(new class_4668.class_4683(atlas, false, false))
                        .method_23615(PREMULTIPLIED).method_23604(field_21347).method_23603(field_21345)
                        .method_23607(field_22241).method_23608(field_21383).method_23616(field_21350)
                        .method_23617(false)));
    }

    /**
     * Uses the field_21370 blend rather than either custom blend, draws to MAIN_TARGET, and skips
     * drawnLikeGlint.
     */
    public static class_1921 cloudPuffs(class_2960 texture) {
        return class_1921.method_24049("hemodynamics_blood_cloud_puffs", class_290.field_20888,
                class_293.class_5596.field_27382, 4096, false, true,
                class_1921.class_4688.method_23598().method_34578(field_29441)
                        .method_34577(new class_4668.class_4683(texture, false, false))
                        .method_23615(field_21370).method_23604(field_21348).method_23603(field_21345)
                        .method_23608(field_21383).method_23616(field_21350).method_23610(MAIN_TARGET)
                        .method_23617(false));
    }

    /**
     * Same states as cloudPuffs plus method_23607(field_21353), passing 1024 instead of 4096.
     */
    public static class_1921 cloudSlicks(class_2960 texture) {
        return class_1921.method_24049("hemodynamics_blood_cloud_slicks", class_290.field_20888,
                class_293.class_5596.field_27382, 1024, false, true,
                class_1921.class_4688.method_23598().method_34578(field_29441)
                        .method_34577(new class_4668.class_4683(texture, false, false))
                        .method_23615(field_21370).method_23604(field_21348).method_23603(field_21345)
                        .method_23608(field_21383).method_23607(field_21353).method_23616(field_21350)
                        .method_23610(MAIN_TARGET).method_23617(false));
    }

    /**
     * Returns the shared DROPLETS instance; unlike the factories, it takes no texture argument.
     */
    public static class_1921 droplets() {
        return DROPLETS;
    }

    private static void bindMainFramebuffer() {
        // While a shader pack is active, nothing is bound and the current target and viewport stay
        // as they are.
        if (ShaderPackCompatibility.isShaderPackInUse()) {
            return;
        }
        class_310 client = class_310.method_1551();
        // Calls method_1235(true) on the framebuffer from method_1522, then sets the viewport from
        // 0,0 to method_4489 by method_4506 of method_22683.
        client.method_1522().method_1235(true);
        RenderSystem.viewport(0, 0, client.method_22683().method_4489(), client.method_22683().method_4506());
    }
}
