/*
 * Launches single blood clumps with BloodSpillManager.emit on a fresh server and checks where each
 * one ends: a stain on the face it hits, a coat on a plant plus a stain under it, body blood on an
 * entity, or nothing in water. stains() lists stains in the order the store yields them. Sounds
 * come from the world's playedSounds log in play order. Each test ticks long enough for its clumps
 * to land before checking.
 */
package lorvalin.hemodynamics.blood;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import lorvalin.hemodynamics.TestServer;

import net.minecraft.class_1299;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** S6: clumps fly on the server world tick and end on a block face, a plant, a body or in water. */
class BloodClumpTest {
    private static final class_243 DOWN = new class_243(0, -1, 0);

    private TestServer test;

    @BeforeEach
    void start() {
        test = TestServer.start();
    }

    @AfterEach
    void stop() {
        test.close();
    }

    /** One clump (a jet of volume 1 is one clump of value 1), launched without a source entity. */
    private void launch(double x, double y, double z, class_243 direction, float speed) {
        BloodSpillManager.emit(test.world, new BloodEmission(BloodEmission.Kind.JET, new class_243(x, y, z), direction, 0, speed, 0, 0, 1, -1, 7));
    }

    private List<BloodStainStore.Stain> stains() {
        List<BloodStainStore.Stain> all = new ArrayList<>();
        // Copied into a list so the tests can index stains in store order.
        BloodSpillManager.stains(test.world).forEach(all::add);
        return all;
    }

    /** The sound played n-th, split into id, x, y, z, volume and pitch. */
    private String[] sound(int n) {
        return test.world.playedSounds.get(n).split(" ");
    }

    @Test
    void aClumpFallsWithGravityAndDragAndStainsTheFaceItMeetsWithASplat() {
        // From rest 6.5 blocks up: with drag it has fallen 6.07 after 17 ticks and 6.75 after 18
        // (without drag 6.89 after 17).
        launch(8.5, 70.5, 8.5, DOWN, 0);
        test.ticks(17);
        assertEquals(0, BloodSpillManager.stainCount(test.world));
        test.ticks(1);
        BloodStainStore.Stain floor = stains().get(0);
        assertEquals(class_2350.field_11036, floor.face);
        assertEquals(64.0, floor.origin.field_1351, 1.0E-9);
        // The first sound is the splat; field 2 of its split entry is y, and it matches the floor
        // at 64.
        assertEquals("minecraft:block.honey_block.fall", sound(0)[0]);
        assertEquals(64.0, Double.parseDouble(sound(0)[2]), 0.01);

        // Thrown sideways, it meets the west face of a wall.
        for (int y = 64; y <= 67; y++) test.run("setblock 12 " + y + " 8 stone");
        // Moving at speed 1 along +x from 9.5, the clump reaches the wall's west face at x 12
        // within ten ticks.
        launch(9.5, 65.5, 8.5, new class_243(1, 0, 0), 1);
        test.ticks(10);
        // Index 1, because the floor stain from the first launch is still listed first.
        BloodStainStore.Stain wall = stains().get(1);
        assertEquals(class_2350.field_11039, wall.face);
        assertEquals(12.0, wall.origin.field_1352, 1.0E-9);
        // Field 1 of the second sound is x, which matches the wall face at 12.
        assertEquals(12.0, Double.parseDouble(sound(1)[1]), 0.01);
    }

    @Test
    void clumpsCoatPlantsOnTheirWayHitBodiesAndStopInWater() {
        List<Integer> bodies = new ArrayList<>();
        // Only the leading entity id of each body-stain payload is kept.
        test.server.addPlayer("Alex", (id, buffer) -> {
            if (id.equals(BloodNetworking.BODY_STAIN_PACKET)) bodies.add(buffer.method_10816());
        });
        test.run("setblock 8 64 8 short_grass");
        // Grass at 8 64 8 lies under the first launch and water at 4 63 8 under the second.
        test.run("setblock 4 63 8 water");
        test.ticks(1);
        launch(8.5, 70.5, 8.5, DOWN, 0);
        launch(4.5, 70.5, 8.5, DOWN, 0);
        // The third launch comes down on the pig, which the body payload check below confirms.
        launch(-2.5, 70.5, 2.5, DOWN, 0);
        // Thirty ticks cover the eighteen a clump needs to fall from 70.5 to the ground.
        test.ticks(30);

        // The plant takes half the clump as a coat, the other half stains the ground under it;
        // the clump into the water and the one onto the pig leave no world stain.
        List<BloodStainStore.Stain> stains = stains();
        assertEquals(2, stains.size());
        assertTrue(stains.get(0).coat());
        // The coat is supported by the grass block itself, and the ground stain by the block
        // beneath it.
        assertEquals(new class_2338(8, 64, 8), stains.get(0).support);
        assertEquals(new class_2338(8, 63, 8), stains.get(1).support);
        // Each half holds 0.5, so together they add back to the clump's value of 1.
        assertEquals(0.5, stains.get(0).value, 1.0E-9);
        assertEquals(0.5, stains.get(1).value, 1.0E-9);
        // Exactly one sound was played across all three clumps.
        assertEquals(1, test.world.playedSounds.size());
        // The pig got the third clump as body blood, sent to the player watching it.
        assertEquals(List.of(test.first(class_1299.PIG).method_5628()), bodies);
    }
}
