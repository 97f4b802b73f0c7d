package net.raphimc.immediatelyfast.feature.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_1921;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_9801;

/**
 * Stand-in for ImmediatelyFast's BatchableBufferSource: entity buffers in which every layer keeps
 * a builder of its own until the flush, which draws them in the order first asked for.
 */
public class BatchableBufferSource extends class_4597.class_4598 {
    private final Map<class_1921, class_287> pending = new LinkedHashMap<>();

    public BatchableBufferSource() {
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

    /** draw: every pending layer. */
    @Override
    public void method_22993() {
        new ArrayList<>(pending.keySet()).forEach(this::draw);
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
