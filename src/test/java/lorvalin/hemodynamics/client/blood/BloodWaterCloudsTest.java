/*
 * Checks the client's blood clouds in water. Stains covered by water dissolve into clouds whose
 * puffs drift below the surface, drawn as 16 puff and 4 slick vertices per cloud, and the clouds
 * end when the water goes. A bloodied zombie standing in water gives off plumes in its block, and
 * a droplet landing in water lives as a cloud for at most 129 ticks. plume births merge, are
 * refused or replace the oldest depending on water, setting, type, age and count. All cloud state
 * is read by reflection through BloodStreamsTest.field.
 */
package lorvalin.hemodynamics.client.blood;

import static lorvalin.hemodynamics.client.blood.BloodStreamsTest.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import lorvalin.hemodynamics.api.HemodynamicsAPI;
import lorvalin.hemodynamics.blood.BloodType;
import lorvalin.hemodynamics.client.TestClient;
import lorvalin.hemodynamics.client.config.BloodGraphics;

import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_3486;

import org.junit.jupiter.api.Test;

import standin.client.Frame;

/** C6: blood in water (droplets, dissolved stains, washing bodies) becomes clouds that drift and are drawn. */
class BloodWaterCloudsTest {
    static final String PUFF_LAYER = "hemodynamics_blood_cloud_puffs";
    static final String SLICK_LAYER = "hemodynamics_blood_cloud_slicks";

    @Test
    void stainsAndBodiesInWaterGiveCloudsThatDriftAndAreDrawnAsPuffsAndSlicks() {
        try (TestClient test = TestClient.start()) {
            // Stains that water covers dissolve into clouds just off their face.
            HemodynamicsAPI.spatter(test.world, new class_243(-4.5, 64.0, -4.5), class_2350.field_11036, new class_243(0, -1, 0), 3.0, 0.6f);
            // Two ticks with no water show that the clouds below come from the water, not from the
            // spatter itself.
            test.ticks(2);
            assertTrue(clouds().isEmpty());
            pool(test, 64, "water");
            test.ticks(1);
            assertFalse(clouds().isEmpty());
            // The first cloud's birth positions are kept to show later that every puff has moved.
            List<class_243> born = puffs(clouds().get(0));
            // Their puffs drift, held in the water below its surface, and a slick shows on the surface.
            test.ticks(60);
            for (Object cloud : clouds()) {
                double surface = field(cloud, "surface");
                // The pool's surface is recorded as 64 + 8/9, about 64.889, within 1e-5.
                assertEquals(64 + 8 / 9.0, surface, 1.0E-5);
                // Every puff stays inside a water block and at least 0.15 below that surface.
                for (class_243 puff : puffs(cloud)) assertTrue(water(test, puff) && puff.field_1351 <= surface - 0.15, puff.toString());
            }
            // Exact equality with the float expression 64 + 8/9.0F - 0.15 shows that at least one
            // puff is held right at that limit.
            assertTrue(clouds().stream().flatMap(cloud -> puffs(cloud).stream()).anyMatch(puff -> puff.field_1351 == 64 + 8 / 9.0F - 0.15));
            assertTrue(puffs(clouds().get(0)).stream().noneMatch(born::contains));
            // Each cloud adds 16 vertices to the puff layer and 4 to the slick layer in the last
            // frame.
            assertEquals(16 * clouds().size(), test.frame().get(PUFF_LAYER));
            assertEquals(4 * clouds().size(), test.frame().get(SLICK_LAYER));
            // The 64 by 64 cloud texture was uploaded once in all those ticks, not once per frame.
            assertEquals("64x64, 1 uploads", Frame.textures().get("hemodynamics:dynamic/blood_cloud"));
            // Taking the water away ends them.
            pool(test, 64, "air");
            test.ticks(1);
            assertTrue(clouds().isEmpty());
            // A bloodied zombie standing in water gives off plumes while its blood washes off.
            class_1309 zombie = (class_1309) test.world.entities().stream().filter(e -> e.method_5864() == class_1299.ZOMBIE).findFirst().orElseThrow();
            // Water in the zombie's column at x 3, z 0, filled up through y 65.
            test.run("setblock 3 64 0 water");
            test.run("setblock 3 65 0 water");
            HemodynamicsAPI.stain(zombie, zombie.method_19538().method_1031(0, 0.6, -0.3), new class_243(0, 0, 1), 2.0);
            test.ticks(20);
            assertFalse(clouds().isEmpty());
            for (Object plume : clouds()) {
                class_243 puff = puffs(plume).get(0);
                // Each plume's first puff is in water in block column x 3, z 0, where the zombie
                // stands.
                assertTrue(water(test, puff) && (int) Math.floor(puff.field_1352) == 3 && (int) Math.floor(puff.field_1350) == 0, puff.toString());
            }
        }
    }

