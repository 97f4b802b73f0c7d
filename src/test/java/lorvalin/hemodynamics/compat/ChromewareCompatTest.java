package lorvalin.hemodynamics.compat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import lorvalin.hemodynamics.TestServer;
import lorvalin.hemodynamics.blood.BloodBodyCoatSnapshot;
import lorvalin.hemodynamics.blood.BloodBodyStainSnapshot;
import lorvalin.hemodynamics.blood.BloodEmission;
import lorvalin.hemodynamics.blood.BloodNetworking;

import org.junit.jupiter.api.Test;

/** S18: deployed Chromeware mantis blades strike as blades, throw a castoff, and carry the blood on them. */
class ChromewareCompatTest {
    @Test
    void deployedMantisBladesStrikeSprayAndCarryBlood() {
        try (TestServer test = TestServer.start()) {
            List<BloodEmission.Kind> kinds = new ArrayList<>();
            List<BloodBodyCoatSnapshot> coats = new ArrayList<>();
            test.server.addPlayer("Alex", (id, buffer) -> {
                if (id.equals(BloodNetworking.EMISSION_PACKET)) kinds.add(BloodEmission.read(buffer).kind());
                if (!id.equals(BloodNetworking.BODY_STAIN_PACKET)) return;
                buffer.method_10816();
                buffer.readUnsignedByte();
                for (int i = buffer.method_10816(); i > 0; i--) BloodBodyStainSnapshot.read(buffer);
                for (int i = buffer.method_10816(); i > 0; i--) coats.add(BloodBodyCoatSnapshot.read(buffer));
            });
            // A bare hand's 6 damage is no cut.
            test.run("damage @e[type=zombie] 6 player_attack by Alex");
            assertFalse(kinds.contains(BloodEmission.Kind.CASTOFF), kinds.toString());
            // The main arm's deployed blade striking: a slash, and blood on the blade.
            test.run("mantis Alex install");
            test.run("mantis Alex deploy");
            test.run("mantis Alex strike");
            test.run("damage @e[type=zombie] 6 player_attack by Alex");
            test.ticks(1);
            assertTrue(kinds.contains(BloodEmission.Kind.CASTOFF), kinds.toString());
            assertTrue(coats.stream().anyMatch(coat -> coat.hands()[0] == BloodBodyCoatSnapshot.BLADE && coat.weapon()[0] > 0));
        }
    }
}
