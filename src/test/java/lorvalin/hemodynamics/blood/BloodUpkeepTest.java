/*
 * Exercises stain upkeep on the world tick: removal when a stain's support block changes, water
 * covers it or it ages out, and rain washing it away. It also checks lifetime arithmetic and the
 * per-chunk and per-world caps. The tests change the shared config, so start saves the six
 * settings involved and stop puts them back before closing the server.
 */
package lorvalin.hemodynamics.blood;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import lorvalin.hemodynamics.TestServer;
import lorvalin.hemodynamics.config.HemodynamicsConfig;

import net.minecraft.class_2350;
import net.minecraft.class_243;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** S9: stain upkeep on the world tick, and the timings and caps it rests on. */
class BloodUpkeepTest {
    private static final class_243 DOWN = new class_243(0, -1, 0);

    private TestServer test;
    private HemodynamicsConfig config;
    private int[] saved;

    @BeforeEach
    void start() {
        test = TestServer.start();
        config = HemodynamicsConfig.get();
        // Saved in this order, and stop restores them by the same indices.
        saved = new int[] {config.dryingMinutes, config.fadeMinutes, config.stainLifetimeMinutes, config.rainWashSeconds, config.maxStainsPerChunk, config.maxStainsPerWorld};
    }

    @AfterEach
    void stop() {
        config.dryingMinutes = saved[0];
        config.fadeMinutes = saved[1];
        config.stainLifetimeMinutes = saved[2];
        config.rainWashSeconds = saved[3];
        config.maxStainsPerChunk = saved[4];
        config.maxStainsPerWorld = saved[5];
        test.close();
    }

    /** A stain on the grass top at x, z, made now. */
    private BloodStainStore.Stain floor(double x, double z) {
        // The stain sits on the up face at y 64, so the block it rests on is the one at y 63.
        return BloodSpillManager.stains(test.world).addImpact(class_2350.field_11036, new class_243(x, 64, z), DOWN, 4, 0.4F, BloodType.RED, test.world.method_8510());
    }

    private List<BloodStainStore.Stain> stains() {
        List<BloodStainStore.Stain> all = new ArrayList<>();
        BloodSpillManager.stains(test.world).forEach(all::add);
        return all;
    }

    private long now() {
        return test.world.method_8510();
    }

    @Test
    void aStainGoesWhenItsBlockGoesOrChangesOrWaterCoversIt() {
        floor(30.5, 0.5);
        floor(34.5, 0.5);
        floor(38.5, 0.5);
        BloodStainStore.Stain kept = floor(42.5, 0.5);
        // In turn: the support is removed, water covers the stain, and the support is replaced by
        // a different block. The stone goes beside the kept stain rather than on it.
        test.run("setblock 30 63 0 air");
        test.run("setblock 34 64 0 water");
        test.run("setblock 38 63 0 short_grass");
        test.run("setblock 42 64 1 stone");
        // The changes are checked on the next world tick.
        assertEquals(4, BloodSpillManager.stainCount(test.world));
        test.ticks(1);
        assertEquals(List.of(kept), stains());
    }

    @Test
    void rainWashesStainsUnderOpenSkyFullyUnderLeavesPartlyAndUnderCoverNot() {
        // 5 seconds is 100 ticks of full rain.
        config.rainWashSeconds = 5;
        BloodStainStore.Stain open = floor(20.5, 0.5), leaves = floor(24.5, 0.5), roofed = floor(28.5, 0.5);
        test.run("setblock 24 70 0 oak_leaves");
        test.run("setblock 28 70 0 stone");
        test.run("weather rain");
        test.ticks(1);
        long start = now();
        test.ticks(95);
        // After 95 ticks, the open stain is 0.95 washed. The one under leaves washes at 60% of
        // that rate, giving 0.57, and the roofed one does not wash at all.
        assertEquals(0.95, open.washAt(now()), 1.0E-4);
        assertEquals(0.57, leaves.washAt(now()), 1.0E-4);
        assertEquals(0.0, roofed.washAt(now()));
        // 100 ticks of full rain wash a stain off.
        test.ticks(10);
        // Ten more ticks push the open stain past a full wash, and it is removed.
        assertEquals(List.of(leaves, roofed), stains());
        // When the rain stops a part-washed stain keeps what it lost, and stays.
        test.run("weather clear");
        test.ticks(1);
        float left = leaves.washAt(now());
        // The leaves stain has washed for 95 + 10 + 1 = 106 ticks at 0.6 per 100 ticks, so about
        // 0.636.
        assertEquals(0.6 * (now() - start) / 100, left, 1.0E-4);
        test.ticks(100);
        assertEquals(left, leaves.washAt(now()));
        assertEquals(List.of(leaves, roofed), stains());
    }

