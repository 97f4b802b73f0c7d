package lorvalin.hemodynamics.blood;

import lorvalin.hemodynamics.config.HemodynamicsConfig;

import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2540;
import net.minecraft.class_3218;
import net.minecraft.class_3486;
import net.minecraft.class_3532;

/**
 * Server-side blood stains for one world.
 *
 * <p>A world-wide id table drives the tick, and per-chunk lists (keyed in a {@link Long2ObjectOpenHashMap})
 * cull every spatial search. Each stain also sits in the per-block index under both the block it rests on
 * and the block its blobs face, so a changed block only revisits the stains it can affect.
 */
final class BloodStainStore {

    /** Two events merge into one stain when close enough. */
    private static final double MAX_MERGE_DISTANCE = 2.5;
    /** A stain this young is never evicted to make room for a newer one. */
    private static final long EVICTION_GRACE_TICKS = 1200;
    /** Prints join a nearby print stain within this distance. */
    private static final double PRINT_MERGE_DISTANCE = 1.6;
    /** Fraction of the drying time after which a stain can no longer be picked up or soaked. */
    private static final float PICKUP_DRYNESS = 0.5F;
    /** Wash fraction a stain must not exceed to be picked up or soaked. */
    private static final float PICKUP_WASH = 0.3F;
    /** A stain younger than this cannot be soaked up yet. */
    private static final long SOAK_SETTLE_TICKS = 10;
    /** No soaking reaches further than this. */
    private static final double MAX_SOAK_RADIUS = 64;
    /** Below this a soak is too little to count, and a stain left with less is removed. */
    private static final double MIN_SOAK = 0.05;
    /** Value for one e^-1 of coat cover. */
    private static final double COAT_SOAK = 6;
    /** Stains washed further than this no longer take new blobs. */
    private static final float MERGE_WASH_LIMIT = 0.05F;
    /** Rain checks done per tick. */
    private static final int RAIN_CHECKS_PER_TICK = 64;
    /** Queue entries visited per tick while it rains. */
    private static final int RAIN_PASSES_PER_TICK = 4096;

    private static final int SAVE_VERSION = 1;

    private final Long2ObjectLinkedOpenHashMap<Stain> stains = new Long2ObjectLinkedOpenHashMap<>();
    private final Long2ObjectOpenHashMap<List<Stain>> byChunk = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<List<Stain>> byBlock = new Long2ObjectOpenHashMap<>();
    private final LongLinkedOpenHashSet dirty = new LongLinkedOpenHashSet();
    private final LongOpenHashSet pendingChecks = new LongOpenHashSet();
    private final LongOpenHashSet washing = new LongOpenHashSet();
    private final LongArrayFIFOQueue rainQueue = new LongArrayFIFOQueue();
    private final List<Removal> removed = new ArrayList<>();
    private final Runnable onChange;
    /** Whether rain washes these stains; without weather, expiry runs on a once-a-second sweep. */
    private final boolean weather;
    private long nextId = 1;
    private boolean raining;
    /** The type of the stain the most recent {@link #pickUp} took the most from. */
    private BloodType pickedType = BloodType.RED;

    /** Blood soaked out of a stain: where it left, how much, and of what type. */
    record Soaked(class_243 point, double value, BloodType type) {}

    BloodStainStore(Runnable onChange) {
        this(onChange, true);
    }

    BloodStainStore(Runnable onChange, boolean weather) {
        this.onChange = onChange;
        this.weather = weather;
    }

    /** A removal already knows its chunk — it is gone from {@code byChunk} by delivery time. */
    record Removal(long id, long chunk, boolean dissolved) {}

    boolean isEmpty() {
        return stains.isEmpty();
    }

    /** Stains currently washing off or sitting in the rain — the only ones the tick must visit. */
    int washingCount() {
        return washing.size();
    }

    int size() {
        return stains.size();
    }

    List<Stain> inChunk(long chunk) {
        List<Stain> list = byChunk.get(chunk);
        return list == null ? List.of() : list;
    }

    /** Stains whose origin lies inside the box from {@code min} to {@code max}. */
    void forEachWithin(class_243 min, class_243 max, Consumer<Stain> consumer) {
        // Shifting a block coordinate right by 4 gives its chunk coordinate, rounding down for
        // negative values as well.
        int minX = class_3532.method_15357(min.field_1352) >> 4;
        int maxX = class_3532.method_15357(max.field_1352) >> 4;
        int minZ = class_3532.method_15357(min.field_1350) >> 4;
        int maxZ = class_3532.method_15357(max.field_1350) >> 4;
        for (int chunkX = minX; chunkX <= maxX; chunkX++) {
            for (int chunkZ = minZ; chunkZ <= maxZ; chunkZ++) {
                // Iterates over a copy so the consumer may add or remove stains while the scan
                // runs.
                for (Stain stain : List.copyOf(inChunk(class_1923.method_8331(chunkX, chunkZ)))) {
                    class_243 point = stain.origin;
                    if (point.field_1352 >= min.field_1352 && point.field_1352 <= max.field_1352 && point.field_1351 >= min.field_1351 && point.field_1351 <= max.field_1351 && point.field_1350 >= min.field_1350 && point.field_1350 <= max.field_1350) {
                        consumer.accept(stain);
                    }
                }
            }
        }
    }

