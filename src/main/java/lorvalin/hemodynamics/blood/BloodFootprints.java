package lorvalin.hemodynamics.blood;

import lorvalin.hemodynamics.config.HemodynamicsConfig;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1923;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3532;
import net.minecraft.class_3965;

// Footprints as emitted geometry. A foot that steps onto blood picks it up from the stain store
// and, while carrying it, paints a print onto the floor beneath it each stride. The print is an
// ordinary BloodStainStore entry.
public final class BloodFootprints {
    // Ticks between foot checks, staggered by entity id so not every entity is sampled on the
    // same tick.
    private static final int CHECK_INTERVAL = 2;

    // Per-tick cap on prints laid in one world.
    private static final int MAX_PRINTS_PER_TICK = 12;

    // Share of the carried depth a foot retains after painting a print.
    private static final float PRINT_KEEP = 0.8f;

    // Below this carried depth a foot commits nothing.
    private static final float MIN_SOLE = 0.04f;

    // Print size as a fraction of the entity's width, per anatomy, clamped.
    private static final float TWO_LEGGED_FOOT = 0.42f;
    private static final float FOUR_LEGGED_FOOT = 0.28f;
    private static final float MIN_FOOT = 0.125f;
    private static final float MAX_FOOT = 0.5f;

    // Stance offset left or right of the heading, as a fraction of the entity's width; four-leggers
    // run a wider stance than two-leggers.
    private static final double TWO_LEGGED_SPREAD = 0.27;
    private static final double FOUR_LEGGED_SPREAD = 0.30;

    // Offset of the front and rear prints from the body's centre along the heading, as a fraction
    // of the entity's width.
    private static final double FOUR_LEGGED_REACH = 0.45;

    /**
     * Keyed weakly by world, so a world that is dropped without unload() can still be collected;
     * unload() removes it at once.
     */
    private static final Map<class_3218, Feet> WORLDS = new WeakHashMap<>();

    private BloodFootprints() {
    }

    // Per-world sole state keyed by entity id, plus the per-tick print budget.
    private static final class Feet {
        private final Int2ObjectOpenHashMap<Sole> soles = new Int2ObjectOpenHashMap<>();

        /**
         * Starts at Long.MIN_VALUE so the first budget() call always sees a new tick and resets
         * the count.
         */
        private long tick = Long.MIN_VALUE;
        private int prints;
    }

    /**
     * One foot track. last is where the current stride is measured from, load is the carried depth
     * (kept at or below 1), and left picks the side of the next print.
     */
    private static final class Sole {
        private class_243 last;
        private float load;
        private boolean left;
        private BloodType type = BloodType.RED;
    }

    public static void tick(class_1309 entity) {
        if (!(entity.method_37908() instanceof class_3218 level)
                || ((entity.field_6012 + entity.method_5628()) % CHECK_INTERVAL != 0)
                || !entity.method_24828() || entity.method_7325() || entity.method_5799()
                || !HemodynamicsConfig.get().footprints) {
            return;
        }

        BloodStainStore store = BloodSpillManager.storeIfLoaded(level);
        class_243 position = entity.method_19538();
        Feet feet = WORLDS.get(level);
        Sole sole = feet == null ? null : feet.soles.get(entity.method_5628());

        // Only a chunk that already holds blood can wet a sole.
        boolean onBlood = store != null && !store.inChunk(class_1923.method_8331(
                class_3532.method_15357(position.field_1352) >> 4,
                class_3532.method_15357(position.field_1350) >> 4)).isEmpty();
        // A sole is created only while standing in a bloody chunk. Its first sample only records
        // the position, so nothing is picked up or printed until a full stride later.
        if (sole == null) {
            if (!onBlood) {
                return;
            }

            feet = WORLDS.computeIfAbsent(level, ignored -> new Feet());
            sole = new Sole();
            sole.last = position;
            feet.soles.put(entity.method_5628(), sole);

            return;
        }

        // A foot only lands once it has covered a stride; a jump of more than four blocks restarts
        // the track.
        double dx = position.field_1352 - sole.last.field_1352;
        double dz = position.field_1350 - sole.last.field_1350;
        // For example, width 0.6 gives a stride of 0.36. Width 0.4 would give 0.24, which is
        // raised to the 0.3 floor.
        double stride = Math.max(0.3, entity.method_17681() * 0.6);
        if (dx * dx + dz * dz < stride * stride) {
            return;
        }
        // 16.0 is four blocks squared.
        if (dx * dx + dz * dz > 16.0) {
            sole.last = position;
            return;
        }
        // length is at least the stride, and the stride is at least 0.3, so the division is never
        // by zero.
        double length = Math.sqrt(dx * dx + dz * dz);
        class_243 heading = new class_243(dx / length, 0.0, dz / length);
        sole.last = position;

        // Strides alternate feet: toggled before use so consecutive prints never land on the same
        // spot.
        sole.left = !sole.left;
        class_243 paw = position.method_1019(side(entity, heading, sole.left));
        long now = level.method_8510();

        // Stepping in blood adds to the load and takes on that blood's type.
        if (onBlood) {
            // Blood is picked up at the offset foot position, not at the body centre.
            float picked = store.pickUp(paw, heading, now, BloodSpillManager.dryingTicks());
            if (picked > 0.0f) {
                sole.type = store.pickedType();
            }
            sole.load = Math.min(1.0f, sole.load + picked);
        }

        // The budget is only spent when a print is attempted. It counts the attempt even if no
        // surface is found beneath the foot.
        if (sole.load >= MIN_SOLE && store != null && budget(feet, now)
                && print(level, store, entity, position, heading, sole.left, sole.load, sole.type, now)) {
            // From a full load of 1.0 the prints run 1.0, 0.8, 0.64, and so on. The fifteenth
            // print is made at about 0.044, and after it the load is about 0.035, which is below
            // MIN_SOLE.
            sole.load *= PRINT_KEEP;
        }

        // A dry sole is kept while it still stands in a bloody chunk, so it can pick up blood
        // again.
        if (sole.load < MIN_SOLE && !onBlood) {
            feet.soles.remove(entity.method_5628());
        }
    }

