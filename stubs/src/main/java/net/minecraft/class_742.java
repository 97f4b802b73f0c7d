package net.minecraft;

/** Stand-in for Minecraft's AbstractClientPlayerEntity (intermediary class_742): a player as the client has it. */
public abstract class class_742 extends class_1657 {
    protected class_742(class_1299<?> type, class_1937 world) {
        super(type, world);
    }
}
