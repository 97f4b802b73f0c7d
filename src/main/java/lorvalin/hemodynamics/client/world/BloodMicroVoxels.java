/*
 * Answers solid and water queries at a sixteenth of a block for the surface flood. Each block's
 * 16×16×16 occupancy bitmap is built from its surface shape on first use and cached by block key,
 * and water is cached per block the same way. Blocks with an empty shape or a full cube get the
 * EMPTY or FULL sentinel, compared by identity, so no bitmap is stored for them. Nothing is ever
 * evicted, so an instance keeps the world as it was at each block's first query.
 */
package lorvalin.hemodynamics.client.world;

import lorvalin.hemodynamics.blood.BloodSurfaces;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.class_1922;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3486;
import net.minecraft.class_3532;

/** The level's surfaces at 16 samples per block, from block shapes and water, cached per instance. */
final class BloodMicroVoxels implements BloodSurfaceFlood.Voxels {
    /**
     * Both are empty arrays told apart only by reference; their contents are never read.
     */
    private static final long[] EMPTY = new long[0];
    private static final long[] FULL = new long[0];

    private final class_1922 world;
    private final Long2ObjectOpenHashMap<long[]> blocks = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<Boolean> water = new Long2ObjectOpenHashMap<>();
    /**
     * Reused for every water lookup, so an instance should serve one thread at a time.
     */
    private final class_2338.class_2339 mutable = new class_2338.class_2339();

    BloodMicroVoxels(class_1922 world) {
        this.world = world;
    }

    @Override
    public boolean solid(int x, int y, int z) {
        long[] bits = bits(x >> 4, y >> 4, z >> 4);
        if (bits == FULL) return true;
        if (bits == EMPTY) return false;
        // The index packs the sub-coordinates into 4 bits each, x highest: (1, 2, 3) gives 256 +
        // 32 + 3 = 291, which is word 4, bit 35.
        int i = ((x & 15) << 8) | ((y & 15) << 4) | (z & 15);
        return (bits[i >> 6] & (1L << (i & 63))) != 0;
    }

    @Override
    public int blockKind(int x, int y, int z) {
        // Takes block coordinates, unlike solid, and tells a sentinel from a bitmap.
        long[] bits = bits(x, y, z);
        return bits == FULL ? BloodSurfaceFlood.Voxels.FULL
                : bits == EMPTY ? BloodSurfaceFlood.Voxels.EMPTY : BloodSurfaceFlood.Voxels.PARTIAL;
    }

    @Override
    public boolean water(int x, int y, int z) {
        long key = class_2338.method_10064(x >> 4, y >> 4, z >> 4);
        Boolean wet = water.get(key);
        if (wet == null) {
            // Water means the block's fluid has the water tag, whatever its level.
            wet = world.method_8316(mutable.method_10103(x >> 4, y >> 4, z >> 4)).method_15767(class_3486.field_15517);
            water.put(key, wet);
        }
        return wet;
    }

    private long[] bits(int x, int y, int z) {
        long key = class_2338.method_10064(x, y, z);
        long[] cached = blocks.get(key);
        if (cached != null) return cached;

        class_2338 pos = new class_2338(x, y, z);
        class_2680 state = world.method_8320(pos);
        class_265 shape = BloodSurfaces.surfaceShape(world, pos, state);
        if (shape.method_1110()) {
            cached = EMPTY;
        } else if (state.method_26234(world, pos)) {
            cached = FULL;
        } else {
            // 64 longs of 64 bits hold the 4096 cells of a 16×16×16 block.
            cached = new long[64];
            for (class_238 box : shape.method_1090()) {
                int x0 = low(box.field_1323, box.field_1320);
                int x1 = high(box.field_1323, box.field_1320);
                int y0 = low(box.field_1322, box.field_1325);
                int y1 = high(box.field_1322, box.field_1325);
                int z0 = low(box.field_1321, box.field_1324);
                int z1 = high(box.field_1321, box.field_1324);
                for (int a = x0; a < x1; a++) {
                    for (int b = y0; b < y1; b++) {
                        for (int c = z0; c < z1; c++) {
                            int i = (a << 8) | (b << 4) | c;
                            cached[i >> 6] |= 1L << (i & 63);
                        }
                    }
                }
            }
        }
        blocks.put(key, cached);
        return cached;
    }

    /**
     * Rounds the box start to sixteenths, kept in 0..16 and below the rounded end, so a sliver
     * still claims a cell: 0.49..0.51 rounds to 8 and 8, so low gives 7.
     */
    private static int low(double fromBlock, double toBlock) {
        int start = class_3532.method_15340((int) Math.round(fromBlock * 16), 0, 16);
        return Math.min(start, class_3532.method_15340((int) Math.round(toBlock * 16), 1, 16) - 1);
    }

    /**
     * The end is at least one past low, so the 0.49..0.51 sliver gives 8 and fills exactly cell 7.
     */
    private static int high(double fromBlock, double toBlock) {
        int end = class_3532.method_15340((int) Math.round(toBlock * 16), 0, 16);
        return Math.max(end, low(fromBlock, toBlock) + 1);
    }
}