    private static boolean budget(Feet feet, long now) {
        if (feet.tick != now) {
            feet.tick = now;
            feet.prints = 0;
        }

        // Post-increment allows exactly 12 prints per tick. The counter keeps rising past the cap
        // until the next tick resets it.
        return feet.prints++ < MAX_PRINTS_PER_TICK;
    }

    private static boolean print(class_3218 level, BloodStainStore store, class_1309 entity, class_243 position,
                                 class_243 heading, boolean left, float load, BloodType type, long now) {
        class_243 side = side(entity, heading, left);
        if (!fourLegged(entity)) {
            return stamp(level, store, entity, position.method_1019(side), heading, load, type, now);
        }

        // Four-leggers step in diagonal pairs: one print ahead on this side, one behind on the
        // other.
        class_243 ahead = heading.method_1021(entity.method_17681() * FOUR_LEGGED_REACH);
        boolean fore = stamp(level, store, entity, position.method_1019(ahead).method_1019(side), heading, load, type,
                now);
        // Subtracting both offsets puts the hind print behind the body and on the opposite side
        // from the fore print.
        boolean hind = stamp(level, store, entity, position.method_1020(ahead).method_1020(side), heading, load, type,
                now);

        // Succeeds if either print landed, so the load decays once per stride even when two prints
        // are laid.
        return fore || hind;
    }

    private static boolean stamp(class_3218 level, BloodStainStore store, class_1309 entity, class_243 paw,
                                 class_243 heading, float load, BloodType type, long now) {
        // The ray runs from 0.2 above the foot to 0.4 below it, so only a floor close under the
        // foot takes a print.
        class_3965 down = BloodSurfaces.raycast(level, paw.method_1031(0.0, 0.2, 0.0), paw.method_1031(0.0, -0.4, 0.0));
        if (down.method_17783() != class_239.class_240.field_1332 || down.method_17780() != class_2350.field_11036) {
            // No upward-facing block beneath the foot: nothing is laid.
            return false;
        }

        float width = entity.method_17681();
        // For example, width 0.6 two-legged gives 0.252, and width 2.0 gives 0.84, which is
        // clamped to 0.5.
        float size = class_3532.method_15363(width * (fourLegged(entity) ? FOUR_LEGGED_FOOT : TWO_LEGGED_FOOT),
                MIN_FOOT, MAX_FOOT);
        float angle = (float) Math.atan2(heading.field_1350, heading.field_1352);

        store.addPrint(class_2350.field_11036, down.method_17784(),
                BloodBlob.print(size, size, angle, load, entity.method_5628() * 31 + (int) now), type, now);

        return true;
    }

    private static boolean fourLegged(class_1309 entity) {
        // Creatures lower than 1.6 times their width count as four-legged and print front and rear
        // pairs; taller ones leave a single alternating track.
        return entity.method_17682() < entity.method_17681() * 1.6f;
    }

    // The stance offset for one foot: horizontal, perpendicular to the heading, on this foot's side.
    private static class_243 side(class_1309 entity, class_243 heading, boolean left) {
        double spread = entity.method_17681() * (fourLegged(entity) ? FOUR_LEGGED_SPREAD : TWO_LEGGED_SPREAD);
        // (-z, 0, x) is perpendicular to the unit heading, so the offset has length spread. The
        // sign chooses the side.
        return new class_243(-heading.field_1350, 0.0, heading.field_1352)
                .method_1021(left ? spread : -spread);
    }

    // Drops foot slots whose entity is gone or removed.
    static void prune(class_3218 level) {
        Feet feet = WORLDS.get(level);
        if (feet != null) {
            // Runs per known id, so a sole whose entity is gone or removed is dropped even while
            // it still carries blood.
            feet.soles.keySet().removeIf(id -> {
                class_1297 entity = level.method_8469(id);
                return entity == null || entity.method_31481();
            });
        }
    }

    static void unload(class_3218 level) {
        WORLDS.remove(level);
    }
}
