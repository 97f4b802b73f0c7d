package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/** Stand-in for Minecraft's BufferBuilderStorage (intermediary class_4599): the client's shared vertex consumers. */
public class class_4599 {
    /** entityBuilders: the layers the entity consumers keep a builder of their own for. */
    private final Map<class_1921, class_9799> field_20958 = new LinkedHashMap<>();
    private final class_4597.class_4598 entityVertexConsumers = new class_4597.class_4598(new class_9799(786432), field_20958);
    @Nullable private class_4597.class_4598 batched;

    /** getEntityVertexConsumers: the game's own, or the batched source a mod has put in their place. */
    public class_4597.class_4598 method_23000() {
        return batched != null ? batched : entityVertexConsumers;
    }

    /** Host: a mod's batched source serves the entity buffers (null gives the game's own back). */
    public void batchEntities(@Nullable class_4597.class_4598 source) {
        batched = source;
    }
}
