package net.minecraft;

/** Stand-in for Minecraft's ServerChunkManager (intermediary class_3215): holds the chunk loading manager. */
public class class_3215 extends class_2802 {
    /** The chunk loading manager, which keeps the entity trackers. */
    public final class_3898 field_17254;

    public class_3215(class_3218 world) {
        this.field_17254 = new class_3898(world);
    }
}
