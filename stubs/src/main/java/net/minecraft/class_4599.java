package net.minecraft;

import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;

import org.jetbrains.annotations.Nullable;

/** Stand-in for Minecraft's BufferBuilderStorage (intermediary class_4599): the client's shared vertex consumers. */
public class class_4599 {
    /** entityVertexConsumers: the entity layers' map, filled by the constructor's lambda, kept by the Immediate. */
    private final class_4597.class_4598 field_46901;
    @Nullable private class_4597.class_4598 batched;

    public class_4599() {
        Object2ObjectLinkedOpenHashMap<class_1921, class_9799> layers = new Object2ObjectLinkedOpenHashMap<>();
        method_54639(layers);
        field_46901 = new class_4597.class_4598(new class_9799(786432), layers);
    }

    /** The constructor's lambda that fills the entity layers' map; the game's own fixed layers are not drawn here. */
    private void method_54639(Object2ObjectLinkedOpenHashMap<class_1921, class_9799> map) {
    }

    /** getEntityVertexConsumers: the game's own, or the batched source a mod has put in their place. */
    public class_4597.class_4598 method_23000() {
        // Minecraft always returns its own Immediate here; the batched override set through
        // batchEntities exists only in this stub.
        return batched != null ? batched : field_46901;
    }

    /** Host: a mod's batched source serves the entity buffers (null gives the game's own back). */
    public void batchEntities(@Nullable class_4597.class_4598 source) {
        batched = source;
    }
}
