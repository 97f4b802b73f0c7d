package net.minecraft;

/** Stand-in for Minecraft's PlayerEntity (intermediary class_1657). */
public class class_1657 extends class_1309 {
    /**
     * Concrete here; Minecraft's PlayerEntity is abstract.
     */
    public class_1657(class_1299<?> type, class_1937 world) {
        super(type, world);
    }
}
