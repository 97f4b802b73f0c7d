/*
 * Turns a blood stain snapshot into coloured pixels on the faces of sub-block voxels, at 16 pixels
 * per block. flood() builds a Flood, which handles each blob in turn: a print is stamped as a flat
 * rectangle, and any other blob is grown by a Spread. A Spread is a priority-queue search over
 * solid voxel faces whose shape comes from a noisy distance measure. Each surface element is
 * packed into a long key relative to the stain origin, and every write goes through put, which
 * merges overlapping pixels. Spreads fill a shared wet set and add to the stain volume, so flow()
 * must run after all blobs, seeping wet pixels across floors and down walls.
 */
package lorvalin.hemodynamics.client.world;

import lorvalin.hemodynamics.blood.BloodBlob;
import lorvalin.hemodynamics.blood.BloodStainSnapshot;
import lorvalin.hemodynamics.blood.BloodSurfaces;
import lorvalin.hemodynamics.client.blood.BloodColors;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Random;

import net.minecraft.class_1922;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_3532;

/**
 * Floods a {@link BloodStainSnapshot} across the sub-block voxels around its face.
 */
final class BloodSurfaceFlood {
    /**
     * One painted voxel face, in pixel coordinates, with the tick from which it shows; put keeps
     * the lowest tone and the highest alpha when several writes hit the same face.
     */
    record Pixel(
        int x,
        int y,
        int z,
        class_2350 face,
        float tone,
        float alpha,
        int appearTick
    ) {
    }

    /**
     * Supplies per-pixel solidity and water to the flood; the world-backed path passes a
     * BloodMicroVoxels, and any other grid can be flooded the same way.
     */
    interface Voxels {
        int EMPTY = 0;
        int FULL = 1;
        int PARTIAL = 2;

        boolean solid(int x, int y, int z);

        boolean water(int x, int y, int z);

        // Samples two corners and the centre of a block: FULL when all are solid, EMPTY when none
        // are, PARTIAL otherwise.
        default int blockKind(int blockX, int blockY, int blockZ) {
            // Corners are pixel offsets 0 and 15 of the block's 16-pixel span and the centre is
            // offset 8, so one call costs three solid() lookups.
            boolean lowCorner = solid(blockX * 16, blockY * 16, blockZ * 16);
            boolean highCorner = solid(blockX * 16 + 15, blockY * 16 + 15, blockZ * 16 + 15);
            boolean center = solid(blockX * 16 + 8, blockY * 16 + 8, blockZ * 16 + 8);
            if (lowCorner && highCorner && center) {
                return FULL;
            }
            return lowCorner || highCorner || center ? PARTIAL : EMPTY;
        }
    }

    /**
     * A drip's pixels begin appearing at tick 6 and keep appearing over the following 40 ticks as
     * the drip lengthens.
     */
    static final int DRIP_START_TICKS = 6;
    static final int DRIP_GROWTH_TICKS = 40;

    /**
     * A pool may climb walls until their top is at most two pixels above the top of its seed
     * element.
     */
    private static final int POOL_CLIMB_PIXELS = 2;
    /**
     * Keys store each coordinate as an offset from the stain origin, clamped to ±500 pixels, so
     * elements farther out than that collapse onto the clamp boundary.
     */
    private static final int RANGE = 500;
    /**
     * Outermost ring, in pixels, that edgeElement searches for an exposed face.
     */
    private static final int EDGE_SEARCH = 12;
    // Impact nodes keep expanding up to this shape value, past the painted edge at 1.
    private static final double IMPACT_SEARCH_MARGIN = 1.3;
    // Blob radius, in pixels, above which an impact gets more and thinner spines and droplets.
    private static final double DROPLET_SPREAD_RADIUS = 12.0;
    // Caps on spines and droplets per impact.
    private static final int MAX_SPINES = 40;
    private static final int MAX_DROPLETS = 320;
    private static final class_2350[] DIRECTIONS = class_2350.values();
    /**
     * Ties in priority are broken by key, so two nodes of equal priority always pop in the same
     * order and a stain floods identically every time.
     */
    private static final Comparator<Node> ORDER = Comparator
        .comparingDouble((Node node) -> node.priority)
        .thenComparingLong(node -> node.key);
    /**
     * Wet pixels wait this many ticks after appearing before the flow leaves them.
     */
    private static final int FLOW_DELAY_TICKS = 8;
    // Base ticks per pixel for blood creeping across a floor.
    private static final double POOL_CREEP_TICKS = 4.0;
    // Base ticks per pixel for a stream running down a wall.
    private static final double RUN_TICKS = 1.5;
    // Flowing pixels per unit of stain volume.
    private static final double FLOW_SHARE = 1.2;
    // Ceiling on flowing pixels per stain, however large the splash.
    private static final int MAX_FLOW_PIXELS = 1200;

    // Share of an impact blob's area that counts toward the flow volume.
    private static final double IMPACT_FLOW_SHARE = 0.3;

    // Blobs below this radius add no flow volume, get no satellites, and are kept from stretching
    // far.
    private static final double MIN_FLOW_RADIUS = 2.5;

    /**
     * A surface element reached by a spread. raw is the element's own shape value, where 1 is the
     * painted edge. priority is the largest raw along the path that reached it. x, y and z are the
     * path offset in pixels from the centre element. penalty is the climbing cost summed along the
     * path.
     */
    private static final class Node {
        private final double priority;
        private final long key;
        private final double x;
        private final double y;
        private final double z;
        private final double penalty;
        private final double raw;

        private Node(double priority, long key, double x, double y, double z, double penalty, double raw) {
            this.raw = raw;
            this.priority = priority;
            this.key = key;
            this.x = x;
            this.y = y;
            this.z = z;
            this.penalty = penalty;
        }
    }

    private BloodSurfaceFlood() {
    }

    /**
     * Wraps the world in BloodMicroVoxels so that callers with a live world need not build the
     * voxel view themselves.
     */
    static List<Pixel> flood(class_1922 world, BloodStainSnapshot stain, boolean flowing) {
        return flood(new BloodMicroVoxels(world), stain, flowing);
    }

    /**
     * Blobs are flooded first because flow() needs the wet set and the volume that they
     * accumulate; with flowing false, no seepage is added.
     */
    static List<Pixel> flood(Voxels voxels, BloodStainSnapshot stain, boolean flowing) {
        Flood flood = new Flood(voxels, stain, flowing);
        for (BloodBlob blob : stain.blobs()) {
            flood.blob(blob);
        }
        if (flowing) {
            flood.flow();
        }
        // The linked map keeps first-insertion order, so the returned list is ordered by when each
        // pixel was first painted.
        return new ArrayList<>(flood.pixels.values());
    }

    /**
     * Holds the state that all blobs of one stain share: the merged pixel map, the wet set that
     * seeds the flow, and the flow volume.
     */
    private static final class Flood {
        private final Voxels voxels;
        private final BloodStainSnapshot stain;
        private final int originX;
        private final int originY;
        private final int originZ;
        /**
         * Keyed by key(); every write goes through put so overlapping blobs merge instead of
         * replacing each other.
         */
        private final Long2ObjectLinkedOpenHashMap<Pixel> pixels = new Long2ObjectLinkedOpenHashMap<>();
        private final boolean flowing;
        /**
         * Keys of non-rim spread pixels; only these seed the flow.
         */
        private final LongOpenHashSet wet = new LongOpenHashSet();
        /**
         * Sum of the areas of blobs at or above MIN_FLOW_RADIUS, with impacts counted at
         * IMPACT_FLOW_SHARE; flow() turns it into a pixel budget.
         */
        private double volume;

        private Flood(Voxels voxels, BloodStainSnapshot stain, boolean flowing) {
            this.voxels = voxels;
            this.stain = stain;
            this.flowing = flowing;
            // The origin is converted to pixel coordinates once, and every key is stored relative
            // to it.
            this.originX = class_3532.method_15357(stain.origin().field_1352 * 16.0);
            this.originY = class_3532.method_15357(stain.origin().field_1351 * 16.0);
            this.originZ = class_3532.method_15357(stain.origin().field_1350 * 16.0);
        }