    /**
     * Places one stain: merges into a close same-type stain, otherwise creates a new one. Returns
     * the stain it went into, or null if there was no room for it.
     */
    Stain add(class_2350 face, class_243 point, class_243 travel, double value, boolean pool, BloodType type, long now) {
        double plane = BloodSurfaces.plane(face, point);
        // The seed comes from the id and the position alone, so the same event always shapes the same blob.
        BloodBlob blob = BloodBlob.landing(face, travel, value, pool, (int) mix(nextId * 31L + Double.doubleToLongBits(point.field_1352) ^ Double.doubleToLongBits(point.field_1350) * 17L ^ Double.doubleToLongBits(point.field_1351)));
        Stain target = mergeTarget(face, plane, point, blob.radius(), type, now);
        if (target == null) {
            return insert(face, point, plane, blob, value, type, now);
        }
        float offsetU = (float) (BloodSurfaces.u(face, point) - BloodSurfaces.u(face, target.origin));
        float offsetV = (float) (BloodSurfaces.v(face, point) - BloodSurfaces.v(face, target.origin));
        target.blobs.add(blob.at(offsetU, offsetV));
        target.value += value;
        // A merge resets the stain's age, which restarts drying, lifetime and the eviction grace
        // window for all of its blobs.
        target.created = now;
        target.updateReach();
        changed(target);
        return target;
    }

    /** An impact stain, never merged into an existing one. */
    Stain addImpact(class_2350 face, class_243 point, class_243 travel,
                    double value, float radius, BloodType type, long now) {
        int seed = (int) mix(nextId * -7046029254386353131L ^ Double.doubleToLongBits(point.field_1352 + point.field_1350));
        // Impact stains skip mergeTarget but still go through makeRoom, so a full chunk can still
        // absorb them into a nearby stain.
        return insert(face, point, BloodSurfaces.plane(face, point), BloodBlob.impact(face, travel, radius, seed), value, type, now);
    }

    /** Takes over existing blobs as one new stain, keeping their original creation time. */
    void adopt(class_2350 face, class_243 point, List<BloodBlob> blobs,
               double value, BloodType type, long created, long now) {
        if (blobs.isEmpty()) {
            return;
        }
        Stain stain = insert(face, point, BloodSurfaces.plane(face, point), blobs.get(0), value, type, now);
        if (stain == null || stain.blobs.get(0) != blobs.get(0)) {
            return; // no room for it, or the first blob was absorbed into a stain already there
        }
        // The first blob made the stain; the rest keep their own offsets from the first one's
        // origin.
        stain.blobs.addAll(blobs.subList(1, blobs.size()));
        // The original creation time is restored after insert, so the adopted blobs keep their
        // age.
        stain.created = created;
        stain.updateReach();
    }

    void forEach(Consumer<Stain> consumer) {
        stains.values().forEach(consumer);
    }

    List<BloodStainSnapshot> snapshotAll(long now, int dryingTicks) {
        List<BloodStainSnapshot> all = new ArrayList<>(stains.size());
        for (Stain stain : stains.values()) {
            all.add(snapshot(stain, now, dryingTicks));
        }
        return all;
    }

    private Stain insert(class_2350 face, class_243 point, double plane,
                         BloodBlob blob, double value, BloodType type, long now) {
        long chunk = class_1923.method_8331(class_2338.method_49638(point).method_10263() >> 4, class_2338.method_49638(point).method_10260() >> 4);
        // Eviction can empty the chunk list; insert still goes ahead whenever makeRoom returns
        // true.
        if (!makeRoom(chunk, now)) {
            // No evictable stain here (they're all in the grace window): absorb the event into
            // the chunk's nearest compatible stain instead.
            return absorb(chunk, face, point, plane, blob, value, type, now);
        }
        Stain stain = new Stain(nextId++, face, point, plane);
        stain.type = type;
        stain.blobs.add(blob);
        stain.value = value;
        stain.created = now;
        stain.washSince = now;
        stain.updateReach();
        index(stain);
        changed(stain);
        return stain;
    }

