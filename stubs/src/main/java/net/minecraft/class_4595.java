package net.minecraft;

/** Stand-in for Minecraft's CompositeEntityModel (intermediary class_4595): a model of a list of parts. */
public abstract class class_4595<E extends class_1297> extends class_583<E> {
    /** getParts */
    public abstract Iterable<class_630> method_22960();
}
