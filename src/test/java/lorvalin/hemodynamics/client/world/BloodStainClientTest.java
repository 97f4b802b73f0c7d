/*
 * Follows world stains on the client. A stain spattered or synced by the server lands in
 * BloodStainClient's private WORLD space. A worker floods it into pixels, which are written into
 * tiles of the stain atlas and drawn in the stain and gloss layers. The helpers read that state:
 * worldSpace by reflection, framesUntil by rendering without ticks, uploads by parsing the atlas
 * description, and painted and onGrassTop from the stain's tiles and pixels. The tests cover
 * refloods, drying, washing, a retry once the atlas has room, and the atlas's slot order.
 */
package lorvalin.hemodynamics.client.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import lorvalin.hemodynamics.api.HemodynamicsAPI;
import lorvalin.hemodynamics.blood.BloodBlob;
import lorvalin.hemodynamics.blood.BloodNetworking;
import lorvalin.hemodynamics.blood.BloodStainSnapshot;
import lorvalin.hemodynamics.blood.BloodType;
import lorvalin.hemodynamics.client.TestClient;
import lorvalin.hemodynamics.config.HemodynamicsConfig;
import lorvalin.hemodynamics.network.HemodynamicsNetworking;

import net.minecraft.class_1299;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2540;

import org.junit.jupiter.api.Test;

import standin.client.Frame;

/** C3: world stains on the client, from the server's payloads to the stain layers; the atlas they rest on. */
class BloodStainClientTest {
    /**
     * These are the frame's vertex-count keys for the stain and gloss layers, and the atlas
     * texture's id.
     */
    private static final String STAINS = "hemodynamics_blood_surface_stains";
    private static final String GLOSS = "hemodynamics_blood_surface_gloss";
    private static final String ATLAS = "hemodynamics:dynamic/blood_stains";

    /** The client's world stains (private to BloodStainClient, read for the test). */
    private static BloodStainSpace worldSpace() throws ReflectiveOperationException {
        var field = BloodStainClient.class.getDeclaredField("WORLD");
        field.setAccessible(true);
        // The field is static, so get takes null for the instance.
        return (BloodStainSpace) field.get(null);
    }

