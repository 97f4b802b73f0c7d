/*
 * Registers payload ids, creates buffers, and sends a filled buffer under an id to a single player
 * through Architectury's NetworkManager.
 */
package lorvalin.hemodynamics.network;

import dev.architectury.networking.NetworkManager;
import dev.architectury.platform.Platform;
import dev.architectury.utils.Env;

import io.netty.buffer.Unpooled;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_9129;

/** Thin Architectury networking wrapper for server-to-client payloads. */
public final class HemodynamicsNetworking {
    private HemodynamicsNetworking() {}

    /** Registers a server-to-client payload type; only done in the dedicated server environment. */
    public static void registerClientbound(class_2960 id) {
        // Registration happens only when Architectury reports the server environment; in any other
        // environment the call does nothing.
        if (Platform.getEnvironment() == Env.SERVER) {
            NetworkManager.registerS2CPayloadType(id);
        }
    }

    public static class_2540 buffer() {
        // Unpooled.buffer() gives a heap buffer that grows as data is written.
        return new class_2540(Unpooled.buffer());
    }

    public static void send(class_3222 player, class_2960 id, class_2540 buffer) {
        NetworkManager.sendToPlayer(player, id, new class_9129(buffer, player.method_56673()));
    }
}
