package net.minecraft;

/** Stand-in for Minecraft's SinglePartEntityModel (intermediary class_5597): a model with one root part. */
public abstract class class_5597<E extends class_1297> extends class_583<E> {
    /** getPart */
    public abstract class_630 method_32008();
}
