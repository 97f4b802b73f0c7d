/*
 * Follows a stain's life on a Create contraption: a burst onto it is counted as structure stains,
 * the count holds through a move and a rotation, and disassembly hands the stains back to the
 * world at the blocks' new place.
 */
package lorvalin.hemodynamics.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import lorvalin.hemodynamics.TestServer;
import lorvalin.hemodynamics.api.HemodynamicsAPI;
import lorvalin.hemodynamics.blood.BloodSpillManager;

import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;

import org.junit.jupiter.api.Test;

import standin.game.Game;

/** S16: blood lands on a Create contraption, rides on it, and goes back to the world where it stands when it disassembles. */
class CreateCompatTest {
    @Test
    void stainsRideOnAContraptionAndGoBackToTheWorldWhereTheyStand() {
        try (TestServer test = TestServer.start()) {
            test.run("setblock 3 66 0 stone");
            test.run("setblock 4 66 0 stone");
            test.run("summon create:contraption 3 66 0");
            // A burst on the contraption's second block leaves an impact stain under the body, on the contraption.
            class_1309 body = Game.spawn(test.world, class_1299.ZOMBIE, 4.5, 67, 0.5);
            HemodynamicsAPI.goreBurst(test.world, body, true);
            test.ticks(1);
            int held = BloodSpillManager.structureStainCount(test.world);
            assertTrue(held > 0);
            // No world blood at the body yet, because the impact stain belongs to the contraption.
            assertEquals(0, HemodynamicsAPI.availableBlood(body, new class_243(4.5, 67, 0.5), 0.75));
            // Carried 40 blocks east (beyond the burst's flying blood) and turned a quarter: the second
            // block comes down at 43, 66, -1.
            test.run("contraption @e[type=create:contraption] move 40 0 0");
            test.run("contraption @e[type=create:contraption] rotate 90");
            test.ticks(5);
            assertEquals(held, BloodSpillManager.structureStainCount(test.world));
            test.run("contraption @e[type=create:contraption] disassemble");
            // The second block sits 1 east of the anchor at 3; after the move of 40 the anchor is
            // at 43, and a quarter turn sends the offset (1, 0) to (0, -1), giving 43, 66, -1.
            assertEquals(class_2246.STONE, test.world.method_8320(new class_2338(43, 66, -1)).method_26204());
            test.ticks(10);
            assertEquals(0, BloodSpillManager.structureStainCount(test.world));
            // The stain came down with the block: blood is found above it at 43.5, 67, -0.5.
            assertTrue(HemodynamicsAPI.availableBlood(body, new class_243(43.5, 67, -0.5), 0.75) > 0);
        }
    }
}