        private void blob(BloodBlob blob) {
            class_2350 face = stain.face();
            double plane = BloodSurfaces.plane(face, stain.origin());
            class_243 center = BloodSurfaces.point(
                face,
                plane,
                BloodSurfaces.u(face, stain.origin()) + blob.offsetU(),
                BloodSurfaces.v(face, stain.origin()) + blob.offsetV()
            );
            // Long.MIN_VALUE marks that no element was found; key() never produces it because
            // every packed field is non-negative.
            long seed = seedElement(center, face);
            // Radius in pixels, never below 0.6; a blob radius of 0.25 blocks gives 4 pixels.
            double radius = Math.max(0.6, blob.radius() * 16.0);
            // Offset of the seed from the centre element; it stays at class_243.field_1353 unless
            // the edge search below moves it.
            class_243 start = class_243.field_1353;
            // With no exposed element near the centre but solid ground behind it, search outward in
            // rings for the nearest exposed edge and start the spread offset toward it.
            if (seed == Long.MIN_VALUE && !blob.print() && voxels.solid(
                class_3532.method_15357(center.field_1352 * 16.0 - face.method_10148() * 0.5),
                class_3532.method_15357(center.field_1351 * 16.0 - face.method_10164() * 0.5),
                class_3532.method_15357(center.field_1350 * 16.0 - face.method_10165() * 0.5)
            )) {
                seed = edgeElement(center, face, radius);
                if (seed != Long.MIN_VALUE) {
                    start = new class_243(
                        keyX(seed) - class_3532.method_15357(center.field_1352 * 16.0 - face.method_10148() * 0.5),
                        keyY(seed) - class_3532.method_15357(center.field_1351 * 16.0 - face.method_10164() * 0.5),
                        keyZ(seed) - class_3532.method_15357(center.field_1350 * 16.0 - face.method_10165() * 0.5)
                    );
                }
            }
            // Neither search found an exposed face, so the blob paints nothing and adds no volume.
            if (seed == Long.MIN_VALUE) {
                return;
            }

            // Prints are tried only after the seed search, so a print with no exposed face nearby
            // is dropped without an edge search.
            if (blob.print()) {
                print(blob, face, center, seed);
                return;
            }

            // Target pixel count: at radius 4 this is round(π·16) = 50. Only blobs of radius 2.5
            // or more add to the flow volume, and an impact adds 30%, so that blob would add 15.
            int area = Math.max(1, (int) Math.round(Math.PI * radius * radius));
            if (radius >= MIN_FLOW_RADIUS) {
                volume += blob.impact() ? area * IMPACT_FLOW_SHARE : area;
            }

            // Unit direction in the face plane at the blob's angle, built from the face's two
            // tangents; the spread is stretched along it.
            class_243 travel = BloodSurfaces.tangentU(face)
                .method_1021(Math.cos(blob.angle()))
                .method_1019(BloodSurfaces.tangentV(face).method_1021(Math.sin(blob.angle())));

            // Small blobs have their elongation capped at 1.6 so that they cannot smear into long
            // thin streaks.
            float elongation = radius < MIN_FLOW_RADIUS ? Math.min(blob.elongation(), 1.6F) : blob.elongation();
            // Spread.run must come before satellites() and drips(), because both read the region,
            // the member set and the leftover queue that run leaves behind.
            Spread spread = new Spread(blob, face, center, seed, start, area, radius, travel, elongation);
            spread.run();
            if (!blob.pool()
                && !blob.impact()
                && blob.satellites() > 0
                && radius >= MIN_FLOW_RADIUS) {
                spread.satellites();
            }
            // Drips are skipped when flowing, since flow() then runs the blood down walls itself.
            if (!blob.pool() && radius >= 5.0 && !flowing) {
                spread.drips();
            }
        }

        private void print(BloodBlob blob, class_2350 face, class_243 center, long seed) {
            // A print is a flat rectangle stamped along the blob's angle, without a flood.
            double length = blob.radius() * 32.0;
            // length is the blob diameter in pixels (radius·16·2), and elongation only narrows the
            // print, because it is never allowed below 1.
            double width = length / Math.max(1.0F, blob.elongation());
            double cos = Math.cos(blob.angle());
            double sin = Math.sin(blob.angle());
            class_243 uAxis = BloodSurfaces.tangentU(face);
            class_243 vAxis = BloodSurfaces.tangentV(face);
            double centerU = BloodSurfaces.u(face, center) * 16.0;
            double centerV = BloodSurfaces.v(face, center) * 16.0;
            int baseX = keyX(seed);
            int baseY = keyY(seed);
            int baseZ = keyZ(seed);
            float amount = class_3532.method_15363(blob.energy(), 0.0F, 1.0F);
            // reach is a square half-size larger than the rectangle's longest dimension allows, so
            // any rotation of the print fits inside the scanned grid.
            int reach = (int) Math.ceil(Math.max(length, width) * 0.71) + 1;
            for (int i = -reach; i <= reach; i++) {
                for (int j = -reach; j <= reach; j++) {
                    // The grid is laid out in the face plane from the seed element along the
                    // tangent axes, so each i, j maps to one pixel on the surface layer.
                    int x = baseX + (int) Math.round(uAxis.field_1352 * i + vAxis.field_1352 * j);
                    int y = baseY + (int) Math.round(uAxis.field_1351 * i + vAxis.field_1351 * j);
                    int z = baseZ + (int) Math.round(uAxis.field_1350 * i + vAxis.field_1350 * j);
                    class_243 middle = new class_243((x + 0.5) / 16.0, (y + 0.5) / 16.0, (z + 0.5) / 16.0);
                    double du = BloodSurfaces.u(face, middle) * 16.0 - centerU;
                    double dv = BloodSurfaces.v(face, middle) * 16.0 - centerV;
                    // along and across are normalised by length and width, so the print keeps
                    // pixels with both magnitudes at most 0.5.
                    double along = (du * cos + dv * sin) / length;
                    double across = (-du * sin + dv * cos) / width;
                    if (Math.abs(along) > 0.5 || Math.abs(across) > 0.5 || !valid(x, y, z, face)) {
                        continue;
                    }
                    // Fainter prints get a lighter tone and a lower alpha.
                    float dither = (BloodColors.hash(x * 31 ^ z * 7919 ^ blob.seed()) & 255) / 255.0F;
                    // With energy 1 the tone is about 0.72 and the alpha 0.95; with energy 0 they
                    // are about 0.84 and 0.55. The dither adds at most ±0.03 to the tone.
                    float tone = 0.72F + (1.0F - amount) * 0.12F + (dither - 0.5F) * 0.06F;
                    put(key(x, y, z, face), tone, 0.55F + amount * 0.4F, 0);
                }
            }
        }

