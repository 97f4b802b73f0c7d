/*
 * Checks that an Epic Fight attack bends the wound spray: a plain hit gives a baseline, the
 * uppercut clip adds its upward swing to the hit direction, and an animation with no registry name
 * still bleeds.
 */
package lorvalin.hemodynamics.compat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import lorvalin.hemodynamics.TestServer;
import lorvalin.hemodynamics.blood.BloodEmission;
import lorvalin.hemodynamics.blood.BloodNetworking;

import net.minecraft.class_1299;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_8111;

import org.junit.jupiter.api.Test;

import yesman.epicfight.world.damagesource.EpicFightDamageSource;

/** S19: the swing of an Epic Fight attack, measured from its animation clip, sets the spray's direction. */
class EpicFightCompatTest {
    @Test
    void theAttackAnimationsSwingSetsTheSprayDirection() {
        try (TestServer test = TestServer.start()) {
            List<BloodEmission> sprays = new ArrayList<>();
            // Only SPRAY emissions are kept, in arrival order, which the indexes below rely on.
            class_3222 alex = test.server.addPlayer("Alex", (id, buffer) -> {
                BloodEmission emission = id.equals(BloodNetworking.EMISSION_PACKET) ? BloodEmission.read(buffer) : null;
                if (emission != null && emission.kind() == BloodEmission.Kind.SPRAY) sprays.add(emission);
            });
            test.run("damage @e[type=zombie] 4 player_attack by Alex");
            assertTrue(sprays.get(0).direction().field_1351 < 0, sprays.toString());
            // Cleared between steps so each step's indexes start at 0.
            sprays.clear();
            // The clip lifts the right hand's tool straight up: the spray from the wound is the hit's
            // direction (the blowback's, reversed) plus 0.6 of that upward swing.
            test.run("attack Alex @e[type=zombie] 4 epicfight:biped/combat/uppercut");
            // Index 1 is the blowback spray; negating it gives the hit's direction.
            class_243 hit = sprays.get(1).direction().method_22882();
            // For a hit along (1, 0, 0) this gives (1, 0.6, 0) normalized, about (0.857, 0.514,
            // 0).
            class_243 expected = hit.method_1031(0, 0.6, 0).method_1029();
            // Index 0, the wound's spray, must match that within 1e-9.
            assertTrue(sprays.get(0).direction().method_1025(expected) < 1.0E-9, sprays.get(0).direction() + " " + expected);
            sprays.clear();
            // An animation without a registry name has no clip to measure: the hit still bleeds.
            assertTrue(test.first(class_1299.ZOMBIE).method_5643(new EpicFightDamageSource(class_8111.key("player_attack"), alex, null), 2));
            assertFalse(sprays.isEmpty());
        }
    }
}
