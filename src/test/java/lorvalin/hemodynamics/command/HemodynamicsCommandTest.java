/*
 * Runs the hemodynamics command on a fresh server for each test and checks its replies: the entity
 * counts it reports, its errors, the permission gate, and that clear empties the world's stain
 * count.
 */
package lorvalin.hemodynamics.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import lorvalin.hemodynamics.TestServer;
import lorvalin.hemodynamics.blood.BloodNetworking;
import lorvalin.hemodynamics.blood.BloodSpillManager;

import net.minecraft.class_2168;
import net.minecraft.class_243;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** S3 and S4: the spill forms and clear, through the server's console. */
class HemodynamicsCommandTest {
    private TestServer test;

    @BeforeEach
    void start() {
        // A new server for each test, closed afterwards, so stains and entities never carry from
        // one test to the next.
        test = TestServer.start();
    }

    @AfterEach
    void stop() {
        test.close();
    }

    @Test
    void everySpillFormSpillsFromTheTargetsThatCanBleed() {
        test.join("Alex");
        test.ticks(1);
        // The zombie and the pig bleed; the skeleton is bloodless; the player is a target too.
        assertEquals(List.of("Spilled blood from 3 entities"), test.run("hemodynamics burst @e true"));
        assertEquals(List.of("Spilled blood from 1 entity"), test.run("hemodynamics explode @e[type=zombie]"));
        assertEquals(List.of("Spilled blood from 1 entity"), test.run("hemodynamics rupture @e[type=pig]"));
        assertEquals(List.of("Spilled blood from 1 entity"), test.run("hemodynamics cough @e[type=pig]"));
        // payloads holds one entry per payload sent, keyed by player name and packet id, so this
        // proves the burst reached Alex.
        assertTrue(test.payloads.contains("Alex " + BloodNetworking.EMISSION_PACKET), test.payloads.toString());
    }

    @Test
    void targetsThatCannotBleedAreAnError() {
        assertEquals(List.of("None of the targets can bleed"), test.run("hemodynamics burst @e[type=skeleton]"));
        assertTrue(test.run("hemodynamics burst @e[type=cow]").get(0).startsWith("No entity was found"));
    }

    @Test
    void aSourceBelowLevelTwoCannotRunIt() {
        var output = new java.util.ArrayList<String>();
        // Permission level 1; replies go to output.
        var player = new class_2168(test.server, test.world, new class_243(0, 64, 0), null, 1, output::add);
        test.runAs(player, "hemodynamics burst @e");
        // An unknown-command reply, not a permission error: the dispatcher skips nodes the source
        // cannot use, so the command is invisible below level two.
        assertTrue(output.get(0).startsWith("Unknown or incomplete command"), output.toString());
    }

    @Test
    void clearRemovesTheWorldsStains() {
        test.run("hemodynamics burst @e true");
        // Gives the burst's blood time to land as stains before clear is tried.
        test.ticks(100);
        assertTrue(BloodSpillManager.stainCount(test.world) > 0);
        assertEquals(List.of("Cleared all blood from the world"), test.run("hemodynamics clear"));
        assertEquals(0, BloodSpillManager.stainCount(test.world));
    }
}
