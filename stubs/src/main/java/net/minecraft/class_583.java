package net.minecraft;

/** Stand-in for Minecraft's EntityModel (intermediary class_583): the model an entity is drawn with. */
public abstract class class_583<T extends class_1297> {
    /** child: drawn in the young form. */
    public boolean field_3448;
}
