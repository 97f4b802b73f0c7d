/*
 * Exercises the client droplet system. Droplets from a burst command fly, land well within their
 * life, turn into water clouds over a pool, and are drawn in the droplet layer. Direct spawns
 * check the landing rules by speed and gravity. spawnEmission is checked for count per volume,
 * per-kind ceilings, the 64-block range, the two settings that turn droplets off, and the
 * 4096-droplet pool. Droplet counts are global, so spawned measures the change in activeCount
 * around a single call.
 */
package lorvalin.hemodynamics.client.blood;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import lorvalin.hemodynamics.blood.BloodEmission;
import lorvalin.hemodynamics.blood.BloodType;
import lorvalin.hemodynamics.client.TestClient;
import lorvalin.hemodynamics.client.config.BloodGraphics;
import lorvalin.hemodynamics.config.HemodynamicsConfig;

import net.minecraft.class_243;

import org.junit.jupiter.api.Test;

/** C2: droplets from an emission payload, simulated against blocks and water, drawn in the droplet layer. */
class BloodDropletsTest {
    static final String DROPLET_LAYER = "hemodynamics_blood_droplets";

    @Test
    void aBurstNearThePlayerSpawnsDropletsThatFallIntoWaterAsCloudsAndAreDrawn() {
        try (TestClient test = TestClient.start()) {
            // A pool around the zombie's feet.
            for (int x = 2; x <= 4; x++) for (int z = -1; z <= 1; z++) test.run("setblock " + x + " 63 " + z + " water");
            test.run("hemodynamics burst @e true");
            test.ticks(1);
            int spawned = BloodDroplets.activeCount();
            // Read after one tick, so the frame has already drawn the new droplets.
            int drawn = test.frame().getOrDefault(DROPLET_LAYER, 0);
            assertTrue(spawned > 0);
            // Four vertices a droplet; the player's own are too near the camera to be drawn.
            assertTrue(drawn > 0 && drawn <= 4 * spawned, drawn + " of " + spawned);
            // They fall and land long before their 80-tick life; those over the pool become clouds.
            int ticks = 1;
            // Ticks until no droplet is left, capped at the 80-tick lifetime; ticks then holds how
            // long the last droplet flew.
            for (; BloodDroplets.activeCount() > 0 && ticks < 80; ticks++) test.ticks(1);
            assertTrue(ticks < 70, "still flying after " + ticks);
            // With every droplet gone, the droplet layer is absent from the frame. The puff layer
            // shows the clouds made from droplets that fell in the pool.
            assertFalse(test.frame().containsKey(DROPLET_LAYER));
            assertTrue(test.frame().getOrDefault(BloodWaterCloudsTest.PUFF_LAYER, 0) > 0, test.frame().toString());
        }
    }

    @Test
    void fastDropletsSplashOnBlocksSlowOnesStopAndWeightlessOnesPassThrough() {
        try (TestClient test = TestClient.start()) {
            // 100 droplets hit the grass on the first tick: fast ones leave short-lived splash droplets.
            for (int i = 0; i < 100; i++) spawn(-5.5 + i * 0.005, 64.5, -0.8, 1.0F, 80);
            test.ticks(1);
            assertTrue(BloodDroplets.activeCount() > 0);
            // Twelve ticks after spawning, even the splash droplets have expired.
            test.ticks(11);
            assertEquals(0, BloodDroplets.activeCount());
            // Slow ones just stop.
            for (int i = 0; i < 100; i++) spawn(-5.5 + i * 0.005, 64.05, -0.1, 1.0F, 80);
            test.ticks(1);
            assertEquals(0, BloodDroplets.activeCount());
            // A weightless droplet (a stream's rope) goes into the ground and lives out its life.
            spawn(-5.5, 64.5, -0.3, 0.0F, 20);
            test.ticks(20);
            assertEquals(1, BloodDroplets.activeCount());
            test.ticks(1);
            assertEquals(0, BloodDroplets.activeCount());
        }
    }

    @Test
    void anEmissionGivesDropletsByVolumeUpToItsCeilingWithinRangeWhenShown() {
        try (TestClient test = TestClient.start()) {
            // A spray gives 3 droplets per unit of volume (its clumps included), 400 at most; an explosion up to 1500.
            assertEquals(150, spawned(spray(BloodEmission.Kind.SPRAY, 50, 3)));
            assertEquals(400, spawned(spray(BloodEmission.Kind.SPRAY, 1000, 3)));
            assertEquals(1000, spawned(spray(BloodEmission.Kind.EXPLOSION, 1000, 3)));
            // None beyond 64 blocks of the camera, with the droplets setting Off, or with blood rendering off.
            assertEquals(0, spawned(spray(BloodEmission.Kind.SPRAY, 50, 70)));
            BloodGraphics.get().droplets = BloodGraphics.Level.OFF;
            // try/finally restores the shared setting even if the assert fails, so later tests
            // still see droplets on.
            try {
                assertEquals(0, spawned(spray(BloodEmission.Kind.SPRAY, 50, 3)));
            } finally {
                BloodGraphics.get().droplets = BloodGraphics.Level.ON;
            }
            HemodynamicsConfig.get().renderBlood = false;
            try {
                assertEquals(0, spawned(spray(BloodEmission.Kind.SPRAY, 50, 3)));
            } finally {
                HemodynamicsConfig.get().renderBlood = true;
            }
            // The pool holds 4096: a full pool overwrites droplets rather than growing.
            for (int i = 0; i < 5000; i++) spawn(-5.5, 70, 0, 1.0F, 80);
            assertEquals(4096, BloodDroplets.activeCount());
        }
    }

    private static void spawn(double x, double y, double fall, float gravity, int lifetime) {
        // All test droplets share z -5.5, a vertical-only velocity, 0.03 and red blood; only x, y,
        // fall speed, gravity and lifetime vary.
        BloodDroplets.spawn(new class_243(x, y, -5.5), new class_243(0, fall, 0), 0.03F, gravity, lifetime, BloodType.RED);
    }

    /** An emission {@code away} blocks north of the player's eyes. */
    private static BloodEmission spray(BloodEmission.Kind kind, float volume, double away) {
        // The start point is eye height 65.6 over (0.5, 0.5), aimed at negative z. The other
        // numbers and seed 7 are the same in every case, so only kind, volume and distance change
        // the count.
        return new BloodEmission(kind, new class_243(0.5, 65.6, 0.5 - away), new class_243(0, 0, -1),
                0.3F, 0.4F, 0.2F, 0.2F, volume, -1, 7L);
    }

    private static int spawned(BloodEmission emission) {
        // Measured as a difference, so droplets still alive from earlier calls in the same test
        // are not counted.
        int before = BloodDroplets.activeCount();
        BloodDroplets.spawnEmission(emission);
        return BloodDroplets.activeCount() - before;
    }
}
