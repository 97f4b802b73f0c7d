/*
 * Thin client wrappers over Architectury networking and events. receiveFromServer registers a
 * server-to-client receiver under an id, and onDisconnect attaches a listener to the client player
 * quit event.
 */
package lorvalin.hemodynamics.client.network;

import dev.architectury.event.events.client.ClientPlayerEvent;
import dev.architectury.networking.NetworkManager;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;

public final class HemodynamicsClientNetworking {
    private HemodynamicsClientNetworking() {
    }

    /**
     * Server-to-client only. The receiver runs for every packet under id, with the packet's
     * class_9129 buffer.
     */
    public static void receiveFromServer(class_2960 id, RawClientReceiver receiver) {
        // Architectury's context argument is dropped; the receiver gets the instance from
        // class_310.method_1551 together with the packet buffer.
        NetworkManager.registerReceiver(
                NetworkManager.Side.S2C,
                id,
                (buffer, context) -> receiver.receive(class_310.method_1551(), buffer)
        );
    }

    public static void onDisconnect(Runnable listener) {
        // The quitting player is ignored; the listener runs once for each quit event fired.
        ClientPlayerEvent.CLIENT_PLAYER_QUIT.register(player -> listener.run());
    }

    @FunctionalInterface
    public interface RawClientReceiver {
        void receive(class_310 client, class_2540 buffer);
    }
}
