package net.minecraft;

/** Stand-in for Minecraft's EntityModel (intermediary class_583): the model an entity is drawn with. */
public abstract class class_583<T extends class_1297> {
    /** child: drawn in the young form. */
    public boolean field_3448;

    /** render: draws the model's visible parts into the consumer. */
    public abstract void method_2828(class_4587 matrices, class_4588 vertices, int light, int overlay, int color);
}
