/*
 * Builds a pool of twenty blobs centred on x 0.5, z 8.5, then walks a zombie east through it from
 * x -1.5. It does this by forcing the zombie's east velocity every tick, and then collects each
 * footprint blob left in the world's store. The same walk runs with footprints on and with
 * footprints off.
 */
package lorvalin.hemodynamics.blood;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import lorvalin.hemodynamics.TestServer;
import lorvalin.hemodynamics.config.HemodynamicsConfig;

import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_2350;
import net.minecraft.class_243;

import org.junit.jupiter.api.Test;

import standin.game.Game;

/** S8: an entity walking through a fresh floor stain leaves prints beyond it, if footprints is on. */
class BloodFootprintsTest {
    /** The x of each print laid while a zombie walks 8 blocks east through a pool at x 0.5. */
    private static List<Double> walkThroughAPool() {
        try (TestServer test = TestServer.start()) {
            BloodSpillManager.spatter(test.world, new class_243(0.5, 64, 8.5), class_2350.field_11036, new class_243(0, -1, 0), 20, 0.6f);
            class_1309 zombie = Game.spawn(test.world, class_1299.ZOMBIE, -1.5, 64, 8.5);
            test.ticks(3);
            for (int i = 0; i < 40; i++) {
                // Only x is forced, to 0.2 a tick, and y is kept so gravity and stepping still
                // act. Forty ticks at 0.2 carry the zombie about eight blocks.
                zombie.setVelocity(new class_243(0.2, zombie.method_18798().field_1351, 0));
                test.ticks(1);
            }
            // Confirms the walk really crossed the pool before any prints are read.
            assertTrue(zombie.method_23317() > 6);
            List<Double> prints = new ArrayList<>();
            BloodSpillManager.stains(test.world).forEach(stain -> stain.blobs.stream().filter(BloodBlob::print)
                    .forEach(blob -> prints.add(stain.origin.field_1352 + blob.offsetU())));
            return prints;
        }
    }

    @Test
    void feetThatSteppedInBloodLeaveATrail() {
        List<Double> prints = walkThroughAPool();
        // Prints run on well past the pool, fading as the sole dries.
        assertTrue(prints.size() >= 8, prints.toString());
        assertTrue(prints.stream().anyMatch(x -> x > 4), prints.toString());
        assertTrue(prints.stream().noneMatch(x -> x < 0), "none before the pool: " + prints);
    }

    @Test
    void noPrintsWhenFootprintsIsOff() {
        // The config is shared, so the flag is restored in the finally block.
        HemodynamicsConfig.get().footprints = false;
        try {
            assertEquals(List.of(), walkThroughAPool());
        } finally {
            HemodynamicsConfig.get().footprints = true;
        }
    }
}