    @Test
    void aDropletIntoWaterBecomesACloudThatLivesAtMost129Ticks() {
        try (TestClient test = TestClient.start()) {
            // Water at y 63 around (-5, -5): the droplet at x -4.5 falls into it, while the one at
            // x -1.5 lands on grass.
            pool(test, 63, "water");
            // One falls into the water, one onto the grass.
            for (double x : new double[] {-4.5, -1.5}) {
                BloodDroplets.spawn(new class_243(x, 64.05, -4.5), new class_243(0, -0.1, 0), 0.04F, 1.0F, 80, BloodType.RED);
            }
            test.ticks(1);
            // Both droplets are gone after one tick, but only the one over the water left a cloud.
            assertEquals(0, BloodDroplets.activeCount());
            assertEquals(1, clouds().size());
            assertTrue(water(test, puffs(clouds().get(0)).get(0)));
            // 129 ticks after its birth the cloud is gone and its puffs are no longer drawn.
            test.ticks(129);
            assertTrue(clouds().isEmpty());
            assertFalse(test.frame().containsKey(PUFF_LAYER));
        }
    }

    @Test
    void birthsOnlyInWaterMergeIntoYoungCloudsNearbyUpToFortyEight() {
        try (TestClient test = TestClient.start()) {
            // An 8 by 8 pool at y 63, x and z from -12 to -5, with room for the 60 births below.
            for (int x = -12; x < -4; x++) for (int z = -12; z < -4; z++) test.run("setblock " + x + " 63 " + z + " water");
            // Out of water, or with the setting Off, nothing is born.
            BloodWaterClouds.plume(new class_243(-4.5, 64.5, -4.5), 1.0F, BloodType.RED);
            BloodGraphics.get().waterClouds = BloodGraphics.Level.OFF;
            try {
                // In water but with waterClouds set to Off, so this birth is refused too; finally
                // restores the shared setting.
                BloodWaterClouds.plume(new class_243(-8.5, 63.5, -8.5), 1.0F, BloodType.RED);
            } finally {
                BloodGraphics.get().waterClouds = BloodGraphics.Level.ON;
            }
            assertTrue(clouds().isEmpty());
            // A birth within 0.6 blocks of a young cloud of its type thickens it; another type or an older cloud does not.
            BloodWaterClouds.plume(new class_243(-8.5, 63.5, -8.5), 1.0F, BloodType.RED);
            // The strength of the new cloud, to compare after a second red birth at the same
            // point.
            float strength = field(clouds().get(0), "strength");
            BloodWaterClouds.plume(new class_243(-8.5, 63.5, -8.5), 1.0F, BloodType.RED);
            assertEquals(1, clouds().size());
            assertTrue((float) field(clouds().get(0), "strength") > strength);
            // SLIME is another type, so a birth at the same point makes a second cloud instead of
            // merging.
            BloodWaterClouds.plume(new class_243(-8.5, 63.5, -8.5), 1.0F, BloodType.SLIME);
            assertEquals(2, clouds().size());
            // Twelve ticks age both clouds past young, so the next red birth at the same point
            // makes a third cloud.
            test.ticks(12);
            BloodWaterClouds.plume(new class_243(-8.5, 63.5, -8.5), 1.0F, BloodType.RED);
            assertEquals(3, clouds().size());
            // At most 48 clouds: a birth beyond that replaces the oldest.
            for (int i = 0; i < 60; i++) BloodWaterClouds.plume(new class_243(-11.5 + i % 8, 63.5, -11.5 + i / 8), 1.0F, BloodType.RED);
            assertEquals(48, clouds().size());
        }
    }

    /** Sets the 3 x 3 blocks around (-5, y, -5). */
    private static void pool(TestClient test, int y, String block) {
        // x and z run from -6 to -4, so the block columns holding -4.5 and -5.5 both fall inside.
        for (int x = -6; x <= -4; x++) for (int z = -6; z <= -4; z++) test.run("setblock " + x + " " + y + " " + z + " " + block);
    }

    private static boolean water(TestClient test, class_243 at) {
        return test.client.field_1687.method_8316(class_2338.method_49638(at)).method_15767(class_3486.field_15517);
    }

    private static List<Object> clouds() {
        // A copy, so ticking while a test holds the list cannot change it.
        return List.copyOf(BloodStreamsTest.<List<Object>>field(BloodWaterClouds.class, "CLOUDS"));
    }

    private static List<class_243> puffs(Object cloud) {
        // Each puff's private position, in puff order, so index 0 is the first puff.
        return BloodStreamsTest.<List<Object>>field(cloud, "puffs").stream().map(puff -> BloodStreamsTest.<class_243>field(puff, "position")).toList();
    }
}