        /**
         * Finds an exposed element near a point on the face. It starts from the pixel half a pixel
         * behind the point, against the face direction, and searches cubes of growing half-size 0
         * to 2. The first valid element in loop order wins, so the cube scan can favour low dx,
         * dy, dz over nearer elements of the same cube.
         */
        private long seedElement(class_243 point, class_2350 face) {
            int x = class_3532.method_15357(point.field_1352 * 16.0 - face.method_10148() * 0.5);
            int y = class_3532.method_15357(point.field_1351 * 16.0 - face.method_10164() * 0.5);
            int z = class_3532.method_15357(point.field_1350 * 16.0 - face.method_10165() * 0.5);
            for (int radius = 0; radius <= 2; radius++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dy = -radius; dy <= radius; dy++) {
                        for (int dz = -radius; dz <= radius; dz++) {
                            if (valid(x + dx, y + dy, z + dz, face)) {
                                return key(x + dx, y + dy, z + dz, face);
                            }
                        }
                    }
                }
            }
            // Nothing exposed within the 5×5×5 cube around the point.
            return Long.MIN_VALUE;
        }

        /**
         * Reports whether solid voxels lie between two points just in front of the surface. It
         * samples the segment in evenly spaced steps and tests each sample half a pixel along the
         * face direction; a droplet behind a wall is rejected this way.
         */
        private boolean blocked(class_243 from, class_243 to, class_2350 face) {
            // Roughly one sample per pixel of span, so a thin wall one pixel thick is not stepped
            // over.
            int steps = (int) Math.ceil(from.method_1022(to) * 16.0);
            for (int step = 1; step <= steps; step++) {
                class_243 point = from.method_35590(to, (double) step / steps);
                if (voxels.solid(
                    class_3532.method_15357(point.field_1352 * 16.0 + face.method_10148() * 0.5),
                    class_3532.method_15357(point.field_1351 * 16.0 + face.method_10164() * 0.5),
                    class_3532.method_15357(point.field_1350 * 16.0 + face.method_10165() * 0.5)
                )) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Searches square rings in the face plane for the nearest exposed element. The rings start
         * at 3 because seedElement already covered offsets up to 2, and the search stops at the
         * blob radius or at EDGE_SEARCH, whichever is smaller. With a radius below 3, nothing is
         * searched.
         */
        private long edgeElement(class_243 point, class_2350 face, double reach) {
            class_243 uAxis = BloodSurfaces.tangentU(face);
            class_243 vAxis = BloodSurfaces.tangentV(face);
            int x = class_3532.method_15357(point.field_1352 * 16.0 - face.method_10148() * 0.5);
            int y = class_3532.method_15357(point.field_1351 * 16.0 - face.method_10164() * 0.5);
            int z = class_3532.method_15357(point.field_1350 * 16.0 - face.method_10165() * 0.5);
            int limit = Math.min(EDGE_SEARCH, (int) Math.ceil(reach));
            for (int ring = 3; ring <= limit; ring++) {
                for (int i = -ring; i <= ring; i++) {
                    for (int j = -ring; j <= ring; j++) {
                        // Only the outer boundary of each square is tested; inner cells belong to
                        // rings that were already searched.
                        if (Math.max(Math.abs(i), Math.abs(j)) != ring) {
                            continue;
                        }
                        int elementX = x + (int) Math.round(uAxis.field_1352 * i + vAxis.field_1352 * j);
                        int elementY = y + (int) Math.round(uAxis.field_1351 * i + vAxis.field_1351 * j);
                        int elementZ = z + (int) Math.round(uAxis.field_1350 * i + vAxis.field_1350 * j);
                        if (valid(elementX, elementY, elementZ, face)) {
                            return key(elementX, elementY, elementZ, face);
                        }
                    }
                }
            }
            return Long.MIN_VALUE;
        }

        /**
         * An element can take paint only when its voxel is solid and the voxel in front of the
         * face is neither solid nor water.
         */
        private boolean valid(int x, int y, int z, class_2350 face) {
            int frontX = x + face.method_10148();
            int frontY = y + face.method_10164();
            int frontZ = z + face.method_10165();
            return voxels.solid(x, y, z) && !voxels.solid(frontX, frontY, frontZ) && !voxels.water(frontX, frontY, frontZ);
        }

        /**
         * Packs an element into a long: the clamped offsets plus 512 take 10 bits each at bits 23,
         * 13 and 3, and the face index takes the low 3 bits. An offset of -3 is stored as 509 and
         * decodes back to originX - 3.
         */
        private long key(int x, int y, int z, class_2350 face) {
            long rx = class_3532.method_15340(x - originX, -RANGE, RANGE) + RANGE + 12L;
            long ry = class_3532.method_15340(y - originY, -RANGE, RANGE) + RANGE + 12L;
            long rz = class_3532.method_15340(z - originZ, -RANGE, RANGE) + RANGE + 12L;
            return (rx << 23) | (ry << 13) | (rz << 3) | face.method_10146();
        }

        /**
         * Reverses key(): masks out 10 bits and subtracts the 512 bias, so offsets clamped at ±500
         * decode to the clamp boundary, not to the original position.
         */
        private int keyX(long key) {
            return (int) ((key >>> 23) & 1023L) - RANGE - 12 + originX;
        }

        private int keyY(long key) {
            return (int) ((key >>> 13) & 1023L) - RANGE - 12 + originY;
        }

        private int keyZ(long key) {
            return (int) ((key >>> 3) & 1023L) - RANGE - 12 + originZ;
        }

        private class_2350 keyFace(long key) {
            return class_2350.method_10143((int) (key & 7L));
        }

        /**
         * Merging keeps the lowest tone, the highest alpha and the earliest appear tick, so a
         * later, fainter blob never lightens or delays a pixel that is already painted.
         */
        private void put(long key, float tone, float alpha, int appearTick) {
            Pixel existing = pixels.get(key);
            if (existing != null) {
                tone = Math.min(existing.tone(), tone);
                alpha = Math.max(existing.alpha(), alpha);
                appearTick = Math.min(existing.appearTick(), appearTick);
            }
            pixels.put(key, new Pixel(keyX(key), keyY(key), keyZ(key), keyFace(key), tone, alpha, appearTick));
        }

        // After the spread, the wet pixels seep outward across floors and run down walls, limited
        // by a pixel budget drawn from the stain's volume.
        private void flow() {
            // A volume of 100 gives 120 pixels; very large splashes are capped at 1200.
            int budget = (int) Math.min(MAX_FLOW_PIXELS, volume * FLOW_SHARE);
            if (budget <= 0 || wet.isEmpty()) {
                return;
            }
            // Each pixel carries the tick it becomes wet at, so the flow creeps outward over time.
            PriorityQueue<Seep> queue = new PriorityQueue<>(
                Comparator.comparingDouble(Seep::time).thenComparingLong(Seep::key)
            );
            // Every wet pixel is a source, starting FLOW_DELAY_TICKS after it appears; the sources
            // are never marked running.
            for (long key : wet) {
                queue.add(new Seep(key, pixels.get(key).appearTick() + FLOW_DELAY_TICKS, false));
            }
            // The search is Dijkstra-like over time: a key is settled the first time it is polled,
            // and later, slower arrivals are dropped.
            LongOpenHashSet reached = new LongOpenHashSet();
            int spent = 0;
            while (!queue.isEmpty() && spent < budget) {
                Seep seep = queue.poll();
                // Duplicates are left in the queue instead of having their times lowered, so each
                // key is settled only by its earliest arrival.
                if (!reached.add(seep.key())) {
                    continue;
                }
                // As the budget is spent the front grows lighter and fainter, so trails fade out.
                float thinned = (float) spent / budget;
                // Pixels already painted cost no budget but still pass the flow on, so the flow
                // can cross the stain itself for free.
                if (!pixels.containsKey(seep.key())) {
                    // Running pixels take a fixed 0.8 tone. Creeping pixels go from tone 0.84 and
                    // alpha 0.9 at the start to 0.9 and 0.7 when the budget is spent.
                    put(seep.key(), seep.running() ? 0.8F : 0.84F + 0.06F * thinned, 0.9F - 0.2F * thinned, (int) seep.time());
                    spent++;
                }

                long key = seep.key();
                class_2350 face = keyFace(key);
                for (class_2350 tangent : DIRECTIONS) {
                    // Only the four tangents of the face are tried; moving along the face's own
                    // axis would leave the surface.
                    if (tangent.method_10166() == face.method_10166()) {
                        continue;
                    }
                    Step step = step(key, tangent);
                    if (step == null) {
                        continue;
                    }
                    long next = key(step.x, step.y, step.z, step.face);
                    if (reached.contains(next)) {
                        continue;
                    }
                    // The step time depends on where the flow is and where it would go; a
                    // non-positive result means the flow does not take that step.
                    double ticks = flowTicks(seep, face, tangent, step, next, thinned);
                    if (ticks > 0.0) {
                        // The flow counts as running once it lands on a wall face, that is, any
                        // face not on the field_11052 axis, which lets it keep descending.
                        queue.add(new Seep(
                            next,
                            seep.time() + ticks,
                            step.face.method_10166() != class_2350.class_2351.field_11052
                        ));
                    }
                }
            }
        }

        // How many ticks one flow step takes, or a negative value when the flow does not take it.
        private double flowTicks(
            Seep seep,
            class_2350 face,
            class_2350 tangent,
            Step step,
            long next,
            float thinned
        ) {
            // Per-pixel noise varies the creep speed, and the flow slows as its budget is spent.
            double noise = BloodColors.valueNoise(
                keyX(next),
                keyY(next),
                keyZ(next),
                (int) stain.id() ^ 0x51F7
            );
            // Floor to floor takes between 1.2 and 13.2 ticks depending on the noise, and up to
            // four times that as the budget runs out. With noise 0.5 and nothing spent, a step
            // takes 4·(0.3 + 0.75) = 4.2 ticks.
            if (face == class_2350.field_11036) {
                if (step.face == class_2350.field_11036) {
                    return POOL_CREEP_TICKS * (0.3 + 3.0 * noise * noise) * (1.0 + 3.0 * thinned * thinned);
                }
                // Over a convex edge only the picked columns run down.
                return step.convex && runsDown(next) ? 2.0 : -1.0;
            }
            // Steps across a wall, steps up a wall and steps from a floor onto a rising wall all
            // fall through to -1, so the flow neither climbs nor spreads sideways on walls.
            if (face.method_10166() != class_2350.class_2351.field_11052
                && tangent == class_2350.field_11033
                && !step.convex) {
                // Down a wall only running streams and picked columns keep moving.
                return seep.running() || runsDown(next) ? RUN_TICKS * (0.8 + 0.4 * noise) : -1.0;
            }
            // Ceilings and any other case stop the flow.
            return -1.0;
        }

        // Deterministic per column: about a third of the columns run down.
        private boolean runsDown(long key) {
            class_2350 face = keyFace(key);
            // The column index ignores y, so every pixel of one vertical column gives the same
            // answer and a stream that starts down keeps going.
            int column = face.method_10166() == class_2350.class_2351.field_11048 ? keyZ(key) : keyX(key);
            int pick = BloodColors.hash(column * 92821 ^ (int) stain.id() * 31 ^ face.method_10146());
            // floorMod keeps the test working for negative hashes; a pick of 0 mod 3 selects the
            // column.
            return Math.floorMod(pick, 3) == 0;
        }

        private record Seep(long key, double time, boolean running) {
        }

        // Moves one element along the surface toward `tangent`: onto the face of a block rising
        // ahead, onto the next element of the same plane, or around a convex edge. Returns null
        // when water covers the result.
        private Step step(long key, class_2350 tangent) {
            // Moves one element along the surface toward tangent. It first checks the voxel ahead
            // and out along the face, then the voxel directly ahead, and otherwise turns around
            // the convex edge. move records the one-pixel offset used for path coordinates.
            int x = keyX(key);
            int y = keyY(key);
            int z = keyZ(key);
            class_2350 face = keyFace(key);
            int ax = x + tangent.method_10148();
            int ay = y + tangent.method_10164();
            int az = z + tangent.method_10165();
            int bx = ax + face.method_10148();
            int by = ay + face.method_10164();
            int bz = az + face.method_10165();
            Step result;
            // A solid voxel ahead and in front means a block rises ahead. The flow steps onto that
            // voxel's face that looks back toward the current element, and the path advances along
            // the old face direction.
            if (voxels.solid(bx, by, bz)) {
                result = new Step(bx, by, bz, tangent.method_10153(), face, false);
            } else if (voxels.solid(ax, ay, az)) {
                result = new Step(ax, ay, az, face, tangent, false);
            } else {
                // Nothing lies ahead, so the flow wraps onto the tangent face of the same voxel,
                // and the path advances against the old face direction.
                result = new Step(x, y, z, tangent, face.method_10153(), true);
            }
            int frontX = result.x + result.face.method_10148();
            int frontY = result.y + result.face.method_10164();
            int frontZ = result.z + result.face.method_10165();
            // Water in front of the resulting face blocks the step for every caller, whether
            // spread, flow or drip.
            return voxels.water(frontX, frontY, frontZ) ? null : result;
        }

        private record Step(int x, int y, int z, class_2350 face, class_2350 move, boolean convex) {
        }

        /**
         * Grows one blob over the surface from its seed. Elements are kept in a min-queue on
         * priority, so the region fills in order of its shape value. Impacts use a separate search
         * with spines and droplets. Spread state survives run() so that satellites() and drips()
         * can reuse it.
         */
        private final class Spread {
            private final BloodBlob blob;
            private final class_2350 face;
            private final class_243 center;
            private final class_243 normal;
            private final class_243 binormal;
            private final long seed;
            private final class_243 start;
            private final int area;
            private final double radius;
            private final class_243 travel;
            private final float elongation;
            /**
             * Top of the seed element in pixels; pools may climb POOL_CLIMB_PIXELS above it.
             */
            private final int seedTop;
            /**
             * Random phases for the outline lobes: indices 0 to 2 are used by the lobes and the
             * core, and index 3 by the satellite spikes.
             */
            private final double[] phases = new double[5];
            /**
             * Holds the frontier; after run() it still holds the nodes beyond the region, which
             * satellites() keeps polling.
             */
            private final PriorityQueue<Node> queue = new PriorityQueue<>(ORDER);
            /**
             * Keys already popped; an element is expanded at most once.
             */
            private final LongOpenHashSet visited = new LongOpenHashSet();
            /**
             * Keys of the painted region, used to find rim pixels and drip starts.
             */
            private final LongOpenHashSet member = new LongOpenHashSet();
            private final List<Node> region = new ArrayList<>();
            /**
             * Priority of the last node added in run(); it normalises tone fractions and scales
             * the satellite band.
             */
            private double reached;

            // Impact shape, in units of the radius along `travel` and `binormal`: spines radiating
            // from the core and droplets scattered around it.
            private double[] spineCos = new double[0];
            private double[] spineSin = new double[0];
            private double[] spineLength = new double[0];
            private double[] spineWidth = new double[0];
            private double[] spineBend = new double[0];
            private double[] spinePhase = new double[0];
            private double[][] droplets = new double[0][];
            /**
             * Forward offset of the impact core in radius units, up to 0.45 for a fully streaked
             * impact.
             */
            private double coreShift;
            /**
             * Outer reach of the impact shape in radius units, never below 1.5; it bounds both the
             * search and its pop budget.
             */
            private double impactExtent;

            private Spread(
                BloodBlob blob,
                class_2350 face,
                class_243 center,
                long seed,
                class_243 start,
                int area,
                double radius,
                class_243 travel,
                float elongation
            ) {
                this.blob = blob;
                this.face = face;
                this.center = center;
                // The normal points along the face, and binormal, derived from normal and travel
                // via method_1036, is the across axis in every measure.
                this.normal = class_243.method_24954(face.method_10163());
                this.binormal = this.normal.method_1036(travel);
                this.seed = seed;
                this.start = start;
                this.area = area;
                this.radius = radius;
                this.travel = travel;
                this.elongation = elongation;
                this.seedTop = keyY(seed) + 1;
                // The blob's seed drives every phase and spine, so its shape is stable.
                Random shape = new Random(blob.seed() * 0x5DEECE66DL + 11L);
                for (int i = 0; i < phases.length; i++) {
                    phases[i] = shape.nextDouble() * Math.PI * 2.0;
                }
                if (blob.impact()) {
                    createSpines(shape);
                }
            }

            private void createSpines(Random shape) {
                // Larger blobs get more spines and droplets, with thinner spines.
                double wide = Math.max(1.0, radius / DROPLET_SPREAD_RADIUS);
                int nSpines = (int) Math.min(MAX_SPINES, Math.max(1, blob.satellites()) * wide);
                // streak goes from 0 at elongation 1 to 1 at elongation 3 and above.
                double streak = class_3532.method_15350((elongation - 1.0) / 2.0, 0.0, 1.0);
                // Energy lengthens the spines and throws droplets farther, capped at 3.
                double flow = Math.min(3.0, blob.energy());
                coreShift = 0.45 * streak;
                spineCos = new double[nSpines];
                spineSin = new double[nSpines];
                spineLength = new double[nSpines];
                spineWidth = new double[nSpines];
                spineBend = new double[nSpines];
                spinePhase = new double[nSpines];
                for (int i = 0; i < nSpines; i++) {
                    // lift is the spine direction's component along travel, so positive lift means
                    // a forward spine.
                    double spread = direction(shape, streak, i, nSpines);
                    double lift = Math.cos(spread);
                    // Length grows quadratically with a random factor, so long spines are rare.
                    double t = shape.nextDouble();
                    // A streaked impact lengthens the forward spines and shortens the backward ones.
                    double arm = 1.05 + flow * (0.15 + 0.85 * t * t);
                    if (lift > 0.0) {
                        arm += flow * 2.0 * streak * lift * (0.5 + 0.5 * shape.nextDouble());
                    } else {
                        // A backward spine keeps only its length beyond 1.05, scaled down to as
                        // little as 15% at full streak.
                        arm = 1.05 + (arm - 1.05) * (1.0 - 0.85 * streak);
                    }
                    spineCos[i] = lift;
                    spineSin[i] = Math.sin(spread);
                    // Spines never reach past 6 radii.
                    spineLength[i] = Math.min(6.0, arm);
                    // Width is in radius units and is divided by the square root of wide, so
                    // larger impacts get thinner spines.
                    spineWidth[i] = (0.13 + 0.17 * shape.nextDouble()) / Math.sqrt(wide);
                    spineBend[i] = (shape.nextDouble() - 0.5) * 0.35;
                    spinePhase[i] = shape.nextDouble() * Math.PI * 2.0;
                }
                // With flow 2 and wide 2 this gives (6 + 20)·4 = 104 droplets; the count is capped
                // at 320.
                int nDrops = (int) Math.min(MAX_DROPLETS, (6.0 + flow * 10.0) * wide * wide);
                droplets = new double[nDrops][];
                for (int i = 0; i < nDrops; i++) {
                    // Droplets land farther out in front of a streaked impact.
                    double theta = direction(shape, streak, i, nDrops);
                    double lift = Math.cos(theta);
                    // Forward droplets can land up to 2.8 times farther out at full streak, and
                    // backward ones are pulled in to as little as 20% of their spread.
                    double outer = 1.5 + flow * 1.3 * (lift > 0.0 ? 1.0 + 1.8 * streak * lift : 1.0 - 0.8 * streak);
                    // Droplets land between 1.25 radii and the outer limit, so none overlaps the
                    // core edge at 1.
                    double d = 1.25 + (outer - 1.25) * shape.nextDouble();
                    // Droplets shrink the farther out they land.
                    double size = (0.05 + 0.10 * shape.nextDouble())
                        * (1.4 - 0.5 * (d - 1.25) / Math.max(0.1, outer - 1.25))
                        / wide;
                    // Each droplet stores four values: position along travel, position across it,
                    // size, and streak length as a multiple of size (between 1.4 and 2.8).
                    droplets[i] = new double[] {
                        lift * d,
                        Math.sin(theta) * d,
                        size,
                        1.4 + shape.nextDouble() * 1.4
                    };
                }
                // The extent covers every spine tip and droplet tail plus 0.3, so the search in
                // expand never cuts off part of the shape.
                impactExtent = 1.5;
                for (double arm : spineLength) {
                    impactExtent = Math.max(impactExtent, arm + 0.3);
                }
                for (double[] drop : droplets) {
                    impactExtent = Math.max(
                        impactExtent,
                        Math.hypot(drop[0], drop[1]) + drop[2] * drop[3] + 0.3
                    );
                }
            }

            private double direction(Random shape, double streak, int slot, int total) {
                if (streak < 0.15) {
                    // A weak streak spreads items evenly around the circle, each jittered by up to
                    // 0.8 of its slot.
                    return (slot + shape.nextDouble() * 0.8) * Math.PI * 2.0 / total;
                }
                // A streaked impact throws mostly forward, within a cone that narrows as the streak
                // grows.
                double u = shape.nextDouble() * 2.0 - 1.0;
                // Raising |u| to the power 1.6 packs angles toward 0, which is forward along
                // travel; at full streak the cone's half-angle is 0.2π.
                return Math.signum(u) * Math.pow(Math.abs(u), 1.6) * Math.PI * (1.0 - 0.8 * streak);
            }

            /**
             * Builds the starting node at the seed. A seed at the centre element gets priority 0;
             * an edge-searched seed is measured at its offset, so a seed far from the centre
             * starts with a high priority.
             */
            private Node first() {
                if (start.method_1027() == 0.0) {
                    return new Node(0.0, seed, 0.0, 0.0, 0.0, 0.0, 0.0);
                }
                double raw = measure(seed, start.field_1352, start.field_1351, start.field_1350, 0.0);
                return new Node(raw, seed, start.field_1352, start.field_1351, start.field_1350, 0.0, raw);
            }

            private void runImpact() {
                queue.add(first());
                // Each droplet that lands in sight of the start seeds a node of its own.
                for (double[] drop : droplets) {
                    class_243 offset = travel.method_1021(drop[0] * radius)
                        .method_1019(binormal.method_1021(drop[1] * radius));
                    // Droplet offsets are in pixels and are scaled by 1/16 to block units before
                    // being added to the centre.
                    class_243 landing = center.method_1019(offset.method_1021(0.0625));
                    // Line of sight is checked from the actual start point, so droplets are not
                    // painted behind obstacles.
                    if (blocked(
                        center.method_1019(start.method_1021(0.0625)),
                        landing,
                        face
                    )) {
                        continue;
                    }
                    long key = seedElement(landing, face);
                    if (key == Long.MIN_VALUE) {
                        continue;
                    }
                    // The droplet node's position is its key's offset from the seed plus start,
                    // which keeps it in the same frame as nodes grown from the seed.
                    double x = keyX(key) - keyX(seed) + start.field_1352;
                    double y = keyY(key) - keyY(seed) + start.field_1351;
                    double z = keyZ(key) - keyZ(seed) + start.field_1350;
                    // Droplet seeds get priority 0 so they pop before the core spreads; this lets
                    // a droplet separated by bare surface still be painted.
                    queue.add(new Node(0.0, key, x, y, z, 0.0, measureImpact(key, x, y, z, 0.0)));
                }
                // For radius 10 and extent 3 the search reaches 30 pixels, and the budget is
                // π·900·1.3 + 4000, about 7676 pops.
                double extent = radius * impactExtent;
                // The pop budget scales with the search area.
                int budget = (int) Math.min(
                    250000.0,
                    Math.PI * extent * extent * 1.3 + 4000.0
                );
                while (!queue.isEmpty() && budget-- > 0) {
                    Node node = queue.poll();
                    if (!visited.add(node.key)) {
                        continue;
                    }
                    // Unlike run(), impacts paint only nodes whose own value is inside the shape,
                    // while expansion continues past the edge so that the search can cross gaps to
                    // the spines.
                    if (node.raw <= 1.0) {
                        region.add(node);
                        member.add(node.key);
                    }
                    if (node.raw <= IMPACT_SEARCH_MARGIN) {
                        expand(node);
                    }
                }
                for (Node node : region) {
                    boolean rim = isRim(node.key);
                    put(node.key, tone(node.key, node.raw, rim), rim ? 0.72F : 0.92F, 0);
                    // Only the interior near the core feeds the flow, so spines and droplets never
                    // start seepage.
                    if (!rim && Math.hypot(
                        planarAlong(node.x, node.y, node.z),
                        planarAcross(node.x, node.y, node.z)
                    ) <= radius * elongation) {
                        wet.add(node.key);
                    }
                }
            }

            // Impact shape field: at most 1 inside the core, a spine or a droplet.
            private double measureImpact(long key, double x, double y, double z, double penalty) {
                // along and across are in radius units, so spine and droplet data can be compared
                // against them directly.
                double along = planarAlong(x, y, z) / radius;
                double across = planarAcross(x, y, z) / radius;
                // The core is shifted forward by coreShift and stretched by elongation; its back
                // half is squeezed by a further 1.3 when the blob is elongated.
                double alongOut = (along - coreShift) / elongation;
                if (elongation > 1.2F && alongOut < 0.0) {
                    alongOut *= 1.3;
                }
                double theta = Math.atan2(across, along);
                double coreOut = 1.0 + 0.14 * (0.5 * Math.sin(3.0 * theta + phases[0])
                    + 0.3 * Math.sin(5.0 * theta + phases[1])
                    + 0.2 * Math.sin(7.0 * theta + phases[2]))
                    + 0.12 * (BloodColors.valueNoise(keyX(key), keyY(key), keyZ(key), blob.seed() ^ 0x2F6B) - 0.5) * 2.0;
                // The core value is the ellipse distance divided by a lobed, noisy outline, with a
                // lower bound of 0.35 on the divisor.
                double value = Math.sqrt(alongOut * alongOut + across * across) / Math.max(0.35, coreOut);
                // The floor keeps every spine and droplet at least about half a pixel wide.
                double floor = 0.55 / radius;
                for (int s = 0; s < spineLength.length; s++) {
                    // longitude is the distance along the spine direction; points behind the core
                    // or more than 1.3 spine lengths out are skipped.
                    double longitude = along * spineCos[s] + across * spineSin[s];
                    if (longitude <= 0.0 || longitude > spineLength[s] * 1.3) {
                        continue;
                    }
                    double t = Math.min(1.0, longitude / spineLength[s]);
                    // lateral is measured from a centre line curved by spineBend, with the bend
                    // growing with the square of t.
                    double lateral = Math.abs(-along * spineSin[s] + across * spineCos[s] - spineBend[s] * t * t);
                    double swell = 1.0 + 0.25 * Math.sin(longitude * 6.0 + spinePhase[s]);
                    // The width tapers to 15% at the tip, swells by ±25% along the spine, and
                    // never drops below the floor.
                    double halfWidth = spineWidth[s] * (1.0 - 0.85 * t) * swell + floor;
                    // Inside a spine the larger of the two ratios is at most 1, so the value there
                    // is at most 1.
                    value = Math.min(value, Math.max(longitude / spineLength[s], lateral / halfWidth));
                }
                // Droplets stretch into streaks pointing away from the centre.
                for (double[] drop : droplets) {
                    double dx = along - drop[0];
                    double dy = across - drop[1];
                    // Points outside this bound, 1.3 times the droplet's largest reach, skip the
                    // full test.
                    double bound = (Math.max(drop[2], floor) * drop[3] + 0.3 / radius) * 1.3;
                    if (dx * dx + dy * dy > bound * bound) {
                        continue;
                    }
                    // dl is the droplet's distance from the centre, used to point its streak
                    // outward; droplets always land at least 1.25 radii out, so dl is not zero.
                    double dl = Math.sqrt(drop[0] * drop[0] + drop[1] * drop[1]);
                    double ux = drop[0] / dl;
                    double vy = drop[1] / dl;
                    double longitude = dx * ux + dy * vy;
                    double lateral = -dx * vy + dy * ux;
                    double d = Math.max(drop[2], floor);
                    // Ahead of the droplet the ellipse stretches by drop[3] and narrows as it
                    // goes; behind it the droplet stays round with size d.
                    double length = longitude > 0.0 ? d * drop[3] : d;
                    double width = longitude > 0.0 ? d * (1.0 - 0.7 * Math.min(1.0, longitude / length)) + 0.3 / radius : d;
                    value = Math.min(
                        value,
                        Math.sqrt(class_3532.method_33723(longitude / length) + class_3532.method_33723(lateral / width))
                    );
                }
                // A per-key hash adds ±3% jitter to roughen the edge.
                double jitter = 1.0 + 0.06 * ((BloodColors.hash((int) key ^ (int) (key >>> 32) ^ blob.seed()) & 255) / 255.0 - 0.5);
                // Penalty is divided by the radius, so a climb costs relatively less on large
                // blobs.
                return value * jitter + penalty / radius;
            }

            /**
             * Unfolds a path offset onto the blob plane. Any component along the normal, which
             * comes from wrapping around edges, is added to the in-plane distance by scaling along
             * proportionally. With along 3, across 4 and normal 5, the in-plane distance 5 doubles
             * and along becomes 6.
             */
            private double planarAlong(double x, double y, double z) {
                double along = x * travel.field_1352 + y * travel.field_1351 + z * travel.field_1350;
                double across = x * binormal.field_1352 + y * binormal.field_1351 + z * binormal.field_1350;
                double out = Math.abs(x * normal.field_1352 + y * normal.field_1351 + z * normal.field_1350);
                if (out <= 0.0) {
                    return along;
                }
                double planar = Math.sqrt(along * along + across * across);
                // An offset entirely along the normal counts as pure forward distance.
                return planar < 1.0e-6 ? out : along * (planar + out) / planar;
            }

            /**
             * The companion of planarAlong; a purely normal offset has no across part.
             */
            private double planarAcross(double x, double y, double z) {
                double along = x * travel.field_1352 + y * travel.field_1351 + z * travel.field_1350;
                double across = x * binormal.field_1352 + y * binormal.field_1351 + z * binormal.field_1350;
                double out = Math.abs(x * normal.field_1352 + y * normal.field_1351 + z * normal.field_1350);
                if (out <= 0.0) {
                    return across;
                }
                double planar = Math.sqrt(along * along + across * across);
                return planar < 1.0e-6 ? 0.0 : across * (planar + out) / planar;
            }

            private void run() {
                if (blob.impact()) {
                    runImpact();
                    return;
                }

                queue.add(first());
                // The pop budget caps the time spent on a blob that cannot fill its area.
                int budget = area * 8 + 2000;
                // The loop stops as soon as the region holds area pixels, so the shape value
                // reached sets the visible edge.
                while (!queue.isEmpty() && region.size() < area && budget-- > 0) {
                    Node node = queue.poll();
                    if (!visited.add(node.key)) {
                        continue;
                    }
                    region.add(node);
                    member.add(node.key);
                    // Priority never decreases along a path, so reached is the largest priority in
                    // the region, and dividing by it puts every fraction in the range 0 to 1.
                    reached = node.priority;
                    expand(node);
                }

                double maximum = Math.max(0.001, reached);
                for (Node node : region) {
                    boolean rim = isRim(node.key);
                    // Nodes in the inner half of the priority range get the darker tone; rim nodes
                    // are painted fainter and left out of the wet set.
                    put(node.key, tone(node.key, node.priority / maximum, rim), rim ? 0.7F : 0.92F, 0);
                    if (!rim) {
                        wet.add(node.key);
                    }
                }
            }

            private void expand(Node node) {
                class_2350 face = keyFace(node.key);
                for (class_2350 tangent : DIRECTIONS) {
                    if (tangent.method_10166() == face.method_10166()) {
                        continue;
                    }
                    Step step = step(node.key, tangent);
                    // A convex step toward field_11036 is skipped, so a spread never wraps over an
                    // edge above it.
                    if (step == null || step.convex && tangent == class_2350.field_11036) {
                        continue;
                    }
                    // A negative penalty marks a step that the blob may not take at all.
                    double stepPenalty = penalty(step);
                    if (stepPenalty < 0.0) {
                        continue;
                    }
                    double penalty = node.penalty + stepPenalty;
                    long next = key(step.x, step.y, step.z, step.face);
                    // Already-popped elements are skipped, but an unpopped key can be queued
                    // several times; the visited check at poll time drops the extra copies.
                    if (visited.contains(next)) {
                        continue;
                    }
                    // The path offset advances by the step's move, not by the change in voxel, so
                    // positions follow distance along the surface.
                    double x = node.x + step.move.method_10148();
                    double y = node.y + step.move.method_10164();
                    double z = node.z + step.move.method_10165();
                    if (blob.impact()) {
                        // Impacts stop searching past their outer extent.
                        double along = planarAlong(x, y, z);
                        double across = planarAcross(x, y, z);
                        double limit = radius * impactExtent;
                        if (along * along + across * across > limit * limit) {
                            continue;
                        }
                    }
                    double raw = measure(next, x, y, z, penalty);
                    // Priority is the path maximum, which gives minimax ordering: the region grows
                    // across low ground before crossing a high ridge of the measure.
                    queue.add(new Node(Math.max(node.priority, raw), next, x, y, z, penalty, raw));
                }
            }

            private double penalty(Step step) {
                int moveY = step.move.method_10164();
                if (!blob.pool()) {
                    // Splashes pay 0.4 per upward pixel, so they reach less far up walls than
                    // along them.
                    return moveY > 0 ? 0.4 : 0.0;
                }
                if (step.face == class_2350.field_11033) {
                    // Pools never spread onto downward faces.
                    return -1.0;
                }
                if (moveY > 0) {
                    // For an upward step onto a floor face, the element's top is one pixel above
                    // its y; on a wall face the element's y itself is used.
                    int top = step.face == class_2350.field_11036 ? step.y + 1 : step.y;
                    // With the seed at y 64, seedTop is 65, so wall pixels up to y 67 are allowed
                    // and higher ones are refused.
                    if (top > seedTop + POOL_CLIMB_PIXELS) {
                        return -1.0;
                    }
                    return 2.5;
                }
                // Pools pay 0.9 to move sideways across walls, and nothing to move along floors or
                // downward.
                return moveY == 0 && step.face.method_10166() != class_2350.class_2351.field_11052 ? 0.9 : 0.0;
            }

            // Lower is closer to the centre, scaled by the radius and a noisy, angle-dependent
            // outline.
            private double measure(long key, double x, double y, double z, double penalty) {
                if (blob.impact()) {
                    return measureImpact(key, x, y, z, penalty);
                }
                double distance;
                double angle;
                if (blob.pool()) {
                    // Pools measure horizontal distance and count downward offset at half weight;
                    // height above the seed adds no distance.
                    double horizontal = Math.sqrt(x * x + z * z);
                    double down = Math.max(0.0, -y);
                    distance = Math.sqrt(horizontal * horizontal + 0.25 * down * down);
                    angle = Math.atan2(z, x);
                } else {
                    double along = x * travel.field_1352 + y * travel.field_1351 + z * travel.field_1350;
                    double across = x * binormal.field_1352 + y * binormal.field_1351 + z * binormal.field_1350;
                    double out = Math.abs(x * normal.field_1352 + y * normal.field_1351 + z * normal.field_1350);
                    double planar = Math.sqrt(along * along + across * across);
                    // This applies the same unfolding as planarAlong and planarAcross, so offsets
                    // that wrap around edges count toward the distance.
                    if (out > 0.0) {
                        double scale = planar < 1.0e-6 ? 0.0 : (planar + out) / planar;
                        along = planar < 1.0e-6 ? out : along * scale;
                        across *= scale;
                    }
                    // Dividing along by elongation lets the blob reach farther along travel, and
                    // the extra 1.35 on the back side pulls the tail in.
                    double stretched = along / elongation;
                    if (elongation > 1.2F && along < 0.0) {
                        stretched *= 1.35;
                    }
                    distance = Math.sqrt(stretched * stretched + across * across);
                    angle = Math.atan2(across, along);
                }

                // The outline swings roughly ±14% to ±22% with the lobes, plus ±12% from noise,
                // and is bounded below by 0.35 in the return.
                double outline = 1.0 + lobes(angle)
                    + 0.12 * (BloodColors.valueNoise(keyX(key), keyY(key), keyZ(key), blob.seed() ^ 0x2F6B) - 0.5) * 2.0;
                double jitter = 1.0 + 0.07 * ((BloodColors.hash((int) key ^ (int) (key >>> 32) ^ blob.seed()) & 255) / 255.0 - 0.5);
                // A value of 1 is the nominal edge; the jitter adds ±3.5% per key.
                return (distance + penalty) / (radius * Math.max(0.35, outline)) * jitter;
            }

            /**
             * Pools use smoother two-, three- and five-fold lobes, while splashes use three-,
             * five- and seven-fold lobes.
             */
            private double lobes(double angle) {
                if (blob.pool()) {
                    return 0.22 * (0.45 * Math.sin(2.0 * angle + phases[0])
                        + 0.35 * Math.sin(3.0 * angle + phases[1])
                        + 0.2 * Math.sin(5.0 * angle + phases[2]));
                }
                double edge = 0.14 * (0.5 * Math.sin(3.0 * angle + phases[0])
                    + 0.3 * Math.sin(5.0 * angle + phases[1])
                    + 0.2 * Math.sin(7.0 * angle + phases[2]));
                if (blob.satellites() <= 0) {
                    return edge;
                }
                // Satellites add spikes to the outline, aimed forward on elongated blobs.
                double front = elongation < 1.3F ? 1.0 : Math.pow(Math.max(0.0, Math.cos(angle)), 2.0);
                double spike = Math.pow(Math.max(0.0, Math.sin(7.0 * angle + phases[3])), 3.0);
                return edge + 0.22 * Math.min(1.0, blob.satellites() / 6.0) * front * spike;
            }

            /**
             * A region pixel is on the rim when any tangent step is blocked by water or leads
             * outside the member set.
             */
            private boolean isRim(long key) {
                class_2350 face = keyFace(key);
                for (class_2350 tangent : DIRECTIONS) {
                    if (tangent.method_10166() == face.method_10166()) {
                        continue;
                    }
                    Step step = step(key, tangent);
                    if (step == null || !member.contains(key(step.x, step.y, step.z, step.face))) {
                        return true;
                    }
                }
                return false;
            }

            /**
             * Gives a tone near 0.86 with noise of ±0.1. The inner half of the range is 0.05
             * darker and rim pixels 0.05 lighter, and the result is clamped to the range 0 to 1.
             */
            private float tone(long key, double fraction, boolean rim) {
                int x = keyX(key);
                int y = keyY(key);
                int z = keyZ(key);
                double depth = BloodColors.valueNoise(x, y, z, blob.seed() ^ 0x55AA);
                float tone = (float) (0.86 + (depth - 0.5) * 0.2);
                // fraction is the normalised priority, or the raw value for impacts, so values
                // below 0.5 are the inner part.
                if (fraction < 0.5) {
                    tone -= 0.05F;
                }
                if (rim) {
                    tone += 0.05F;
                }
                float dither = (BloodColors.hash(x * 31 ^ y * 7919 ^ z * 104729 ^ blob.seed()) & 255) / 255.0F;
                return class_3532.method_15363(tone + (dither - 0.5F) * 0.06F, 0.0F, 1.0F);
            }

            // Satellites are picked among nodes just beyond the spread, aligned with the travel
            // direction on elongated blobs, and kept apart from each other.
            private void satellites() {
                List<Node> candidates = new ArrayList<>();
                // Satellites are drawn from nodes between 1.2 and 2.3 times the reached priority.
                // This depends on run() having left the queue in priority order.
                double outer = reached * 2.3;
                int budget = area * 6;
                while (!queue.isEmpty() && budget-- > 0) {
                    Node node = queue.poll();
                    // The queue pops in priority order, so the first node past outer ends the
                    // band.
                    if (node.priority > outer) {
                        break;
                    }
                    if (!visited.add(node.key)) {
                        continue;
                    }
                    expand(node);
                    // Candidate nodes are still expanded, which lets the band reach beyond the
                    // first ring of leftover nodes.
                    if (node.priority >= reached * 1.2 && aligned(node)) {
                        candidates.add(node);
                    }
                }

                // Sorting by a hash of key and seed shuffles the candidates in a repeatable way.
                candidates.sort(Comparator.comparingInt(node -> BloodColors.hash((int) (node.key ^ (node.key >>> 32)) ^ blob.seed())));
                List<Node> chosen = new ArrayList<>();
                for (Node candidate : candidates) {
                    if (chosen.size() >= blob.satellites()) {
                        break;
                    }
                    boolean apart = true;
                    for (Node other : chosen) {
                        // Satellites must be at least 4 pixels apart in Manhattan distance.
                        if (Math.abs(keyX(other.key) - keyX(candidate.key))
                            + Math.abs(keyY(other.key) - keyY(candidate.key))
                            + Math.abs(keyZ(other.key) - keyZ(candidate.key)) < 4) {
                            apart = false;
                            break;
                        }
                    }
                    if (!apart) {
                        continue;
                    }
                    chosen.add(candidate);
                    // Satellites appear at tick 2, just after the main splash, which appears at
                    // tick 0.
                    put(candidate.key, 0.86F, 0.88F, 2);

                    // A hash with its two low bits clear gives the extra pixel, about one
                    // candidate in four.
                    if ((BloodColors.hash((int) candidate.key ^ blob.seed()) & 3) != 0) {
                        continue;
                    }
                    // One in four gets an extra pixel toward the outside.
                    class_2350 toward = towardOutside(candidate);
                    Step step = toward == null ? null : step(candidate.key, toward);
                    if (step != null && !step.convex && step.face == keyFace(candidate.key)) {
                        put(key(step.x, step.y, step.z, step.face), 0.9F, 0.8F, 2);
                    }
                }
            }

            private class_2350 towardOutside(Node node) {
                // Picks the tangent pointing farthest away from the centre.
                class_2350 face = keyFace(node.key);
                class_2350 best = null;
                // Starting bestDot at 0 means a tangent must point strictly away from the centre;
                // a node at the centre gets null.
                double bestDot = 0.0;
                for (class_2350 tangent : DIRECTIONS) {
                    if (tangent.method_10166() == face.method_10166()) {
                        continue;
                    }
                    double dot = tangent.method_10148() * node.x + tangent.method_10164() * node.y + tangent.method_10165() * node.z;
                    if (dot > bestDot) {
                        bestDot = dot;
                        best = tangent;
                    }
                }
                return best;
            }

            /**
             * Elongated blobs accept only candidates within about 53° of travel, where the cosine
             * is at least 0.6.
             */
            private boolean aligned(Node node) {
                if (elongation < 1.3F) {
                    return true;
                }
                double length = Math.sqrt(node.x * node.x + node.y * node.y + node.z * node.z);
                return length > 0.0
                    && node.x * travel.field_1352 + node.y * travel.field_1351 + node.z * travel.field_1350 >= length * 0.6;
            }

            // Drips start from wall pixels of the region whose lower neighbour lies outside it,
            // lowest first and kept apart.
            private void drips() {
                List<Node> bottoms = new ArrayList<>();
                for (Node node : region) {
                    // Only wall faces, those off the field_11052 axis, can start a drip.
                    if (keyFace(node.key).method_10166() == class_2350.class_2351.field_11052) {
                        continue;
                    }
                    // Impacts drip only from the core region, not from spine tips or droplets.
                    if (blob.impact() && Math.hypot(
                        planarAlong(node.x, node.y, node.z),
                        planarAcross(node.x, node.y, node.z)
                    ) > radius * elongation * 1.1) {
                        continue;
                    }
                    // A bottom pixel's downward neighbour lies on the same wall, is not convex and
                    // is outside the region.
                    Step below = step(node.key, class_2350.field_11033);
                    if (below != null && !below.convex && !member.contains(key(below.x, below.y, below.z, below.face))) {
                        bottoms.add(node);
                    }
                }

                // A hash of the blob seed skips drips for about 50 of every 256 blobs.
                if (bottoms.isEmpty() || (BloodColors.hash(blob.seed() * 31 + 7) & 255) < 50) {
                    return;
                }

                // Larger blobs get up to three drips.
                int count = 1 + (radius > 9.0 ? 1 : 0) + (radius > 14.0 ? 1 : 0);
                // Lowest first, then nearest the centre.
                bottoms.sort(Comparator
                    .comparingInt((Node node) -> keyY(node.key))
                    .thenComparingDouble(node -> Math.abs(
                        node.x * binormal.field_1352 + node.y * binormal.field_1351 + node.z * binormal.field_1350
                    ) + Math.abs(node.x * travel.field_1352 + node.z * travel.field_1350))
                    .thenComparingInt(node -> BloodColors.hash((int) node.key ^ blob.seed())));
                List<Node> starts = new ArrayList<>();
                for (Node node : bottoms) {
                    if (starts.size() >= count) {
                        break;
                    }
                    boolean apart = true;
                    for (Node start : starts) {
                        // Drips must be at least 4 pixels apart, measured only in x and z, so
                        // drips in one column do not stack.
                        if (Math.abs(keyX(start.key) - keyX(node.key)) + Math.abs(keyZ(start.key) - keyZ(node.key)) < 4) {
                            apart = false;
                            break;
                        }
                    }
                    if (apart) {
                        starts.add(node);
                    }
                }
                int index = 0;
                for (Node start : starts) {
                    drip(start.key, index++);
                }
            }

            private void drip(long start, int index) {
                int hash = BloodColors.hash(blob.seed() * 131 + index * 977);
                // The base length runs from 4 to 40 pixels and is scaled by 0.45 to just under 1.
                // For radius 10 the base is 18; with a hash byte of 93 the factor is 0.65, giving
                // 11 pixels.
                int length = (int) (class_3532.method_15350(4.0 + radius * 1.4, 4.0, 40.0)
                    * (0.45 + (hash & 255) / 465.0));
                long current = start;
                for (int pixel = 1; pixel <= length; pixel++) {
                    // The appear tick grows with pixel/length through method_33723, so the drip
                    // extends downward over time.
                    int appear = DRIP_START_TICKS
                        + (int) (DRIP_GROWTH_TICKS * class_3532.method_33723((double) pixel / length));
                    int wobble = BloodColors.hash(hash ^ pixel * 7919);
                    // Now and then the drip shifts one pixel sideways.
                    if (pixel > 2 && (wobble & 15) == 0) {
                        Step side = sideways(current, (wobble & 16) != 0);
                        if (side != null) {
                            current = key(side.x, side.y, side.z, side.face);
                            put(current, 0.8F, 0.85F, appear);
                        }
                    }
                    Step step = step(current, class_2350.field_11033);
                    // The drip stops at a convex edge or at water.
                    if (step == null || step.convex) {
                        return;
                    }

                    long next = key(step.x, step.y, step.z, step.face);
                    // A drip that reaches a floor paints one pixel there and stops.
                    if (step.face == class_2350.field_11036) {
                        put(next, 0.8F, 0.85F, appear);
                        return;
                    }

                    // The last two pixels are darker and more opaque, forming a bead at the end of
                    // the drip.
                    boolean end = pixel >= length - 1;
                    put(next, end ? 0.72F : 0.82F, end ? 0.95F : 0.82F, appear);
                    current = next;
                }
            }

            /**
             * Offers a sideways move along the same face, using the tangent from method_10170 or
             * its opposite. Convex moves and moves that change the face are refused, so the drip
             * stays on its wall.
             */
            private Step sideways(long key, boolean positive) {
                class_2350 face = keyFace(key);
                class_2350 tangent = face.method_10170();
                if (!positive) {
                    tangent = tangent.method_10153();
                }

                Step step = step(key, tangent);
                return step == null || step.convex || step.face != face ? null : step;
            }
        }
    }
}
