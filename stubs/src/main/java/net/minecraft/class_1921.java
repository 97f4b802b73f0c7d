package net.minecraft;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import standin.client.Frame;

/**
 * Stand-in for Minecraft's RenderLayer (intermediary class_1921): a named render state with its
 * vertex format and draw mode. While it is drawing, drawn vertices are recorded under its name.
 */
public abstract class class_1921 extends class_4668 {
    /** The entity layers made so far, by name and texture: one layer object each, as the game keeps them. */
    private static final Map<String, class_1921> ENTITY_LAYERS = new HashMap<>();
    private final String name;
    private final class_293 vertexFormat;
    private final class_293.class_5596 drawMode;
    private final int expectedBufferSize;

    public class_1921(String name, class_293 vertexFormat, class_293.class_5596 drawMode, int expectedBufferSize,
                      boolean hasCrumbling, boolean translucent, Runnable startAction, Runnable endAction) {
        super(name, startAction, endAction);
        this.name = name;
        this.vertexFormat = vertexFormat;
        this.drawMode = drawMode;
        this.expectedBufferSize = expectedBufferSize;
    }

    /** of: a layer made of the parameters' phases. */
    public static class_4687 method_24049(String name, class_293 vertexFormat, class_293.class_5596 drawMode,
                                          int expectedBufferSize, boolean hasCrumbling, boolean translucent,
                                          class_4688 phases) {
        return new class_4687(name, vertexFormat, drawMode, expectedBufferSize, hasCrumbling, translucent, phases);
    }

    @Override
    public void method_23516() {
        super.method_23516();
        Frame.layer(name);
    }

    @Override
    public void method_23518() {
        Frame.layer(null);
        super.method_23518();
    }

    /** An entity-format layer named name that draws the texture. */
    private static synchronized class_1921 entity(String name, class_2960 texture) {
        return ENTITY_LAYERS.computeIfAbsent(name + "/" + texture, key -> method_24049(name, class_290.field_1580,
                class_293.class_5596.field_27382, 1536, true, false, class_4688.method_23598()
                        .method_34577(new class_4668.class_4683(texture, false, false)).method_23617(true)));
    }

    public static class_1921 entitySolid(class_2960 texture) { return entity("entity_solid", texture); }

    public static class_1921 entityCutout(class_2960 texture) { return entity("entity_cutout", texture); }

    public static class_1921 entityCutoutNoCull(class_2960 texture) { return entity("entity_cutout_no_cull", texture); }

    public static class_1921 entityTranslucent(class_2960 texture) { return entity("entity_translucent", texture); }

    public static class_1921 armorCutoutNoCull(class_2960 texture) { return entity("armor_cutout_no_cull", texture); }

    /** getExpectedBufferSize */
    public int method_22722() { return expectedBufferSize; }

    /** getVertexFormat */
    public class_293 method_23031() { return vertexFormat; }

    /** getDrawMode */
    public class_293.class_5596 method_23033() { return drawMode; }

    /** The layer's name, as frames record it. */
    public String name() { return name; }

    /** Stand-in for RenderLayer.MultiPhase (intermediary class_1921$class_4687). */
    public static final class class_4687 extends class_1921 {
        private final class_4688 phases;

        class_4687(String name, class_293 vertexFormat, class_293.class_5596 drawMode, int expectedBufferSize,
                   boolean hasCrumbling, boolean translucent, class_4688 phases) {
            super(name, vertexFormat, drawMode, expectedBufferSize, hasCrumbling, translucent,
                    () -> phases.phases.forEach(class_4668::method_23516),
                    () -> phases.phases.forEach(class_4668::method_23518));
            this.phases = phases;
        }

        @Override
        public String toString() {
            return "RenderLayer[" + name() + ":" + phases + "]";
        }
    }

    /** Stand-in for RenderLayer.MultiPhaseParameters (intermediary class_1921$class_4688): the phases of a layer. */
    public static final class class_4688 {
        final List<class_4668> phases;
        private final boolean outline;

        private class_4688(List<class_4668> phases, boolean outline) {
            this.phases = phases;
            this.outline = outline;
        }

        /** builder */
        public static class_4689 method_23598() {
            return new class_4689();
        }

        @Override
        public String toString() {
            return "CompositeState[" + phases + ", outline=" + outline + "]";
        }

        /** Stand-in for MultiPhaseParameters.Builder (intermediary class_1921$class_4688$class_4689). */
        public static final class class_4689 {
            private class_4668 texture, program, transparency, depthTest, cull, lightmap, layering, target, writeMask;

            /** texture */
            public class_4689 method_34577(class_4668.class_5939 phase) { texture = phase; return this; }

            /** program */
            public class_4689 method_34578(class_4668.class_5942 phase) { program = phase; return this; }

            /** transparency */
            public class_4689 method_23615(class_4668.class_4685 phase) { transparency = phase; return this; }

            /** depthTest */
            public class_4689 method_23604(class_4668.class_4672 phase) { depthTest = phase; return this; }

            /** cull */
            public class_4689 method_23603(class_4668.class_4671 phase) { cull = phase; return this; }

            /** lightmap */
            public class_4689 method_23608(class_4668.class_4676 phase) { lightmap = phase; return this; }

            /** layering */
            public class_4689 method_23607(class_4668.class_4675 phase) { layering = phase; return this; }

            /** target */
            public class_4689 method_23610(class_4668.class_4678 phase) { target = phase; return this; }

            /** writeMaskState */
            public class_4689 method_23616(class_4668.class_4686 phase) { writeMask = phase; return this; }

            /** build: the phases set, in a fixed order. */
            public class_4688 method_23617(boolean outline) {
                return new class_4688(Stream.of(texture, program, transparency, depthTest, cull, lightmap, layering,
                        target, writeMask).filter(Objects::nonNull).toList(), outline);
            }
        }
    }
}
