package net.minecraft;

/** Stand-in for Minecraft's ServerPlayerEntity (intermediary class_3222): a player on the server, with its connection. */
public class class_3222 extends class_1657 {
    /** The player's network handler; payloads sent to the player go through it. */
    public final class_3244 field_13987;

    public class_3222(class_3218 world, String name, class_3244.Connection connection) {
        super(class_1299.PLAYER, world);
        this.field_13987 = new class_3244(this, name, connection);
    }

    public class_3218 method_51469() { return (class_3218) method_37908(); }

    public String getName() { return field_13987.getName(); }

    /** A player stays in the world when dead (it respawns); it is not removed. */
    @Override
    public void method_5773() {
        // Health is refilled at once; Minecraft waits for the client's respawn request.
        if (method_29504()) setHealth(method_6063());
        super.method_5773();
    }

    @Override public String toString() { return getName(); }
}
