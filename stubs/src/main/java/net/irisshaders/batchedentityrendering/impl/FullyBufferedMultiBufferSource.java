package net.irisshaders.batchedentityrendering.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1921;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_9801;

/**
 * Stand-in for Iris's FullyBufferedMultiBufferSource: the entity buffers while a shader pack is
 * on. Every layer keeps a builder of its own until the flush, which draws them by transparency
 * type (decals last), each type in the order first asked for.
 */
public class FullyBufferedMultiBufferSource extends class_4597.class_4598 {
    private final Map<class_1921, class_287> pending = new LinkedHashMap<>();

    public FullyBufferedMultiBufferSource() {
        super(null, Map.of());
    }

    @Override
    public class_4588 getBuffer(class_1921 layer) {
        class_287 builder = pending.get(layer);
        if (builder == null) {
            builder = new class_287(null, layer.method_23033(), layer.method_23031());
            pending.put(layer, builder);
        }
        return builder;
    }

    /** draw: every pending layer, by transparency type. */
    @Override
    public void method_22993() {
        List<class_1921> layers = new ArrayList<>(pending.keySet());
        layers.sort(Comparator.comparing(layer -> ((BlendingStateHolder) layer).getTransparencyType()));
        layers.forEach(this::draw);
    }

    @Override
    public void draw(class_1921 layer) {
        class_287 builder = pending.remove(layer);
        class_9801 built = builder == null ? null : builder.method_60794();
        if (built != null) {
            layer.method_23516();
            class_286.method_43433(built);
            layer.method_23518();
        }
    }
}
