package net.minecraft;

/** Stand-in for Minecraft's EntityRenderer (intermediary class_897): draws one kind of entity. */
public abstract class class_897<T extends class_1297> {
    /** render: draws the entity at the origin of the stack (its feet). */
    public abstract void method_3936(T entity, float yaw, float tickDelta, class_4587 matrices, class_4597 consumers,
                                     int light);

    /** getTexture */
    public abstract class_2960 method_3931(T entity);
}
