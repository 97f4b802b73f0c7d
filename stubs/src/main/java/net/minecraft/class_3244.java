/*
 * Payloads go straight to the Connection callback; the real handler sends them to the client as
 * packets.
 */
package net.minecraft;

/** Stand-in for Minecraft's ServerPlayNetworkHandler (intermediary class_3244): hands payloads to the player's connection. */
public class class_3244 implements class_5629 {
    /** Where a player's payloads go: the client's receivers, or a recording for a console player. */
    @FunctionalInterface
    public interface Connection {
        void send(class_2960 id, class_9129 buffer);
    }

    private final class_3222 player;
    private final String name;
    private final Connection connection;

    public class_3244(class_3222 player, String name, Connection connection) {
        this.player = player;
        this.name = name;
        this.connection = connection;
    }

    @Override public class_3222 method_32311() { return player; }

    public String getName() { return name; }

    public void send(class_2960 id, class_9129 buffer) { connection.send(id, buffer); }
}
