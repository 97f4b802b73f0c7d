package dev.architectury.networking;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_9129;

/** Stand-in for Architectury's NetworkManager: server-to-client payloads delivered to the player's connection. */
public final class NetworkManager {
    private static final Set<class_2960> S2C_TYPES = new HashSet<>();

    private NetworkManager() {}

    public static void registerS2CPayloadType(class_2960 id) {
        S2C_TYPES.add(id);
    }

    public static boolean isRegisteredS2C(class_2960 id) { return S2C_TYPES.contains(id); }

    public static void sendToPlayer(class_3222 player, class_2960 id, class_9129 buffer) {
        player.field_13987.send(id, buffer);
    }
}
