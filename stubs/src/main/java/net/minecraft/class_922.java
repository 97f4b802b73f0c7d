package net.minecraft;

/** Stand-in for Minecraft's LivingEntityRenderer (intermediary class_922): draws a living entity with its model. */
public abstract class class_922<T extends class_1309, M extends class_583<T>> {
    protected M model;

    protected class_922(M model) {
        this.model = model;
    }

    /** getModel */
    public M method_4038() {
        return model;
    }

    /** scale: the renderer's own scaling of the entity; none unless a renderer has one. */
    protected void method_4042(T entity, class_4587 matrices, float amount) {
    }
}
