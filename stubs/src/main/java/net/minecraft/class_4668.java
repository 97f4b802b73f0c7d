package net.minecraft;

import java.util.Optional;
import java.util.function.Supplier;

import com.mojang.blaze3d.systems.RenderSystem;

/** Stand-in for Minecraft's RenderPhase (intermediary class_4668): a named piece of render state with its setup and teardown. */
public abstract class class_4668 {
    /**
     * Phases built with NOTHING change no state here, whereas Minecraft's layering, depth test,
     * cull, lightmap and write mask phases set offsets, the depth function, culling, the lightmap
     * and the color and depth masks.
     */
    private static final Runnable NOTHING = () -> {
    };
    /** Stand-in program of the position-color-texture-lightmap phase. */
    private static final class_5944 POSITION_COLOR_TEXTURE_LIGHTMAP = new class_5944("position_color_tex_lightmap");

    /** POSITION_COLOR_TEXTURE_LIGHTMAP_PROGRAM */
    protected static final class_5942 field_29441 = new class_5942(() -> POSITION_COLOR_TEXTURE_LIGHTMAP);
    /** TRANSLUCENT_TRANSPARENCY */
    protected static final class_4685 field_21370 = new class_4685("translucent_transparency", () -> {
        RenderSystem.enableBlend();
        // Minecraft uses blendFuncSeparate(SRC_ALPHA, ONE_MINUS_SRC_ALPHA, ONE,
        // ONE_MINUS_SRC_ALPHA) and restores the default function at the end; this stub keeps the
        // default function throughout.
        RenderSystem.defaultBlendFunc();
    }, RenderSystem::disableBlend);
    /** EQUAL_DEPTH_TEST */
    protected static final class_4672 field_21347 = new class_4672("==");
    /** LEQUAL_DEPTH_TEST */
    protected static final class_4672 field_21348 = new class_4672("<=");
    /** DISABLE_CULLING */
    protected static final class_4671 field_21345 = new class_4671(false);
    /** ENABLE_LIGHTMAP */
    protected static final class_4676 field_21383 = new class_4676(true);
    /** COLOR_MASK: writes color, not depth. */
    protected static final class_4686 field_21350 = new class_4686(true, false);
    /** POLYGON_OFFSET_LAYERING */
    protected static final class_4675 field_21353 = new class_4675("polygon_offset_layering");
    /** VIEW_OFFSET_Z_LAYERING */
    protected static final class_4675 field_22241 = new class_4675("view_offset_z_layering");

    private final String name;
    private final Runnable beginAction;
    private final Runnable endAction;

    public class_4668(String name, Runnable beginAction, Runnable endAction) {
        this.name = name;
        this.beginAction = beginAction;
        this.endAction = endAction;
    }

    /** startDrawing */
    public void method_23516() {
        beginAction.run();
    }

    /** endDrawing */
    public void method_23518() {
        endAction.run();
    }

    @Override
    public String toString() {
        return name;
    }

    /** Stand-in for RenderPhase.Target (intermediary class_4668$class_4678): the framebuffer drawn into. */
    public static class class_4678 extends class_4668 {
        public class_4678(String name, Runnable beginAction, Runnable endAction) {
            super(name, beginAction, endAction);
        }
    }

    /** Stand-in for RenderPhase.Transparency (intermediary class_4668$class_4685): the blending. */
    public static class class_4685 extends class_4668 {
        public class_4685(String name, Runnable beginAction, Runnable endAction) {
            super(name, beginAction, endAction);
        }
    }

    /** Stand-in for RenderPhase.Layering (intermediary class_4668$class_4675). */
    public static class class_4675 extends class_4668 {
        public class_4675(String name) {
            super(name, NOTHING, NOTHING);
        }
    }

    /** Stand-in for RenderPhase.DepthTest (intermediary class_4668$class_4672). */
    public static class class_4672 extends class_4668 {
        public class_4672(String function) {
            super("depth_test[" + function + "]", NOTHING, NOTHING);
        }
    }

    /** Stand-in for RenderPhase.Cull (intermediary class_4668$class_4671). */
    public static class class_4671 extends class_4668 {
        public class_4671(boolean cull) {
            super("cull[" + cull + "]", NOTHING, NOTHING);
        }
    }

    /** Stand-in for RenderPhase.Lightmap (intermediary class_4668$class_4676). */
    public static class class_4676 extends class_4668 {
        public class_4676(boolean lightmap) {
            super("lightmap[" + lightmap + "]", NOTHING, NOTHING);
        }
    }

    /** Stand-in for RenderPhase.WriteMaskState (intermediary class_4668$class_4686). */
    public static class class_4686 extends class_4668 {
        public class_4686(boolean color, boolean depth) {
            super("write_mask_state[color=" + color + ", depth=" + depth + "]", NOTHING, NOTHING);
        }
    }

    /** Stand-in for RenderPhase.TextureBase (intermediary class_4668$class_5939). */
    public static class class_5939 extends class_4668 {
        public class_5939(String name, Runnable beginAction, Runnable endAction) {
            super(name, beginAction, endAction);
        }
    }

    /** Stand-in for RenderPhase.Texture (intermediary class_4668$class_4683): binds one texture. */
    public static class class_4683 extends class_5939 {
        public class_4683(class_2960 id, boolean blur, boolean mipmap) {
            // Minecraft's begin step also sets the texture's blur and mipmap filter; here blur and
            // mipmap only appear in the name.
            super("texture[" + Optional.of(id) + "(blur=" + blur + ", mipmap=" + mipmap + ")]",
                    () -> RenderSystem.setShaderTexture(0, id), NOTHING);
        }
    }

    /** Stand-in for RenderPhase.ShaderProgram (intermediary class_4668$class_5942): sets the shader. */
    public static class class_5942 extends class_4668 {
        public class_5942(Supplier<class_5944> program) {
            super("shader", () -> RenderSystem.setShader(program), NOTHING);
        }
    }
}
