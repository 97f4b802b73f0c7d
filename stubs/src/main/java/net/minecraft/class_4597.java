package net.minecraft;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/** Stand-in for Minecraft's VertexConsumerProvider (intermediary class_4597): hands out a vertex consumer per render layer. */
@FunctionalInterface
public interface class_4597 {
    /** The consumer that vertices for the layer go to (this name is not obfuscated). */
    class_4588 getBuffer(class_1921 layer);

    /**
     * Stand-in for VertexConsumerProvider.Immediate (intermediary class_4597$class_4598): batches
     * vertices per layer and draws them on a flush. Fixed layers keep a builder each; all other
     * layers share one, so asking for another of them draws the pending one first.
     */
    class class_4598 implements class_4597 {
        private final class_9799 fallback;
        private final Map<class_1921, class_9799> fixed;
        private final Map<class_1921, class_287> pending = new HashMap<>();
        @Nullable private class_1921 shared;

        public class_4598(class_9799 fallback, Map<class_1921, class_9799> fixed) {
            this.fallback = fallback;
            this.fixed = fixed;
        }

        @Override
        public class_4588 getBuffer(class_1921 layer) {
            class_287 builder = pending.get(layer);
            if (builder != null) return builder;
            class_9799 allocator = fixed.get(layer);
            if (allocator == null) {
                if (shared != null) draw(shared);
                shared = layer;
                allocator = fallback;
            }
            builder = new class_287(allocator, layer.method_23033(), layer.method_23031());
            pending.put(layer, builder);
            return builder;
        }

        /** draw: draws every pending layer, the shared one first, then the fixed ones in order. */
        public void method_22993() {
            if (shared != null) draw(shared);
            for (class_1921 layer : fixed.keySet()) draw(layer);
        }

        /** Draws the layer's pending vertices, if any. */
        public void draw(class_1921 layer) {
            class_287 builder = pending.remove(layer);
            if (layer == shared) shared = null;
            class_9801 built = builder == null ? null : builder.method_60794();
            if (built != null) {
                // No quads are sorted here; the real layer's draw sorts translucent quads before
                // drawing them.
                layer.method_23516();
                class_286.method_43433(built);
                layer.method_23518();
            }
        }
    }
}