    private Stain absorb(long chunk, class_2350 face, class_243 point,
                         double plane, BloodBlob blob, double value, BloodType type, long now) {
        // The nearest stain anywhere in the chunk is used, with no distance limit. Returns null
        // when the chunk holds no stain of the same face, plane and type with fewer than 24 blobs
        // that is not a coat.
        Stain best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Stain stain : inChunk(chunk)) {
            if (stain.face != face || stain.type != type || Math.abs(stain.plane - plane) > BloodSurfaces.PLANE_EPSILON
                    || stain.blobs.size() >= BloodStainSnapshot.MAX_BLOBS || stain.coat()) {
                continue;
            }
            double distance = stain.origin.method_1025(point);
            if (distance < bestDistance) {
                best = stain;
                bestDistance = distance;
            }
        }
        if (best == null) {
            return null;
        }
        best.blobs.add(blob.at((float) (BloodSurfaces.u(face, point) - BloodSurfaces.u(face, best.origin)),
                (float) (BloodSurfaces.v(face, point) - BloodSurfaces.v(face, best.origin))));
        best.value += value;
        best.created = now;
        best.updateReach();
        changed(best);
        return best;
    }

    /**
     * Picks up blood from fresh floor stains under a foot at {@code foot} and smears them along
     * {@code direction}. Returns how much was picked up, 0..1.
     */
    float pickUp(class_243 foot, class_243 direction, long now, int dryingTicks) {
        float picked = 0;
        long chunk = class_1923.method_8331(class_3532.method_15357(foot.field_1352) >> 4, class_3532.method_15357(foot.field_1350) >> 4);
        for (Stain stain : inChunk(chunk)) {
            if (stain.face != class_2350.field_11036 || Math.abs(stain.plane - foot.field_1351) > 0.07 || stain.washAt(now) > PICKUP_WASH
                    // Blood that has dried for half its drying time no longer comes off.
                    || (dryingTicks > 0 && now - stain.created > dryingTicks * PICKUP_DRYNESS)) {
                continue;
            }
            float u = (float) (foot.field_1352 - stain.origin.field_1352);
            float v = (float) (foot.field_1350 - stain.origin.field_1350);
            // Hit-test each blob at a little more than its own radius; prints are never picked up again.
            float here = 0;
            for (BloodBlob blob : stain.blobs) {
                if (blob.print()) {
                    continue;
                }
                float reach = blob.radius() * (blob.impact() ? 1.4f : 1.1f) + 0.06f;
                float du = u - blob.offsetU();
                float dv = v - blob.offsetV();
                if (du * du + dv * dv <= reach * reach) {
                    // The pickup amount grows with blob radius and is capped at 1. For example,
                    // radius 0.3 gives 0.25 + 0.42 = 0.67.
                    here = Math.max(here, Math.min(1f, 0.25f + blob.radius() * 1.4f));
                }
            }
            // pickedType changes only when this stain beats the best so far; when nothing is
            // picked up it keeps the type from an earlier call.
            if (here > picked) {
                picked = here;
                this.pickedType = stain.type;
            }
            // A wet foot drags a smear one step long: a small blob trailing the heading.
            if (here > 0.35f && stain.blobs.size() < BloodStainSnapshot.MAX_BLOBS) {
                var drag = new class_243(direction.field_1352 * 0.4, -0.06, direction.field_1350 * 0.4);
                var smear = BloodBlob.landing(class_2350.field_11036, drag, here * 0.4, false,
                        (int) mix(nextId * 13L ^ Double.doubleToLongBits(foot.field_1352 * 31 + foot.field_1350)));
                stain.blobs.add(smear.at(u + (float) direction.field_1352 * 0.08F, v + (float) direction.field_1350 * 0.08F));
                stain.updateReach();
                changed(stain);
            }
        }
        return picked;
    }

    /** Total value of the stains {@link #soak} could reach from here. */
    double soakable(class_243 origin, double radius, long now, int dryingTicks) {
        double total = 0;
        for (Stain stain : soakableNear(origin, radius, now, dryingTicks)) {
            total += stain.value;
        }
        return total;
    }

    /**
     * Takes up to {@code amount} out of the soakable stains in reach, nearest first, each losing
     * value up to what is left of the budget. Stains left below the minimum are removed. Returns one
     * entry per stain taken from.
     */
    List<Soaked> soak(class_243 origin, double radius, double amount, long now, int dryingTicks) {
        List<Soaked> soaked = new ArrayList<>();
        double left = amount;
        for (Stain stain : soakableNear(origin, radius, now, dryingTicks)) {
            // Stains are taken in order until the remaining budget drops below MIN_SOAK. A stain
            // left with less than MIN_SOAK is removed as dissolved.
            if (left < MIN_SOAK) {
                break;
            }
            double take = Math.min(stain.value, left);
            // The reported point sits 0.06 out from the surface along the face normal.
            soaked.add(new Soaked(stain.origin.method_1019(class_243.method_24954(stain.face.method_10163()).method_1021(0.06)), take, stain.type));
            left -= take;
            double rest = stain.value - take;
            if (rest < MIN_SOAK) {
                remove(stain, true);
                continue;
            }
            // Shrink by area: blob radius follows the square root of the remaining fraction.
            float scale = (float) Math.sqrt(rest / stain.value);
            stain.value = rest;
            for (int index = 0; index < stain.blobs.size(); index++) {
                BloodBlob blob = stain.blobs.get(index);
                stain.blobs.set(index, blob.withRadius(blob.radius() * scale));
            }
            stain.updateReach();
            changed(stain);
        }
        return soaked;
    }

    private List<Stain> soakableNear(class_243 origin, double radius, long now, int dryingTicks) {
        List<Stain> near = new ArrayList<>();
        // Radius is capped at 64, so the search spans at most nine chunks on each axis.
        double reach = Math.min(MAX_SOAK_RADIUS, radius);
        int minX = class_3532.method_15357(origin.field_1352 - reach) >> 4;
        int maxX = class_3532.method_15357(origin.field_1352 + reach) >> 4;
        int minZ = class_3532.method_15357(origin.field_1350 - reach) >> 4;
        int maxZ = class_3532.method_15357(origin.field_1350 + reach) >> 4;
        for (int chunkX = minX; chunkX <= maxX; chunkX++) {
            for (int chunkZ = minZ; chunkZ <= maxZ; chunkZ++) {
                for (Stain stain : inChunk(class_1923.method_8331(chunkX, chunkZ))) {
                    if (stain.origin.method_1025(origin) > reach * reach
                            || now - stain.created < SOAK_SETTLE_TICKS
                            || stain.washAt(now) > PICKUP_WASH
                            || (dryingTicks > 0 && now - stain.created > dryingTicks * PICKUP_DRYNESS)) {
                        continue;
                    }
                    near.add(stain);
                }
            }
        }
        // Nearest first; the stable sort keeps traversal order for equal distances.
        near.sort(Comparator.comparingDouble(stain -> stain.origin.method_1025(origin)));
        return near;
    }

    /**
     * Blood covering a whole block, drawn on its top face. Adds to an existing coat of the same
     * type at this block instead of creating a second one.
     */
    Stain addCoat(class_2338 pos, double value, BloodType type, long now) {
        List<Stain> here = byBlock.get(pos.method_10063());
        if (here != null) {
            for (Stain stain : here) {
                if (stain.coat() && stain.type == type) {
                    stain.value += value;
                    // A coat keeps its single blob; the blob is rebuilt with the new coverage and
                    // the same seed so its shape stays put.
                    stain.blobs.set(0, BloodBlob.coat(cover(stain.value), stain.blobs.get(0).seed()));
                    stain.created = now;
                    changed(stain);
                    return stain;
                }
            }
        }
        class_243 center = class_243.method_24953(pos);
        return insert(class_2350.field_11036, center, BloodSurfaces.plane(class_2350.field_11036, center),
                BloodBlob.coat(cover(value), (int) mix(nextId * -7046029254386353131L ^ pos.method_10063())),
                value, type, now);
    }

    /** Coverage from the coat's value, saturating towards 1. */
    private static float cover(double volume) {
        // Example: value 6 gives 1 - e^-1, about 0.63; value 12 gives about 0.86. Coverage never
        // reaches 1.
        return (float) (1.0 - Math.exp(-volume / COAT_SOAK));
    }

    /**
     * A print on a face. Joins the nearest same-type stain ending in a print within
     * {@link #PRINT_MERGE_DISTANCE}, otherwise starts a new stain.
     */
    Stain addPrint(class_2350 face, class_243 point, BloodBlob print, BloodType type, long now) {
        double plane = BloodSurfaces.plane(face, point);
        Stain target = null;
        double best = PRINT_MERGE_DISTANCE;
        for (Stain stain : inChunk(class_1923.method_8331(class_3532.method_15357(point.field_1352) >> 4, class_3532.method_15357(point.field_1350) >> 4))) {
            if (stain.face != face || stain.type != type || Math.abs(stain.plane - plane) > BloodSurfaces.PLANE_EPSILON
                    || stain.blobs.size() >= BloodStainSnapshot.MAX_BLOBS || stain.washAt(now) > MERGE_WASH_LIMIT
                    || !stain.blobs.get(stain.blobs.size() - 1).print()) {
                continue;
            }
            double du = BloodSurfaces.u(face, point) - BloodSurfaces.u(face, stain.origin);
            double dv = BloodSurfaces.v(face, point) - BloodSurfaces.v(face, stain.origin);
            // Nearest wins, whichever foot stamped the stain.
            double distance = Math.hypot(du, dv);
            if (distance < best) {
                best = distance;
                target = stain;
            }
        }
        if (target == null) {
            // A new print stain starts at value 0.05. Prints joining an existing stain add no
            // value.
            return insert(face, point, plane, print, 0.05, type, now);
        }
        target.blobs.add(print.at(
                (float) (BloodSurfaces.u(face, point) - BloodSurfaces.u(face, target.origin)),
                (float) (BloodSurfaces.v(face, point) - BloodSurfaces.v(face, target.origin))));
        target.created = now;
        target.updateReach();
        changed(target);
        return target;
    }

    /** Washes a stain away over {@code ticks}, unless it already washes faster. */
    void wash(Stain stain, int ticks, long now) {
        // Rate per tick; ticks of 0 or less count as 1, so the stain is gone on the next washing
        // pass. The call can only speed a wash up, never slow it down.
        float rate = 1.0F / Math.max(1, ticks);
        if (stain.washRate < rate) {
            stain.setWashRate(now, rate);
            stain.rain = false;
            washing.add(stain.id);
            changed(stain);
        } else if (stain.rain) {
            // The faster wash already running is no longer counted as rain.
            stain.rain = false;
        }
    }

    /** Sets the rain wash rate; a rate of zero ends a running rain wash. */
    private void rain(Stain stain, float rate, long now) {
        if (rate <= 0) {
            if (stain.rain) {
                stopRain(stain, now);
            }
        } else if (stain.rain ? stain.washRate != rate : stain.washRate < rate) {
            stain.setWashRate(now, rate);
            stain.rain = true;
            washing.add(stain.id);
            changed(stain);
        }
    }

    /** A block changed; the stains indexed under it are checked on the next tick. */
    void blockChanged(class_2338 pos) {
        List<Stain> affected = byBlock.get(pos.method_10063());
        if (affected != null) {
            for (Stain stain : affected) {
                pendingChecks.add(stain.id);
            }
        }
    }

    void clear() {
        for (Stain stain : List.copyOf(stains.values())) {
            remove(stain, false);
        }
    }

    void tick(class_3218 world, long now, int rainWashTicks, int lifetimeTicks) {
        if (!pendingChecks.isEmpty()) {
            // Iterates over a copy; the set is only cleared after every listed stain has been
            // validated.
            for (long id : pendingChecks.toLongArray()) {
                Stain stain = stains.get(id);
                if (stain != null) {
                    validate(world, stain);
                }
            }
            pendingChecks.clear();
        }
        if (weather) {
            tickRain(world, now, rainWashTicks, lifetimeTicks);
        } else if (lifetimeTicks > 0 && now % 20 == 0) {
            List<Stain> expired = new ArrayList<>();
            for (Stain stain : stains.values()) {
                if (now - stain.created > lifetimeTicks) {
                    expired.add(stain);
                }
            }
            expired.forEach(stain -> remove(stain, false));
        }
        if (!washing.isEmpty()) {
            // Iterates over a copy because remove() edits the washing set.
            for (long id : washing.toLongArray()) {
                Stain stain = stains.get(id);
                if (stain == null) {
                    washing.remove(id);
                } else if (stain.washAt(now) >= 1.0F) {
                    remove(stain, false);
                }
            }
        }
    }

    private void validate(class_3218 world, Stain stain) {
        // Leave the stain alone while the chunk of its support is not loaded.
        if (!world.method_22340(stain.support)) {
            return;
        }
        // A stain whose front block holds fluid of this tag is reported as dissolved. A stain that
        // has lost its surface is removed as not dissolved.
        if (world.method_8316(stain.front).method_15767(class_3486.field_15517)) {
            remove(stain, true);
        } else if (stain.coat()
                ? !BloodSurfaces.coatable(world, stain.support, world.method_8320(stain.support))
                : !BloodSurfaces.hasFace(world, stain.support, stain.face, stain.plane)) {
            remove(stain, false);
        }
    }

    private void tickRain(class_3218 world, long now, int rainWashTicks, int lifetimeTicks) {
        boolean rainingNow = world.method_8419();
        if (raining && !rainingNow) {
            // The rain stopped: end every rain wash.
            for (long id : washing.toLongArray()) {
                Stain stain = stains.get(id);
                if (stain != null && stain.rain) {
                    stopRain(stain, now);
                }
            }
        }
        raining = rainingNow;
        // Without rain only the lifetime sweep is left to do.
        if (!raining && lifetimeTicks <= 0 || stains.isEmpty()) {
            return;
        }
        int passes = Math.min(stains.size(), raining ? RAIN_PASSES_PER_TICK : RAIN_CHECKS_PER_TICK);
        int checks = 0;
        // Visits stop at passes entries or RAIN_CHECKS_PER_TICK exposed stains, whichever comes
        // first. While raining, up to 4096 entries may be visited to find 64 stains that face the
        // sky. When dry, passes equals the check limit and only the lifetime test runs.
        for (int index = 0; index < passes && checks < RAIN_CHECKS_PER_TICK; index++) {
            Stain stain = nextForRainCheck();
            if (stain == null) {
                return;
            }
            if (lifetimeTicks > 0 && now - stain.created > lifetimeTicks) {
                remove(stain, false);
            } else if (raining && stain.face != class_2350.field_11033 && world.method_22340(stain.front)) {
                // Stains on the underside of blocks stay dry.
                checks++;
                // The rate is a fraction per tick. For example, a share of 1 with rainWashTicks
                // 200 gives 0.005, which washes a dry stain fully in 200 ticks. A zero share ends
                // a running rain wash.
                rain(stain, BloodRain.share(world, stain.support.method_10093(stain.face)) / Math.max(1, rainWashTicks), now);
            }
        }
    }

    /** Ends a stain's rain wash; a stain already washed away is removed instead. */
    private void stopRain(Stain stain, long now) {
        if (stain.washAt(now) >= 1.0F) {
            remove(stain, false);
        } else {
            stain.rain = false;
            stain.setWashRate(now, 0.0F);
            washing.remove(stain.id);
            changed(stain);
        }
    }

    /** Rebuilds the rain queue from the live stains once stale ids pile up in it. */
    private void compactRainQueue() {
        // Dead ids are dropped only lazily, so the queue is rebuilt once it outgrows the live set.
        // With 100 stains it is rebuilt when it passes 264 entries, and then holds each live id
        // once.
        if (rainQueue.size() > stains.size() * 2 + 64) {
            rainQueue.clear();
            for (long id : stains.keySet()) {
                rainQueue.enqueue(id);
            }
        }
    }

    /**
     * Round robin over the queue: a live id goes back to the tail, and an id whose stain is gone
     * is dropped here. Returns null only when the queue has emptied.
     */
    private Stain nextForRainCheck() {
        while (!rainQueue.isEmpty()) {
            long id = rainQueue.dequeueLong();
            Stain stain = stains.get(id);
            if (stain != null) {
                rainQueue.enqueue(id);
                return stain;
            }
        }
        return null;
    }

    /** Creation/update payloads since the last poll. */
    List<BloodStainSnapshot> drainDirty(long now, int dryingTicks) {
        if (dirty.isEmpty()) {
            return List.of();
        }
        List<BloodStainSnapshot> snapshots = new ArrayList<>(dirty.size());
        for (long id : dirty) {
            Stain stain = stains.get(id);
            if (stain != null) {
                snapshots.add(snapshot(stain, now, dryingTicks));
            }
        }
        dirty.clear();
        return snapshots;
    }

    /** Removals since the last poll. */
    List<Removal> drainRemoved() {
        if (removed.isEmpty()) {
            return List.of();
        }
        // Returned as a copy so clearing the pending list does not empty what the caller holds.
        List<Removal> list = List.copyOf(removed);
        removed.clear();
        return list;
    }

    List<BloodStainSnapshot> snapshotChunk(long chunk, long now, int dryingTicks) {
        List<Stain> list = inChunk(chunk);
        List<BloodStainSnapshot> snapshots = new ArrayList<>(list.size());
        for (Stain stain : list) {
            snapshots.add(snapshot(stain, now, dryingTicks));
        }
        return snapshots;
    }

    static BloodStainSnapshot snapshot(Stain stain, long now, int dryingTicks) {
        return new BloodStainSnapshot(stain.id, stain.face, stain.origin,
                (int) Math.min(Integer.MAX_VALUE, now - stain.created), dryingTicks,
                HemodynamicsConfig.get().fadeTicks(), stain.washAt(now), stain.washRate, List.copyOf(stain.blobs),
                stain.type);
    }

    /** What the most recent {@link #pickUp} took (see {@link #pickedType}). */
    BloodType pickedType() {
        return pickedType;
    }

    private Stain mergeTarget(class_2350 face, double plane, class_243 point, float radius, BloodType type, long now) {
        Stain best = null;
        double bestDistance = Double.MAX_VALUE;
        // Searching 3.5 blocks to each side on x and z covers every chunk that could hold a
        // mergeable origin.
        double reach = MAX_MERGE_DISTANCE + 1.0; // chunk fan-out needed to cover the merge radius
        int minX = class_3532.method_15357(point.field_1352 - reach) >> 4;
        int maxX = class_3532.method_15357(point.field_1352 + reach) >> 4;
        int minZ = class_3532.method_15357(point.field_1350 - reach) >> 4;
        int maxZ = class_3532.method_15357(point.field_1350 + reach) >> 4;
        for (int chunkX = minX; chunkX <= maxX; chunkX++) {
            for (int chunkZ = minZ; chunkZ <= maxZ; chunkZ++) {
            for (Stain stain : inChunk(class_1923.method_8331(chunkX, chunkZ))) {
                if (stain.face != face || stain.type != type || Math.abs(stain.plane - plane) > BloodSurfaces.PLANE_EPSILON
                        || stain.blobs.size() >= BloodStainSnapshot.MAX_BLOBS || stain.washAt(now) > MERGE_WASH_LIMIT || stain.coat()) {
                    continue;
                }
                // Measured in projected coordinates so merge distance means the same thing across
                // differently oriented faces.
                double distance = Math.sqrt(class_3532.method_33723(BloodSurfaces.u(face, point) - BloodSurfaces.u(face, stain.origin))
                        + class_3532.method_33723(BloodSurfaces.v(face, point) - BloodSurfaces.v(face, stain.origin)));
                // Scales with the stain's own size and the new blob's radius, capped at MAX_MERGE_DISTANCE.
                if (distance <= Math.min(MAX_MERGE_DISTANCE, stain.reach * 0.8 + radius * 0.5) && distance < bestDistance) {
                    best = stain;
                    bestDistance = distance;
                }
            }
            }
        }
        return best;
    }

    /** Evicts the oldest stains until the chunk and world budgets have room; refuses if the oldest is too young. */
    private boolean makeRoom(long chunk, long now) {
        int perChunk = Math.max(1, HemodynamicsConfig.get().maxStainsPerChunk);
        // The list is fetched again after each eviction because removing a chunk's last stain
        // drops its list from byChunk, which ends the loop on null. Eviction picks the smallest
        // created time, so a stain refreshed by a merge counts as young again.
        for (List<Stain> list = byChunk.get(chunk); list != null && list.size() >= perChunk; list = byChunk.get(chunk)) {
            Stain oldest = list.get(0);
            for (Stain stain : list) {
                if (stain.created < oldest.created) {
                    oldest = stain;
                }
            }
            if (now - oldest.created < EVICTION_GRACE_TICKS) {
                return false;
            }
            remove(oldest, false);
        }
        int perWorld = Math.max(1, HemodynamicsConfig.get().maxStainsPerWorld);
        while (stains.size() >= perWorld) {
            // The world budget evicts in insertion order rather than by created time, and stops as
            // soon as the first inserted stain is still inside the grace window, even if later
            // ones are older by created time.
            Stain oldest = stains.get(stains.firstLongKey()); // insertion order
            if (now - oldest.created < EVICTION_GRACE_TICKS) {
                return false;
            }
            remove(oldest, false);
        }
        return true;
    }

    private void remove(Stain stain, boolean dissolved) {
        // Removing twice is harmless: the second call finds no entry and returns before touching
        // the indexes or reporting another removal.
        if (stains.remove(stain.id) == null) {
            return;
        }
        unindex(stain.chunk, byChunk, stain);
        unindex(stain.support.method_10063(), byBlock, stain);
        unindex(stain.front.method_10063(), byBlock, stain);
        // Dropped from dirty so the same poll never reports both an update and a removal for one
        // id.
        dirty.remove(stain.id);
        washing.remove(stain.id);
        removed.add(new Removal(stain.id, stain.chunk, dissolved));
        onChange.run();
    }

    private void index(Stain stain) {
        stains.put(stain.id, stain);
        rainQueue.enqueue(stain.id);
        compactRainQueue();
        byChunk.computeIfAbsent(stain.chunk, key -> new ArrayList<>(4)).add(stain);
        // A stain appears twice in one block's list when its support and front are the same block;
        // removal unindexes once per entry, so both go.
        byBlock.computeIfAbsent(stain.support.method_10063(), key -> new ArrayList<>(2)).add(stain);
        byBlock.computeIfAbsent(stain.front.method_10063(), key -> new ArrayList<>(2)).add(stain);
    }

    private static void unindex(long key, Long2ObjectOpenHashMap<List<Stain>> index, Stain stain) {
        List<Stain> list = index.get(key);
        if (list != null) {
            list.remove(stain);
            if (list.isEmpty()) {
                index.remove(key);
            }
        }
    }

    private void changed(Stain stain) {
        dirty.add(stain.id);
        onChange.run();
    }

    // ---- persistence ----

    class_2487 writeNbt(class_2487 root, long now) {
        root.method_10569("version", SAVE_VERSION);
        class_2499 list = new class_2499();
        for (Stain stain : stains.values()) {
            class_2487 tag = new class_2487();
            tag.method_10567("face", (byte) stain.face.method_10146());
            tag.method_10549("x", stain.origin.field_1352);
            tag.method_10549("y", stain.origin.field_1351);
            tag.method_10549("z", stain.origin.field_1350);
            tag.method_10544("created", stain.created);
            tag.method_10548("wash", stain.washAt(now));
            // Only non-rain washes are saved with their rate. A rain wash keeps its saved progress
            // in wash, but its rate must be set again by a later rain check.
            if (!stain.rain && stain.washRate > 0.0F) {
                tag.method_10548("splashRate", stain.washRate);
            }
            tag.method_10549("value", stain.value);
            if (stain.type != BloodType.RED) { // RED is the default and is left out
                tag.method_10567("type", (byte) stain.type.id());
            }
            // Blobs packed into one byte array: a count byte, then each blob's own encoding.
            class_2540 buffer = new class_2540(Unpooled.buffer());
            buffer.method_52997(stain.blobs.size());
            stain.blobs.forEach(blob -> blob.write(buffer));
            byte[] bytes = new byte[buffer.readableBytes()];
            buffer.method_52979(bytes);
            buffer.release();
            tag.method_10570("blobs", bytes);
            list.add(tag);
        }
        root.method_10566("stains", list);
        return root;
    }

    void readNbt(class_2487 root, long now) {
        // A save written with another version is skipped entirely and loads no stains.
        if (root.method_10550("version") != SAVE_VERSION) {
            return;
        }
        class_2499 list = root.method_10554("stains", 10);
        for (int index = 0; index < list.size(); index++) {
            class_2487 tag = list.method_10602(index);
            class_2350 face = class_2350.method_10143(tag.method_10571("face"));
            class_243 origin = new class_243(tag.method_10574("x"), tag.method_10574("y"), tag.method_10574("z"));
            // Ids are not saved; loaded stains get fresh ids from nextId.
            Stain stain = new Stain(nextId++, face, origin, BloodSurfaces.plane(face, origin));
            class_2540 buffer = new class_2540(Unpooled.wrappedBuffer(tag.method_10547("blobs")));
            // At most 24 blobs are read, the same cap the merge paths use. Any further blob bytes
            // in the array are left unread.
            int count = Math.min(BloodStainSnapshot.MAX_BLOBS, buffer.readUnsignedByte());
            for (int blob = 0; blob < count; blob++) {
                stain.blobs.add(BloodBlob.read(buffer));
            }
            if (stain.blobs.isEmpty()) {
                continue;
            }
            stain.created = tag.method_10537("created");
            stain.wash = tag.method_10583("wash");
            // Saved progress sits in wash, so elapsed time restarts from the load tick.
            stain.washSince = now;
            stain.value = tag.method_10574("value");
            stain.type = BloodType.byId(tag.method_10571("type"));
            stain.updateReach();
            index(stain);
            if (tag.method_10545("splashRate")) {
                stain.washRate = tag.method_10583("splashRate");
                washing.add(stain.id);
            }
        }
    }

    /**
     * Deterministic bit spreading: the same input always yields the same value.
     */
    private static long mix(long value) {
        value ^= value >>> 33;
        value *= -49064778989728563L;
        value ^= value >>> 33;
        return value;
    }

    /** One stain: shared origin + blob set, linear wash, derived bounding radius. */
    static final class Stain {
        final long id;
        final class_2350 face;
        final class_243 origin;
        final double plane;
        final class_2338 support;
        final class_2338 front;
        final long chunk;
        final List<BloodBlob> blobs = new ArrayList<>();
        /** What blood this is; one type per stain. */
        BloodType type = BloodType.RED;
        double value;
        long created;
        /** P(t) = min(1, wash + washRate × (t - washSince)). */
        float wash;
        long washSince;
        float washRate;
        boolean rain;
        /** Farthest blob edge from the origin, for cheap broad-phase culling. */
        float reach;

        private Stain(long id, class_2350 face, class_243 origin, double plane) {
            this.id = id;
            this.face = face;
            this.origin = origin;
            this.plane = plane;
            support = BloodSurfaces.support(face, origin);
            // Front is the block 0.05 out from the origin along the face normal; fluid there
            // dissolves the stain.
            front = class_2338.method_49638(origin.method_1019(class_243.method_24954(face.method_10163()).method_1021(0.05)));
            // Chunk of the origin's block, fixed for the stain's life; it keys byChunk and
            // Removal.
            chunk = class_1923.method_8331(class_2338.method_49638(origin).method_10263() >> 4, class_2338.method_49638(origin).method_10260() >> 4);
        }

        /**
         * Worked example: wash 0.2, rate 0.01 and 30 ticks since washSince give 0.5. A now earlier
         * than washSince counts as zero elapsed time.
         */
        float washAt(long now) {
            return Math.min(1.0F, wash + washRate * Math.max(0, now - washSince));
        }

        boolean coat() {
            return blobs.get(0).coat();
        }

        /**
         * The progress so far is folded into wash before the rate changes, so a new rate never
         * rewrites past progress.
         */
        void setWashRate(long now, float rate) {
            wash = washAt(now);
            washSince = now;
            washRate = rate;
        }

        private void updateReach() {
            float max = 0;
            for (BloodBlob blob : blobs) {
                // Reach is the blob's offset distance from the origin plus its own reach; for
                // example, an offset of (0.3, 0.4) plus 0.2 gives 0.7.
                max = Math.max(max, (float) Math.sqrt(blob.offsetU() * blob.offsetU() + blob.offsetV() * blob.offsetV()) + blob.reach());
            }
            reach = max;
        }
    }
}
