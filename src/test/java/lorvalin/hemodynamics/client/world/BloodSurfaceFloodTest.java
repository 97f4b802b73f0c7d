/*
 * Runs BloodSurfaceFlood.flood directly on made-up worlds, with no client. world turns block
 * predicates into Voxels in pixel coordinates, 16 per block, with everything below block y 64
 * solid as the flat ground. flood wraps a single blob in an upward-facing snapshot, and count and
 * highest sum up the returned pixels. The tests check that a blob's pixel count is its area, that
 * solids and water block the top, how far a pool rises against a wall, and what flowing adds over
 * later ticks.
 */
package lorvalin.hemodynamics.client.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Predicate;

import lorvalin.hemodynamics.blood.BloodBlob;
import lorvalin.hemodynamics.blood.BloodStainSnapshot;
import lorvalin.hemodynamics.blood.BloodType;

import net.minecraft.class_2350;
import net.minecraft.class_243;

import org.junit.jupiter.api.Test;

/** The rules of the stain flood the client's workers run: which surface pixels a stain takes, and when. */
class BloodSurfaceFloodTest {
    /**
     * 63 × 16 + 15 = 1023, the top pixel row of block 63.
     */
    private static final int GRASS_TOP = 63 * 16 + 15;
    private static final class_2350 UP = class_2350.field_11036;

    /** Whole blocks at block coordinates. */
    private interface Blocks {
        boolean at(int x, int y, int z);
    }

    /** The flat world's ground (grass top at y 63), with the given blocks solid or water above it. */
    private static BloodSurfaceFlood.Voxels world(Blocks solid, Blocks water) {
        return new BloodSurfaceFlood.Voxels() {
            // Shifting by 4 turns pixel coordinates into block coordinates before the predicates
            // see them.
            @Override public boolean solid(int x, int y, int z) { return y >> 4 < 64 || solid.at(x >> 4, y >> 4, z >> 4); }
            @Override public boolean water(int x, int y, int z) { return water.at(x >> 4, y >> 4, z >> 4); }
        };
    }

    private static List<BloodSurfaceFlood.Pixel> flood(BloodSurfaceFlood.Voxels world, class_243 origin, boolean flowing, BloodBlob blob) {
        // The snapshot's other numeric fields are all zero; only the face, origin, blob and
        // flowing flag vary.
        return BloodSurfaceFlood.flood(world, new BloodStainSnapshot(1, UP, origin, 0, 0, 0, 0, 0, List.of(blob), BloodType.RED), flowing);
    }

    /** A round blob of the radius in blocks, a pool or a splat. */
    private static BloodBlob blob(float radius, boolean pool) {
        // The radius is in blocks: 0.75 is 12 pixels, and 0.5 is 8.
        return new BloodBlob(0, 0, radius, 0, 1, 0, pool, 7);
    }

    private static long count(List<BloodSurfaceFlood.Pixel> pixels, Predicate<BloodSurfaceFlood.Pixel> which) {
        return pixels.stream().filter(which).count();
    }

    private static int highest(List<BloodSurfaceFlood.Pixel> pixels, class_2350 face) {
        // With no pixel on that face, the result is -1.
        return pixels.stream().filter(pixel -> pixel.face() == face).mapToInt(BloodSurfaceFlood.Pixel::y).max().orElse(-1);
    }

