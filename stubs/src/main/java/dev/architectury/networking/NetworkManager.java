package dev.architectury.networking;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_9129;

/**
 * Stand-in for Architectury's NetworkManager: server-to-client payloads delivered to the player's
 * connection, and the client's receivers by payload id.
 */
public final class NetworkManager {
    private static final Set<class_2960> S2C_TYPES = new HashSet<>();
    private static final Map<class_2960, NetworkReceiver<class_9129>> S2C_RECEIVERS = new HashMap<>();

    private NetworkManager() {}

    /**
     * Only S2C exists here; Architectury's Side also has C2S.
     */
    public enum Side { S2C }

    /** What a receiver is told besides the payload; nothing is read from it here. */
    public interface PacketContext {
    }

    @FunctionalInterface
    public interface NetworkReceiver<T> {
        void receive(T buffer, PacketContext context);
    }

    public static void registerS2CPayloadType(class_2960 id) {
        S2C_TYPES.add(id);
    }

    public static boolean isRegisteredS2C(class_2960 id) { return S2C_TYPES.contains(id) || S2C_RECEIVERS.containsKey(id); }

    /** A receiver for payloads of the id; on the client it also registers the payload type. */
    public static void registerReceiver(Side side, class_2960 id, NetworkReceiver<class_9129> receiver) {
        if (side == Side.S2C) S2C_RECEIVERS.put(id, receiver);
    }

    public static void sendToPlayer(class_3222 player, class_2960 id, class_9129 buffer) {
        player.field_13987.send(id, buffer);
    }

    /** Hands a payload that reached the client to its receiver; false when there is none. */
    public static boolean receiveOnClient(class_2960 id, class_9129 buffer) {
        NetworkReceiver<class_9129> receiver = S2C_RECEIVERS.get(id);
        if (receiver == null) return false;
        receiver.receive(buffer, new PacketContext() {});
        return true;
    }
}
