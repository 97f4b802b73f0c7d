/*
 * Checks two client-side stain behaviours: a stain left on a contraption follows it 300 blocks and
 * leaves the frame once moved out of view, and a stain on a spinning shaft turns with the shaft's
 * section matrix. Both scenarios poll with until, because stain building finishes some ticks after
 * the call that starts it.
 */
package lorvalin.hemodynamics.client.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;

import lorvalin.hemodynamics.api.HemodynamicsAPI;
import lorvalin.hemodynamics.blood.BloodSpillManager;
import lorvalin.hemodynamics.client.TestClient;

import net.minecraft.class_1299;
import net.minecraft.class_2350;
import net.minecraft.class_243;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import standin.game.Game;

/** C4: stains on a contraption are drawn where the contraption is (AFTER_TRANSLUCENT); stains on a turning shaft turn with it. */
class ContraptionStainsTest {
    /**
     * Key of the stain pass in the per-frame map that test.frame() returns; an absent key means
     * the pass drew nothing that frame.
     */
    private static final String STAINS = "hemodynamics_blood_surface_stains";

    /** Ticks until the flooding worker has done what the condition waits for, for at most 20 seconds. */
    private static void until(TestClient test, BooleanSupplier done) {
        // The condition is checked before each tick, so this may run zero ticks; on timeout it
        // returns quietly and the assertions that follow report the failure.
        for (long end = System.nanoTime() + 20_000_000_000L; !done.getAsBoolean() && System.nanoTime() < end; ) test.ticks(1);
    }

    @Test
    void contraptionStainsAreDrawnWhereTheContraptionGoes() {
        try (TestClient test = TestClient.start()) {
            test.run("setblock 3 66 2 stone");
            test.run("summon create:contraption 3 66 2");
            HemodynamicsAPI.goreBurst(test.world, Game.spawn(test.world, class_1299.ZOMBIE, 3.5, 67, 2.5), true);
            until(test, () -> BloodStainClient.structureSummary().contains(" 1 sections"));
            // The player and the contraption go 300 blocks east: the world's stains stay behind and are
            // forgotten, the contraption's stain comes along and is drawn in the structure pass.
            test.game.serverPlayer.setPos(300.5, 64, 0.5);
            test.run("contraption @e[type=create:contraption] move 300 0 0");
            test.ticks(10);
            assertEquals(1, BloodStainClient.stainCount());
            assertTrue(test.frame().getOrDefault(STAINS, 0) > 0, test.frame().toString());
            // Out of sight, it is not drawn.
            test.run("contraption @e[type=create:contraption] move 0 0 200");
            test.ticks(1);
            // Null, not zero: the pass leaves no entry at all when no stain is in view.
            assertNull(test.frame().get(STAINS));
        }
    }

    @Test
    void stainsOnATurningShaftTurnWithIt() throws ReflectiveOperationException {
        try (TestClient test = TestClient.start()) {
            test.run("setblock 2 64 2 create:shaft");
            test.run("speed 2 64 2 30");
            BloodSpillManager.spatter(test.world, new class_243(2.5, 65, 2.5), class_2350.field_11036, new class_243(0, -1, 0), 4, 0.4f);
            var field = BloodStainClient.class.getDeclaredField("WORLD");
            field.setAccessible(true);
            var spinners = ((BloodStainSpace) field.get(null)).spinners;
            until(test, () -> !spinners.isEmpty() && spinners.values().iterator().next().hasMultiply);
            BloodStainSection shaft = spinners.values().iterator().next();
            // A copy, so that a change the next tick makes to draw cannot alter the before matrix.
            Matrix4f before = new Matrix4f(shaft.draw);
            test.ticks(1);
            // A tick at 30 rpm turns it 9 degrees about the shaft's axis through the block's middle.
            Vector3f middle = new Vector3f(2.5f - shaft.originX, 65 - shaft.originY, 2.5f - shaft.originZ);
            Vector3f edge = new Vector3f(middle).add(0.5f, 0, 0);
            assertTrue(before.transformPosition(new Vector3f(middle)).distance(shaft.draw.transformPosition(new Vector3f(middle))) < 1e-4);
            Vector3f from = before.transformPosition(new Vector3f(edge)).sub(before.transformPosition(new Vector3f(middle)));
            Vector3f to = new Matrix4f(shaft.draw).transformPosition(new Vector3f(edge)).sub(shaft.draw.transformPosition(new Vector3f(middle)));
            // The half-block offset along x turns by the full 9 degrees only when the axis is
            // perpendicular to x.
            assertEquals(Math.toRadians(9), from.angle(to), 1e-3);
        }
    }
}