    /** Frames without ticks until the flood workers have done what the condition waits for, at most 10 s. */
    private static void framesUntil(TestClient test, BooleanSupplier done) {
        // The deadline is ten billion nanoseconds, 10 s, ahead; nanoTime serves only to measure
        // elapsed time.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue(System.nanoTime() < end, "timed out waiting for the flood workers");
            // Rendering without ticking means any change seen comes from the workers and the
            // frame, not from game ticks.
            test.game.render();
            Thread.yield();
        }
    }

    private static int uploads() {
        // The greedy pattern keeps the digits between the last ", " and " uploads", so a
        // description ending ", 12 uploads" gives 12.
        return Integer.parseInt(Frame.textures().get(ATLAS).replaceAll(".*, (\\d+) uploads", "$1"));
    }

    /** Pixels painted into the stain's atlas tiles. */
    private static int painted(BloodClientStain stain) {
        int painted = 0;
        // A pixel value of 0 is an empty texel; any other value counts as painted.
        for (BloodStainTile tile : stain.tiles.values()) for (int pixel : tile.pixels) if (pixel != 0) painted++;
        return painted;
    }

    /** Whether a flooded pixel lies on the top face of the block column x, z at the grass top. */
    private static boolean onGrassTop(BloodClientStain stain, int x, int z) {
        for (int i = 0; i < stain.pixels.count; i++) {
            // Pixel coordinates are sixteenths of a block, so >> 4 gives the block; row 63 × 16 +
            // 15 = 1023 is the top row of block 63, the grass top.
            if (stain.pixels.x[i] >> 4 == x && stain.pixels.z[i] >> 4 == z && stain.pixels.y[i] == 63 * 16 + 15
                    && stain.pixels.face[i] == class_2350.field_11036.method_10146()) return true;
        }
        return false;
    }

    @Test
    void aServerStainIsFloodedIntoTheAtlasDrawnAndRefloodedDriedAndWashedOnTheClient() throws Exception {
        HemodynamicsConfig config = HemodynamicsConfig.get();
        // The drying time is shared config, so the old value is kept here and put back in finally.
        int drying = config.dryingMinutes;
        // One minute of drying makes a step every 1200 / 12 = 100 ticks, so the 100 ticks below
        // cross at least one step.
        config.dryingMinutes = 1;
        try (TestClient test = TestClient.start()) {
            test.ticks(1);
            // The upload count after the first tick is the baseline to which the stain's own
            // uploads are added.
            int uploaded = uploads();
            // The spatter lands on the top of block 0, 63, -4, the grass under the origin.
            HemodynamicsAPI.spatter(test.world, new class_243(0.5, 64, -3.5), class_2350.field_11036, new class_243(0, -1, 0), 4, 0.4F);
            test.ticks(1);
            BloodStainSpace space = worldSpace();
            assertEquals(1, space.stains.size());
            BloodClientStain stain = space.stains.values().iterator().next();
            // Flooded by a worker, written into atlas tiles, built into sections and drawn in both layers.
            framesUntil(test, () -> stain.pixels != null && test.frame().containsKey(STAINS));
            assertTrue(painted(stain) > 100, "painted " + painted(stain));
            assertTrue(uploads() >= uploaded + stain.tiles.size());
            // Each tile is one quad of four vertices, drawn once in the stain layer and once in
            // the gloss layer.
            int quads = stain.tiles.size() * 4;
            assertEquals(quads, test.frame().get(STAINS));
            assertEquals(quads, test.frame().get(GLOSS));

            // A block set beside it on the client refloods it at once, without a tick: none is left under the block.
            assertTrue(onGrassTop(stain, 1, -4));
            test.run("setblock 1 64 -4 stone");
            framesUntil(test, () -> stain.pixels != null && !onGrassTop(stain, 1, -4));

            // Drying darkens it step by step (12 steps over the minute).
            int[] fresh = stain.tintColor.clone();
            // The tint was cloned above because the array may change in place, and an alias would
            // always compare equal.
            test.ticks(100);
            assertNotEquals(fresh[0], stain.tintColor[0]);

            // A water potion washes it off over 30 ticks: each wash step redraws fewer pixels, then it goes.
            int before = painted(stain);
            // The potion is summoned above the stain, and ticks run until it has landed and left
            // the world.
            test.run("summon potion 0.5 66 -3.5");
            while (test.world.entities().stream().anyMatch(entity -> entity.method_5864() == class_1299.POTION)) test.ticks(1);
            // Fifteen ticks is half the 30-tick wash, so some pixels are gone but not all.
            test.ticks(15);
            assertTrue(painted(stain) < before && painted(stain) > 0, before + " -> " + painted(stain));
            // Thirty-five ticks after landing the wash is over, the stain is removed, and its
            // layer leaves the frame.
            test.ticks(20);
            assertTrue(space.stains.isEmpty());
            assertFalse(test.frame().containsKey(STAINS), test.frame().toString());
        } finally {
            config.dryingMinutes = drying;
        }
    }

    @Test
    void aCoatThatFoundTheAtlasFullIsDrawnOnceTheAtlasHasRoom() {
        try (TestClient test = TestClient.start()) {
            test.run("setblock 0 64 -8 short_grass");
            test.ticks(1);
            List<BloodStainAtlas.Slot> taken = new ArrayList<>();
            // Every slot is taken, so the coat's stain finds the atlas full.
            for (BloodStainAtlas.Slot slot; (slot = BloodStainAtlas.allocate()) != null; ) taken.add(slot);
            // The server's sync of a coat on the grass plant.
            class_2540 buffer = HemodynamicsNetworking.buffer();
            // The payload starts with the number of snapshots, one, before the snapshot itself.
            buffer.method_10804(1);
            // The origin is the centre of the short grass block at 0, 64, -8.
            new BloodStainSnapshot(5, class_2350.field_11036, new class_243(0.5, 64.5, -7.5), 0, 12000, 36000, 0, 0,
                    List.of(BloodBlob.coat(0.8F, 11)), BloodType.RED).write(buffer);
            HemodynamicsNetworking.send(test.game.serverPlayer, BloodNetworking.STAIN_SYNC_PACKET, buffer);
            test.ticks(1);
            assertEquals(1, BloodStainClient.stainCount());
            // The stain is kept on the client even though nothing of it is drawn yet.
            assertFalse(test.frame().containsKey(STAINS));
            taken.forEach(BloodStainAtlas::release);
            // The retry comes on the stain's validation tick, within 40 ticks.
            for (int tick = 0; tick < BloodClientStain.VALIDATE_TICKS && !test.frame().containsKey(STAINS); tick++) test.ticks(1);
            // The loop above stops early once the layer appears, and it gives up after
            // VALIDATE_TICKS ticks.
            assertTrue(test.frame().getOrDefault(STAINS, 0) > 0, test.frame().toString());
        }
    }

    @Test
    void theAtlasHandsOutEachSlotOnceInRowsAndTakesReleasedOnesBack() {
        try (TestClient test = TestClient.start()) {
            test.ticks(1);
            List<BloodStainAtlas.Slot> taken = new ArrayList<>();
            for (BloodStainAtlas.Slot slot; (slot = BloodStainAtlas.allocate()) != null; ) taken.add(slot);
            // 128 columns of 16-pixel tiles over 2048 pixels, index 0 first.
            assertEquals(128 * 128, taken.size());
            assertEquals(new BloodStainAtlas.Slot(0, 0, 0), taken.get(0));
            // Slots are (index, x, y): index 130 is row 1, column 2, so x = 2 × 16 = 32 and y = 1
            // × 16 = 16.
            assertEquals(new BloodStainAtlas.Slot(130, 32, 16), taken.get(130));
            // The last index is row 127, column 127, at 127 × 16 = 2032 on both axes.
            assertEquals(new BloodStainAtlas.Slot(16383, 2032, 2032), taken.get(16383));
            assertFalse(BloodStainAtlas.hasFree());
            assertNull(BloodStainAtlas.allocate());
            // A released slot is the next one handed out.
            BloodStainAtlas.release(taken.get(77));
            assertTrue(BloodStainAtlas.hasFree());
            assertEquals(taken.get(77), BloodStainAtlas.allocate());
        }
        // Leaving the world gives every slot back, index 0 first again.
        BloodStainAtlas.Slot first = BloodStainAtlas.allocate();
        // Closing the client left the world, so the next slot is index 0 again; releasing it
        // leaves the atlas free for later tests.
        assertEquals(new BloodStainAtlas.Slot(0, 0, 0), first);
        BloodStainAtlas.release(first);
    }
}
