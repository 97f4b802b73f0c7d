/*
 * Starts a server through TestServer and checks three things the mod sets up at start: its
 * hemodynamics command root, its registered emission packet, and entity tracker lookup through
 * BloodPlayerLookup. A player joins and the server ticks once before the lookup, so that the
 * zombie's tracker can list that player.
 */
package lorvalin.hemodynamics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.architectury.networking.NetworkManager;

import java.util.List;

import lorvalin.hemodynamics.blood.BloodNetworking;
import lorvalin.hemodynamics.network.BloodPlayerLookup;

import net.minecraft.class_1299;
import net.minecraft.class_3222;

import org.junit.jupiter.api.Test;

/** S1: the loader's main entrypoint registers everything, and the common mixins are applied. */
class ServerStartTest {
    @Test
    void startRegistersTheModAndItsAccessorsReadTheTrackers() {
        try (TestServer test = TestServer.start()) {
            // Brigadier's getChild returns null for an unknown name, so this fails if the command
            // was not registered.
            assertNotNull(test.server.getCommandManager().getDispatcher().getRoot().getChild("hemodynamics"));
            assertTrue(NetworkManager.isRegisteredS2C(BloodNetworking.EMISSION_PACKET));
            class_3222 player = test.join("Alex");
            test.ticks(1);
            // Both accessor mixins are needed to read the tracker's listeners.
            assertEquals(List.of(player), List.copyOf(BloodPlayerLookup.tracking(test.first(class_1299.ZOMBIE))));
        }
    }
}
