/*
 * Checks that a stain on a Sable sub-level is stored at the sub-level's plot position, and that
 * its chunk payload goes only to players near where the sub-level is shown: Alex near the origin
 * gets it, and Steve, 500 blocks east, gets it only after the sub-level is moved beside him.
 */
package lorvalin.hemodynamics.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import lorvalin.hemodynamics.TestServer;
import lorvalin.hemodynamics.api.HemodynamicsAPI;
import lorvalin.hemodynamics.blood.BloodNetworking;

import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1923;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3222;

import org.junit.jupiter.api.Test;

import standin.game.Game;

/** S17: blood on a Sable sub-level lies on its plot, and goes to the players near where the sub-level is shown. */
class SableCompatTest {
    /** A player who keeps the chunks of the stain chunk payloads sent to it. */
    private static class_3222 join(TestServer test, String name, List<Long> chunks) {
        return test.server.addPlayer(name, (id, buffer) -> {
            // The first value read from a stain chunk payload is kept as the chunk key.
            if (id.equals(BloodNetworking.STAIN_CHUNK_PACKET)) chunks.add(buffer.method_10792());
        });
    }

    @Test
    void stainsOnASubLevelLieOnItsPlotAndGoToThePlayersNearIt() {
        try (TestServer test = TestServer.start()) {
            List<Long> alex = new ArrayList<>(), steve = new ArrayList<>();
            join(test, "Alex", alex);
            join(test, "Steve", steve).setPos(500.5, 64, 0.5);
            test.run("setblock 3 66 0 stone");
            // The reply text carries the sub-level index used by the later move.
            String index = test.run("sublevel create 3 66 0").get(0).replace("Created sub-level ", "");
            class_1309 body = Game.spawn(test.world, class_1299.ZOMBIE, 3.5, 67, 0.5);
            HemodynamicsAPI.goreBurst(test.world, body, true);
            // Past the burst's flying blood (80 ticks at most) and the 10 ticks a stain settles before it can be soaked.
            test.ticks(100);
            // The stain under the body lies on the sub-level's plot, far off in the plot grid.
            List<Object> found = SableCompat.intersecting(test.world, new class_238(3, 66, 0, 4, 67, 1));
            // Exactly one sub-level overlaps the stone block's box.
            assertEquals(1, found.size());
            class_243 plot = SableCompat.toPlot(found.get(0), new class_243(3.5, 67, 0.5));
            assertTrue(SableCompat.inPlot(test.world, plot.field_1352, plot.field_1350));
            assertTrue(HemodynamicsAPI.availableBlood(body, plot, 0.75) > 0);
            // Floor before the shift so that negative plot coordinates land in the right chunk: x
            // -0.5 floors to -1, and -1 >> 4 is -1, where an int cast would give 0.
            long chunk = class_1923.method_8331((int) Math.floor(plot.field_1352) >> 4, (int) Math.floor(plot.field_1350) >> 4);
            assertTrue(alex.contains(chunk));
            assertFalse(steve.contains(chunk));
            // Shown by Steve now, the plot goes to him.
            test.run("sublevel move " + index + " 497 0 0");
            // Ten ticks for the sub-level's new place to be seen and the chunk to be sent.
            test.ticks(10);
            assertTrue(steve.contains(chunk));
        }
    }
}
