package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Minecraft's BufferBuilderStorage (intermediary class_4599): the client's shared vertex consumers. */
public class class_4599 {
    /** entityBuilders: the layers the entity consumers keep a builder of their own for. */
    private final Map<class_1921, class_9799> field_20958 = new LinkedHashMap<>();
    private final class_4597.class_4598 entityVertexConsumers = new class_4597.class_4598(new class_9799(786432), field_20958);

    /** getEntityVertexConsumers */
    public class_4597.class_4598 method_23000() {
        return entityVertexConsumers;
    }
}