    @Test
    void stainsAreFreshForHalfTheirDryingAndGoOnceDriedAndFadedOrPastTheirLifetime() {
        config.dryingMinutes = 1;
        config.fadeMinutes = 1;
        // One minute of drying plus one minute of fading is 1200 + 1200 = 2400 ticks.
        assertEquals(2400, BloodSpillManager.lifetimeTicks());
        BloodStainStore.Stain stain = floor(40.5, 0.5);
        long made = now();
        BloodStainStore store = BloodSpillManager.stains(test.world);
        // Half of the 1200 drying ticks is 600. The stain can still be soaked up at tick 600 after
        // it was made, but not at tick 601.
        assertTrue(store.soakable(stain.origin, 1, made + 600, BloodSpillManager.dryingTicks()) > 0);
        assertEquals(0.0, store.soakable(stain.origin, 1, made + 601, BloodSpillManager.dryingTicks()));
        test.ticks(2400);
        // Still present at exactly 2400 ticks; gone one tick later.
        assertEquals(List.of(stain), stains());
        test.ticks(1);
        assertEquals(List.of(), stains());

        // A set lifetime wins when shorter; without drying or fade it is the only limit; 0 keeps stains.
        config.stainLifetimeMinutes = 1;
        assertEquals(1200, BloodSpillManager.lifetimeTicks());
        config.stainLifetimeMinutes = 3;
        assertEquals(2400, BloodSpillManager.lifetimeTicks());
        config.fadeMinutes = 0;
        assertEquals(3600, BloodSpillManager.lifetimeTicks());
        config.stainLifetimeMinutes = 0;
        assertEquals(0, BloodSpillManager.lifetimeTicks());
    }

    @Test
    void fullChunksAndWorldsEvictTheOldestPastTheGraceElseMergeOrDrop() {
        config.maxStainsPerChunk = 4;
        BloodStainStore store = new BloodStainStore(() -> {});
        List<BloodStainStore.Stain> made = new ArrayList<>();
        // Four stains at x 0.5, 3.5, 6.5 and 9.5, all in chunk 0,0, fill the cap of 4.
        for (int i = 0; i < 4; i++) made.add(store.addImpact(class_2350.field_11036, new class_243(0.5 + 3 * i, 64, 0.5), DOWN, 4, 0.4F, BloodType.RED, 0));
        // All four are younger than a minute: a fifth joins the nearest.
        assertSame(made.get(3), store.addImpact(class_2350.field_11036, new class_243(12.5, 64, 6.5), DOWN, 4, 0.4F, BloodType.RED, 100));
        assertEquals(2, made.get(3).blobs.size());
        // A minute on, the oldest makes room.
        BloodStainStore.Stain late = store.addImpact(class_2350.field_11036, new class_243(6.5, 64, 9.5), DOWN, 4, 0.4F, BloodType.RED, 1200);
        List<BloodStainStore.Stain> left = new ArrayList<>();
        store.forEach(left::add);
        // At tick 1200 the first stain is a minute old, so it is evicted, and the new stain goes
        // to the end.
        assertEquals(List.of(made.get(1), made.get(2), made.get(3), late), left);

        config.maxStainsPerChunk = 256;
        config.maxStainsPerWorld = 16;
        BloodStainStore world = new BloodStainStore(() -> {});
        // Sixteen stains, each in its own chunk along x, fill the world cap.
        for (int i = 0; i < 16; i++) world.addImpact(class_2350.field_11036, new class_243(16 * i + 0.5, 64, 0.5), DOWN, 4, 0.4F, BloodType.RED, 0);
        // In a chunk with nothing to join, a young full world drops the new stain.
        assertNull(world.addImpact(class_2350.field_11036, new class_243(0.5, 64, 40.5), DOWN, 4, 0.4F, BloodType.RED, 1199));
        BloodStainStore.Stain first = world.inChunk(0).get(0);
        // At tick 1200 the chunk 0,0 stain is old enough to evict, so the world stays at 16
        // stains.
        late = world.addImpact(class_2350.field_11036, new class_243(0.5, 64, 40.5), DOWN, 4, 0.4F, BloodType.RED, 1200);
        assertEquals(16, world.size());
        assertEquals(List.of(late), world.inChunk(late.chunk));
        assertEquals(List.of(), world.inChunk(first.chunk));
    }
}
