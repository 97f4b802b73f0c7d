package net.minecraft;

/** Stand-in for Minecraft's FeatureRenderer (intermediary class_3887): an extra part drawn with an entity. */
public abstract class class_3887<T extends class_1309, M extends class_583<T>> {
    private final class_922<T, M> context;

    protected class_3887(class_922<T, M> context) {
        this.context = context;
    }

    /** getContextModel: the model of the renderer the feature belongs to. */
    public M method_17165() {
        return context.method_4038();
    }

    /** Draws the feature with the stack at the entity's model pose. */
    public abstract void render(class_4587 matrices, class_4597 consumers, int light, T entity, float tickDelta);
}