    @Test
    void aBlobTakesItsAreaInExposedPixelsNoneUnderABlockOrWater() {
        class_243 origin = new class_243(0.5, 64, 0.5);
        // A blob of 12 pixels' radius takes round(pi * 12 * 12) = 452 pixels, all on the grass top, reaching the blocks on each side.
        List<BloodSurfaceFlood.Pixel> open = flood(world((x, y, z) -> false, (x, y, z) -> false), origin, false, blob(0.75F, false));
        // π × 12 × 12 = 452.39, which rounds to 452.
        assertEquals(452, open.size());
        assertEquals(452, count(open, pixel -> pixel.face() == UP && pixel.y() == GRASS_TOP && pixel.appearTick() == 0));
        // From the origin at pixel x 8, a radius of 12 reaches x 20 in block 1 and x -4 in block
        // -1.
        assertTrue(count(open, pixel -> pixel.x() >> 4 == 1 && pixel.z() >> 4 == 0) > 0);
        assertTrue(count(open, pixel -> pixel.x() >> 4 == -1 && pixel.z() >> 4 == 0) > 0);
        // With stone east of it and water west, the grass top under either is not painted; it climbs the stone's side instead.
        List<BloodSurfaceFlood.Pixel> walled = flood(world((x, y, z) -> x == 1 && y == 64 && z == 0, (x, y, z) -> x == -1 && y == 64 && z == 0),
                origin, false, blob(0.75F, false));
        // The count stays 452: pixels shut out of the blocked tops are placed elsewhere, some of
        // them up the stone's side.
        assertEquals(452, walled.size());
        assertEquals(0, count(walled, pixel -> pixel.face() == UP && pixel.x() >> 4 != 0 && pixel.z() >> 4 == 0));
        // Pixel column 16 is the west face of the stone block at x 1.
        assertTrue(count(walled, pixel -> pixel.face() == class_2350.field_11039 && pixel.x() == 16) > 0);
    }

    @Test
    void aPoolRisesAtMostTwoPixelsAboveItsSeedUpAWallWhereASplatClimbsOn() {
        BloodSurfaceFlood.Voxels wall = world((x, y, z) -> x == 1 && y < 68, (x, y, z) -> false);
        // The origin at x 0.8 is pixel 12.8, about 3 pixels from the wall's face at pixel 16.
        class_243 origin = new class_243(0.8, 64, 0.5);
        // The seed's top is row 1024 (the grass top); a pool's wall pixels stop at row 1024 + 2.
        assertEquals(GRASS_TOP + 1 + 2, highest(flood(wall, origin, false, blob(1F, true)), class_2350.field_11039));
        // A splat of the same size climbs past 6 rows above the grass top.
        assertTrue(highest(flood(wall, origin, false, blob(1F, false)), class_2350.field_11039) > GRASS_TOP + 6);
    }

    @Test
    void theFlowSeepsOnAfterTheSplashAndRunsDownWalls() {
        // A pool on top of a three-block pillar.
        BloodSurfaceFlood.Voxels pillar = world((x, y, z) -> x == 0 && z == 0 && y < 67, (x, y, z) -> false);
        // The pillar fills blocks 64 to 66 at 0, 0, so its top is at y 67, where the blob lands.
        class_243 top = new class_243(0.5, 67, 0.5);
        // A pool of 0.5 blocks is 8 pixels in radius: π × 64 = 201.06, which rounds to 201.
        List<BloodSurfaceFlood.Pixel> still = flood(pillar, top, false, blob(0.5F, true));
        List<BloodSurfaceFlood.Pixel> flowing = flood(pillar, top, true, blob(0.5F, true));
        // The splash is the same; the flow adds 1.2 pixels for each pixel of pool area (201), from 8 ticks on.
        assertEquals(still, flowing.stream().filter(pixel -> pixel.appearTick() == 0).toList());
        // 1.2 × 201 = 241.2, which comes to 241.
        assertEquals(241, count(flowing, pixel -> pixel.appearTick() >= 8));
        assertEquals(flowing.size(), 201 + 241);
        // Down the pillar's sides: far below where the still pool's edge ends.
        int lowest = flowing.stream().mapToInt(BloodSurfaceFlood.Pixel::y).min().orElseThrow();
        int stillLowest = still.stream().mapToInt(BloodSurfaceFlood.Pixel::y).min().orElseThrow();
        // The flow's lowest row must be more than 8 pixel rows, half a block, below the still
        // pool's lowest.
        assertTrue(lowest < stillLowest - 8, lowest + " vs " + stillLowest);
    }
}
