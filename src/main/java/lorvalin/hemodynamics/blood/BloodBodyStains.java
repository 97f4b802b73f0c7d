/*
 * Keeps blood stains and directional coats on living entities, per server world and entity id, and
 * sends them to the players who can see each entity. The add, wound and coat paths turn world
 * positions and directions into vectors in a frame that turns with the body's yaw. They merge into
 * a nearby entry or insert one under a cap, then set the entry's dirty flag. After each world tick
 * the code drops entries whose entity is gone or has moved to another world, and maintains each
 * entity once every ten ticks (weather, lifetime, changed gear). It then broadcasts entries that
 * are dirty and forgets entries that are empty. Wash progress is held as a checkpoint plus a
 * per-tick rate, so a snapshot lets the receiver work out how far the wash has gone.
 */
package lorvalin.hemodynamics.blood;

import lorvalin.hemodynamics.compat.ChromewareCompat;
import lorvalin.hemodynamics.config.HemodynamicsConfig;
import lorvalin.hemodynamics.debug.BloodPerf;
import lorvalin.hemodynamics.event.BloodEventPlatform;
import lorvalin.hemodynamics.network.BloodPlayerLookup;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.TickEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1738;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_7923;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Server-side tracker for blood on living bodies. A hit is stored as a point and normal in the
 * entity's body frame, so stains follow the body's rotation; stains on worn armour are dropped
 * when that armour changes.
 */
public final class BloodBodyStains {
    /** Stains kept per entity; beyond this the oldest one is dropped. */
    public static final int MAX_PER_ENTITY = 20;
    /** Directional coats kept per entity; beyond this the weakest one is replaced. */
    public static final int MAX_COATS_PER_ENTITY = 4;
    /**
     * Each entity is maintained once in this many ticks, offset by its id so the work is spread
     * across ticks.
     */
    private static final int MAINTENANCE_INTERVAL = 10;
    /** Ticks for water to wash blood off completely. */
    private static final int WATER_WASH_TICKS = 100;
    /**
     * Coats wash at the water rate only once the waterline reaches 70% of the entity's height;
     * stains instead compare their own height with the waterline.
     */
    private static final double IMMERSED_SHARE = 0.7;
    /**
     * A splash washes at 1/30 per tick, so blood with no wash progress is gone 30 ticks later.
     */
    private static final int SPLASH_WASH_TICKS = 30;
    /** Full rain washes blood off in a third of the configured rain wash time. */
    private static final int RAIN_WASH_DIVISOR = 3;
    /** Local-space distance within which a new hit joins an existing stain. */
    private static final double MERGE_DISTANCE = 0.14;
    /** How close two coat directions must be before they are merged into one coat. */
    private static final double COAT_MERGE_COSINE = 0.85;
    /**
     * This order sets the index of every recorded armour id in a coat and in its snapshots; stains
     * store the slot's enum ordinal instead.
     */
    private static final class_1304[] ARMOR = {class_1304.field_6166, class_1304.field_6172,
            class_1304.field_6174, class_1304.field_6169};

    /**
     * Each world maps entity ids to their tracked blood, and the whole map is dropped when the
     * world unloads.
     */
    private static final Map<class_3218, Map<Integer, Tracked>> WORLDS = new ConcurrentHashMap<>();

    private BloodBodyStains() {
    }

    public static void register() {
        TickEvent.SERVER_LEVEL_POST.register(BloodBodyStains::tick);
        LifecycleEvent.SERVER_LEVEL_UNLOAD.register(WORLDS::remove);
        // Send the current stains to a player who starts tracking the entity.
        BloodEventPlatform.registerStartTracking((tracked, viewer) -> {
            if (!(tracked.method_37908() instanceof class_3218 world)) {
                return;
            }
            Map<Integer, Tracked> entities = WORLDS.get(world);
            Tracked entry = entities == null ? null : entities.get(tracked.method_5628());
            // The identity check stops a different entity that now holds the same id from
            // receiving stale stains.
            if (entry == null || entry.entity != tracked || entry.isEmpty()) {
                return;
            }
            BloodNetworking.sendBodyStains(viewer, tracked.method_5628(), entry.type, entry.snapshots(),
                    entry.coatSnapshots());
        });
    }

    /**
     * Adds a stain at {@code worldPoint}, attached to worn armour where the hit lands on it.
     * {@code travel} is the direction the blood was travelling.
     */
    public static void add(class_1309 entity, class_243 worldPoint, class_243 travel, double value,
                           BloodType type) {
        add(entity, worldPoint, travel, value, type, true);
    }

    /** Adds a stain to the body itself; it never attaches to worn armour. */
    public static void wound(class_1309 entity, class_243 worldPoint, class_243 travel, double value,
                             BloodType type) {
        add(entity, worldPoint, travel, value, type, false);
    }

    /**
     * Always returns after either merging into one existing stain or inserting one new stain, and
     * marks the entry dirty either way.
     */
    private static void add(class_1309 entity, class_243 worldPoint, class_243 travel, double value,
                            BloodType type, boolean ontoArmor) {
        Tracked entry = track(entity);
        // track runs before the value check, so a zero-value hit can leave an empty entry; the
        // next tick removes it.
        if (entry == null || value <= 0) {
            return;
        }
        entry.mark(type);
        Quaternionf toBody = toBody(entity);
        // The offset is taken from the entity's position and then rotated, so the stain keeps its
        // place on the body as the body turns.
        class_243 bodyPoint = worldPoint.method_1020(entity.method_19538());
        Vector3f local = toBody.transform(new Vector3f((float) bodyPoint.field_1352, (float) bodyPoint.field_1351,
                (float) bodyPoint.field_1350));
        class_243 facing = BloodBallistics.normalized(travel.method_22882(), new class_243(0.0, 1.0, 0.0));
        Vector3f normal = toBody.transform(new Vector3f((float) facing.field_1352, (float) facing.field_1351,
                (float) facing.field_1350));
        // Size grows with the square root of the value and is clamped to 1..8: value 4 gives
        // round(1.5 + 2 × 0.9) = round(3.3) = 3, and value 100 gives round(10.5) = 11, clamped to
        // 8.
        int size = class_3532.method_15340(Math.round(1.5F + (float) Math.sqrt(value) * 0.9F), 1, 8);
        // The local height alone picks the armour slot; the rotation is about the vertical axis,
        // so local y is still the height above the entity's position.
        class_1304 slot = slotAt(entity, local.y);
        class_1799 armor = slot == null ? class_1799.field_8037 : entity.method_6118(slot);
        // armorSlot is the slot's ordinal on armour and -1 on the body, which keeps armour stains
        // and body stains from merging with each other.
        boolean onArmor = ontoArmor && armor.method_7909() instanceof class_1738;
        int armorSlot = onArmor ? slot.ordinal() : -1;
        for (Stain stain : entry.stains.values()) {
            // Merge with a nearby stain of the same type on the same surface.
            if (stain.armorSlot != armorSlot || stain.type != type) {
                continue;
            }
            float dx = stain.x - local.x;
            float dy = stain.y - local.y;
            float dz = stain.z - local.z;
            // The squared distances are compared, so a stain within 0.14 (squared 0.0196) in body
            // space takes the hit.
            if (class_3532.method_27285(dx) + class_3532.method_27285(dy) + class_3532.method_27285(dz)
                    < MERGE_DISTANCE * MERGE_DISTANCE) {
                // The merged stain keeps its first position and normal and grows by one above the
                // larger of the two sizes: sizes 3 and 5 give 6, and it never goes above 8.
                stain.size = Math.min(8, Math.max(stain.size, size) + 1);
                stain.freshen(entity.method_37908().method_8510());
                entry.dirty = true;
                return;
            }
        }
        // The map keeps insertion order and merges do not re-insert, so the first value is the
        // stain created earliest, even if it was freshened later.
        if (entry.stains.size() >= MAX_PER_ENTITY) {
            Iterator<Stain> oldest = entry.stains.values().iterator();
            oldest.next();
            oldest.remove();
        }
        // nextId is shared by stains and coats, so ids are unique across both within one entity.
        Stain stain = new Stain(entry.nextId++, type, local, normal, size, armorSlot,
                onArmor ? armor.method_7909() : null, entity.method_59922().method_43054(),
                entity.method_37908().method_8510());
        entry.stains.put(stain.id, stain);
        entry.dirty = true;
    }

    /** Coats the entity from the direction of {@code source}, without weapon coverage. */
    public static void coat(class_1309 entity, class_243 source, double intensity, BloodType type) {
        coat(entity, source, intensity, null, type);
    }

    /**
     * Coats the entity from the direction of {@code source}, including its worn armour.
     * {@code weapon} holds the coverage added to each held item (main hand, off hand), or null.
     */
    public static void coat(class_1309 entity, class_243 source, double intensity, float[] weapon, BloodType type) {
        coat(entity, source, intensity, weapon, type, armorIds(entity));
    }

    /** Coats the entity with its own blood; worn armour is not recorded. */
    public static void coatOwn(class_1309 entity, class_243 source, double intensity, BloodType type) {
        // All-zero armour ids mean no armour was recorded; dropRemoved skips zeros, and such coats
        // merge only with other coats that also have all-zero ids.
        coat(entity, source, intensity, null, type, new int[ARMOR.length]);
    }

    private static void coat(class_1309 entity, class_243 source, double intensity, float[] weapon, BloodType type,
                             int[] armor) {
        Tracked entry = track(entity);
        // Very faint coats (intensity 0.02 or less) are ignored unless weapon coverage comes with
        // them.
        if (entry == null || (intensity <= 0.02 && weapon == null)) {
            return;
        }
        entry.mark(type);
        // The direction runs from the centre of the bounding box toward the source; a source
        // almost at that centre counts as straight up.
        class_243 bodyCentre = entity.method_5829().method_1005();
        class_243 toward = source.method_1020(bodyCentre);
        if (toward.method_1027() < 1.0E-6) {
            toward = new class_243(0.0, 1.0, 0.0);
        }
        class_243 normal = toward.method_1029();
        // Only a rotation is applied, so local stays a unit vector, now in body space.
        Vector3f local = toBody(entity).transform(new Vector3f((float) normal.field_1352, (float) normal.field_1351,
                (float) normal.field_1350));
        int[] hands = handIds(entity);
        float amount = (float) Math.max(0.0, Math.min(1.0, intensity));
        for (Coat coat : entry.coats.values()) {
            // Only a coat of the same type, a similar direction and the same worn armour is merged.
            if (coat.type != type || coat.direction.dot(local) < COAT_MERGE_COSINE || !Arrays.equals(coat.armor, armor)) {
                continue;
            }
            float total = coat.intensity + amount;
            // With nothing to weigh, keep the old direction instead of normalizing a zero vector.
            if (total > 0) {
                // The direction becomes an intensity-weighted average, changed in place: an old
                // coat of 0.5 and a new hit of 0.5 end up on the normalized midpoint; local is
                // copied so it stays unchanged.
                coat.direction.mul(coat.intensity).add(new Vector3f(local).mul(amount)).normalize();
            }
            // The direction is weighted by the uncapped amounts, but the stored intensity is
            // capped at 1.
            coat.intensity = Math.min(1.0F, total);
            // The contents are already equal; the newly built array takes the place of the held
            // one.
            coat.armor = armor;
            for (int hand = 0; hand < hands.length; hand++) {
                // A hand whose recorded id differs from the current one loses its coverage first;
                // this covers blades (-2) and ids already marked REMOVED.
                if (coat.hands[hand] != hands[hand]) {
                    // A different held item starts without weapon coverage.
                    coat.weapon[hand] = 0;
                }
                if (weapon != null) {
                    coat.weapon[hand] = Math.min(1.0F, coat.weapon[hand] + weapon[hand]);
                }
            }
            coat.hands = hands;
            coat.freshen(entity.method_37908().method_8510());
            entry.dirty = true;
            return;
        }
        Coat coat = new Coat(entry.nextId++, type, local, amount, entity.method_59922().method_43054(), armor, hands,
                entity.method_37908().method_8510());
        if (weapon != null) {
            // Coverage from a single hit is capped at 1 for each hand.
            for (int hand = 0; hand < hands.length; hand++) coat.weapon[hand] = Math.min(1.0F, weapon[hand]);
        }
        // At four coats the weakest is found by strength, the larger of intensity and both hand
        // coverages. With strengths 0.3, 0.5, 0.6 and 0.9, a new coat of 0.2 is dropped and one of
        // 0.3 replaces the 0.3 coat, since ties replace.
        if (entry.coats.size() >= MAX_COATS_PER_ENTITY) {
            Coat weakest = null;
            // Replace the weakest coat, unless the new one is weaker still.
            for (Coat held : entry.coats.values()) {
                if (weakest == null || held.strength() < weakest.strength()) {
                    weakest = held;
                }
            }
            if (weakest.strength() > coat.strength()) return;
            entry.coats.remove(weakest.id);
        }
        entry.coats.put(coat.id, coat);
        entry.dirty = true;
    }

    /**
     * Returns null for a null entity, for one where method_7325 is true, or outside a class_3218
     * world. If another entity object holds the same id, compute replaces its entry, which
     * discards the old blood.
     */
    private static Tracked track(class_1309 entity) {
        if (entity == null || entity.method_7325() || !(entity.method_37908() instanceof class_3218 world)) {
            return null;
        }
        return WORLDS.computeIfAbsent(world, ignored -> new ConcurrentHashMap<>())
                .compute(entity.method_5628(), (id, existing) -> existing != null && existing.entity == entity
                        ? existing
                        : new Tracked(entity));
    }

    /**
     * Forgets a whole world's blood and sends empty lists for every live, non-empty entity so
     * viewers clear what they show.
     */
    static void clear(class_3218 world) {
        Map<Integer, Tracked> entities = WORLDS.remove(world);
        if (entities == null) {
            return;
        }
        for (Tracked entry : entities.values()) {
            if (!entry.entity.method_31481() && !entry.isEmpty()) {
                broadcast(entry.entity, entry.type, List.of(), List.of());
            }
        }
    }

    private static Quaternionf toBody(class_1309 entity) {
        // The rotation is about Y by -(180 - field_6283) degrees: 180 gives no rotation and 0
        // gives a half turn. Pitch is ignored, so heights are kept.
        return new Quaternionf().rotationY((float) Math.toRadians(-(180.0F - entity.field_6283)));
    }

    private static int[] armorIds(class_1309 entity) {
        int[] ids = new int[ARMOR.length];
        for (int index = 0; index < ARMOR.length; index++) {
            class_1792 item = entity.method_6118(ARMOR[index]).method_7909();
            // Only class_1738 items get their registry id; every other slot records 0, which later
            // counts as nothing worn.
            ids[index] = item instanceof class_1738 ? class_7923.field_41178.method_10206(item) : 0;
        }
        return ids;
    }

    /** Registry ids of the main-hand and off-hand items, with -2 for a hand that has blades out. */
    private static int[] handIds(class_1309 entity) {
        int[] ids = {class_7923.field_41178.method_10206(entity.method_6047().method_7909()),
                class_7923.field_41178.method_10206(entity.method_6079().method_7909())};
        for (int hand = 0; hand < ids.length; hand++) {
            class_1306 arm = hand == 0 ? entity.method_6068() : entity.method_6068().method_5928();
            // bladesOut may return null, and Boolean.TRUE.equals treats that as false; hand 0 uses
            // the arm from method_6068 and hand 1 the opposite arm.
            if (Boolean.TRUE.equals(ChromewareCompat.bladesOut(entity, arm))) {
                ids[hand] = BloodBodyCoatSnapshot.BLADE;
            }
        }
        return ids;
    }

    private static class_1304 slotAt(class_1309 entity, float localY) {
        // The height fraction uses a floor of 0.1 for the divisor. For an entity 1.8 tall, local y
        // 1.5 gives 0.83 (field_6169) and 0.5 gives 0.28 (field_6172); anything below 0.18,
        // including negative heights, falls to field_6166.
        float fraction = localY / Math.max(0.1F, entity.method_17682());
        if (fraction >= 0.78F) return class_1304.field_6169;
        if (fraction >= 0.45F) return class_1304.field_6174;
        if (fraction >= 0.18F) return class_1304.field_6172;
        return class_1304.field_6166;
    }

    private static void tick(class_3218 world) {
        long start = System.nanoTime();
        try {
            tickTimed(world);
        } finally {
            BloodPerf.SERVER_TICK.end(start);
        }
    }

    private static void tickTimed(class_3218 world) {
        Map<Integer, Tracked> entities = WORLDS.get(world);
        if (entities == null || entities.isEmpty()) {
            return;
        }
        long now = world.method_8510();
        Iterator<Tracked> iterator = entities.values().iterator();
        while (iterator.hasNext()) {
            Tracked entry = iterator.next();
            class_1309 entity = entry.entity;
            // Entries are dropped when method_31481 is true or the entity has left this world; the
            // ConcurrentHashMap iterator supports this removal.
            if (entity.method_31481() || entity.method_37908() != world) {
                iterator.remove();
                continue;
            }
            // Maintenance is staggered across entities by their ids.
            if ((entity.method_5628() + now) % MAINTENANCE_INTERVAL == 0 && !entry.isEmpty()) {
                maintain(world, entry, now);
            }
            if (entry.dirty) {
                // The flag is cleared before sending, so anything that marks the entry dirty
                // during the send goes out on the next tick.
                entry.dirty = false;
                broadcast(entity, entry.type, entry.snapshots(), entry.coatSnapshots());
            }
            // Removal comes after the broadcast, so an entry that maintenance emptied first sends
            // its empty state.
            if (entry.isEmpty()) {
                iterator.remove();
            }
        }
    }

    /** Advances weather, gameplay lifetime, and worn-gear removal for one tracked creature. */
    private static void maintain(class_3218 world, Tracked entry, long now) {
        class_1309 entity = entry.entity;
        // Rain is also sampled at the block at the top of the bounding box, so the entity counts
        // as in rain if either its own block or that one gets rain.
        class_2338 top = class_2338.method_49637(entity.method_23317(), entity.method_5829().field_1325,
                entity.method_23321());
        // Rain rate = share × 3 / (rainWashSeconds × 20). Full rain with 60 seconds gives 3 / 1200
        // = 0.0025 per tick, a full wash in 400 ticks (20 s). The max with 1 guards a zero
        // setting.
        float rain = Math.max(BloodRain.share(world, entity.method_24515()),
                BloodRain.share(world, top)) * RAIN_WASH_DIVISOR
                / Math.max(1, HemodynamicsConfig.get().rainWashSeconds * 20);
        // The waterline is the fluid height from method_5861 while method_5799 is true, otherwise
        // 0.
        double waterline = entity.method_5799() ? entity.method_5861(class_3486.field_15517) : 0;
        // Water washes at no less than 1/100 per tick, or at the rain rate if that is faster.
        float water = Math.max(rain, 1.0F / WATER_WASH_TICKS);
        for (Stain stain : entry.stains.values()) {
            // Stains below the waterline take the water rate. weather reports a change only when
            // the rate really changes, so a steady rate does not resend.
            entry.dirty |= stain.weather(now, stain.y < waterline ? water : rain);
        }
        boolean immersed = waterline >= entity.method_17682() * IMMERSED_SHARE;
        for (Coat coat : entry.coats.values()) {
            entry.dirty |= coat.weather(now, immersed ? water : rain);
        }

        // Stains and coats share the lifetime of floor blood.
        int lifetime = BloodSpillManager.lifetimeTicks();
        // Washed-out entries and entries older than the floor-blood lifetime are removed; a
        // lifetime of zero or less turns off the age limit.
        entry.dirty |= entry.stains.values().removeIf(s -> s.gone(now, lifetime));
        entry.dirty |= entry.coats.values().removeIf(c -> c.gone(now, lifetime));
        // Armour stains vanish once their slot holds a different item; a new piece of the same
        // item keeps them.
        if (entry.stains.values().removeIf(s -> s.armorSlot >= 0
                && entity.method_6118(class_1304.values()[s.armorSlot]).method_7909() != s.armorItem)) {
            entry.dirty = true;
        }
        int[] armor = armorIds(entity);
        int[] hands = handIds(entity);
        for (Coat coat : entry.coats.values()) {
            // Changed armour slots are marked REMOVED once, and marked slots are skipped after
            // that, so each removal makes the entry dirty only once.
            entry.dirty |= dropRemoved(coat.armor, armor);
            if (dropRemoved(coat.hands, hands)) {
                entry.dirty = true;
                for (int hand = 0; hand < hands.length; hand++) {
                    // A hand whose item was removed also loses its weapon coverage.
                    if (coat.hands[hand] == BloodBodyCoatSnapshot.REMOVED) coat.weapon[hand] = 0;
                }
            }
        }
        // Coats with no coverage left are removed.
        entry.dirty |= entry.coats.values().removeIf(c -> c.strength() <= 0);
    }

    /** Washes blood on entities touching {@code box} at no less than the splash rate. */
    static void splash(class_3218 world, class_238 box) {
        // Only wash rates change here; the dirty flags set here go out on the next world tick.
        Map<Integer, Tracked> entities = WORLDS.get(world);
        if (entities == null) {
            return;
        }
        long now = world.method_8510();
        float rate = 1.0F / SPLASH_WASH_TICKS;
        for (Tracked entry : entities.values()) {
            if (entry.entity.method_31481() || !entry.entity.method_5829().method_994(box)) {
                continue;
            }
            // splash only ever raises a rate, so faster washing already under way is kept.
            for (Stain stain : entry.stains.values()) entry.dirty |= stain.splash(now, rate);
            for (Coat coat : entry.coats.values()) entry.dirty |= coat.splash(now, rate);
        }
    }

    /** Marks recorded ids that are no longer present as -1; returns whether any changed. */
    private static boolean dropRemoved(int[] recorded, int[] current) {
        // Example: recorded {5, 0, 7} with current {5, 3, 9} becomes {5, 0, REMOVED}; the zero
        // slot stays 0 even though something is now worn there.
        boolean changed = false;
        for (int index = 0; index < recorded.length; index++) {
            if (recorded[index] != 0 && recorded[index] != BloodBodyCoatSnapshot.REMOVED && recorded[index] != current[index]) {
                recorded[index] = BloodBodyCoatSnapshot.REMOVED;
                changed = true;
            }
        }
        return changed;
    }

    private static void broadcast(class_1297 entity, BloodType type, List<BloodBodyStainSnapshot> stains,
                                  List<BloodBodyCoatSnapshot> coats) {
        for (class_3222 viewer : BloodPlayerLookup.tracking(entity)) {
            BloodNetworking.sendBodyStains(viewer, entity.method_5628(), type, stains, coats);
        }
        // An entity that is itself a class_3222 also receives its own blood.
        if (entity instanceof class_3222 self) {
            BloodNetworking.sendBodyStains(self, entity.method_5628(), type, stains, coats);
        }
    }

    private static final class Tracked {
        private final class_1309 entity;
        /**
         * Insertion order lets add evict the stain created earliest.
         */
        private final LinkedHashMap<Integer, Stain> stains = new LinkedHashMap<>();
        private final LinkedHashMap<Integer, Coat> coats = new LinkedHashMap<>();
        /**
         * One id counter serves both stains and coats.
         */
        private int nextId;
        /**
         * Set whenever what viewers would receive changes; the tick loop clears it when it
         * broadcasts.
         */
        private boolean dirty;
        private BloodType type = BloodType.RED;

        private Tracked(class_1309 entity) {
            this.entity = entity;
        }

        /** The most recent blood type colours all of the entity's blood. */
        private void mark(BloodType landed) {
            if (landed != type) {
                type = landed;
                dirty = true;
            }
        }

        private boolean isEmpty() {
            return stains.isEmpty() && coats.isEmpty();
        }

        private List<BloodBodyStainSnapshot> snapshots() {
            // Snapshots carry age, drying ticks, the current wash and the wash rate at this world
            // time, so a receiver can advance drying and washing by itself.
            long now = entity.method_37908().method_8510();
            int drying = BloodSpillManager.dryingTicks();
            List<BloodBodyStainSnapshot> snapshots = new ArrayList<>(stains.size());
            for (Stain stain : stains.values()) {
                snapshots.add(new BloodBodyStainSnapshot(stain.id, stain.type, stain.x, stain.y, stain.z,
                        stain.normalX, stain.normalY, stain.normalZ, stain.size, stain.armorSlot,
                        stain.seed, stain.age(now), drying, stain.washAt(now), stain.washRate));
            }
            return snapshots;
        }

        private List<BloodBodyCoatSnapshot> coatSnapshots() {
            long now = entity.method_37908().method_8510();
            int drying = BloodSpillManager.dryingTicks();
            List<BloodBodyCoatSnapshot> snapshots = new ArrayList<>(coats.size());
            for (Coat coat : coats.values()) {
                snapshots.add(new BloodBodyCoatSnapshot(coat.id, coat.type, coat.direction.x, coat.direction.y,
                        coat.direction.z, coat.intensity, coat.seed, coat.age(now), drying,
                        coat.washAt(now), coat.washRate,
                        coat.armor.clone(), coat.hands.clone(), coat.weapon.clone()));
            }
            return snapshots;
        }
    }

    /** Age and wash progress shared by stains and coats. */
    private static abstract class Wet {
        /**
         * Wash is a checkpoint value at washSince plus washRate per tick: 0.2 at tick 100 with
         * rate 0.01 gives 0.7 at tick 150, capped at 1.
         */
        long created;
        private float wash;
        private long washSince;
        float washRate;
        private boolean splashed;

        Wet(long now) {
            this.created = now;
            this.washSince = now;
        }

        int age(long now) {
            // Age is never negative and is capped at Integer.MAX_VALUE.
            return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, now - created));
        }

        float washAt(long now) {
            return Math.min(1.0F, wash + washRate * Math.max(0L, now - washSince));
        }

        /**
         * Age and wash restart, but washRate stays, so fresh blood keeps washing at whatever rate
         * was last set.
         */
        void freshen(long now) {
            created = now;
            wash = 0.0F;
            washSince = now;
            splashed = false;
        }

        boolean weather(long now, float rate) {
            // Splashed blood ignores weather until it is freshened; rates within 1e-7 of each
            // other count as unchanged.
            if (splashed || Math.abs(rate - washRate) < 1.0E-7F) {
                return false;
            }
            setRate(now, rate);
            return true;
        }

        /** Raises the wash rate; weather no longer changes it until the blood is freshened. */
        boolean splash(long now, float rate) {
            if (washRate >= rate) {
                return false;
            }
            setRate(now, rate);
            splashed = true;
            return true;
        }

        private void setRate(long now, float rate) {
            // The wash done so far is saved at the old rate before the new rate starts: 0.3 at
            // rate 0.01, switched at tick 50, stays 0.3 and then grows at the new rate.
            wash = washAt(now);
            washSince = now;
            washRate = rate;
        }

        boolean gone(long now, int lifetime) {
            // && binds tighter than ||: the entry is gone once fully washed, or once it is older
            // than a positive lifetime.
            return washAt(now) >= 1.0F || lifetime > 0 && now - created > lifetime;
        }
    }

    /** One stain, as a point and normal in body space. */
    private static final class Stain extends Wet {
        private final int id;
        private final BloodType type;
        private final float x;
        private final float y;
        private final float z;
        private final float normalX;
        private final float normalY;
        private final float normalZ;
        /**
         * This is the slot ordinal, or -1 for a stain on the body.
         */
        private final int armorSlot;
        /**
         * The item worn when the stain landed, null on the body; maintain compares it by identity
         * with what the slot holds now.
         */
        private final class_1792 armorItem;
        private final int seed;
        /**
         * Size can change only through merging and stays within 1..8.
         */
        private int size;

        private Stain(int id, BloodType type, Vector3f local, Vector3f normal, int size, int armorSlot,
                      class_1792 armorItem, int seed, long now) {
            super(now);
            this.id = id;
            this.type = type;
            x = local.x;
            y = local.y;
            z = local.z;
            normalX = normal.x;
            normalY = normal.y;
            normalZ = normal.z;
            this.size = size;
            this.armorSlot = armorSlot;
            this.armorItem = armorItem;
            this.seed = seed;
        }
    }

    /** A directional coat of blood over the body, its worn armour and its held items. */
    private static final class Coat extends Wet {
        private final int id;
        private final BloodType type;
        /**
         * A unit vector in body space that merges change in place.
         */
        private final Vector3f direction;
        private final int seed;
        private float intensity;
        /**
         * Ids follow the order of ARMOR: 0 means nothing was recorded, and REMOVED means the piece
         * has changed since.
         */
        private int[] armor;
        /**
         * The main-hand and off-hand item ids, BLADE for a hand with blades out, or REMOVED.
         */
        private int[] hands;
        /**
         * Coverage from 0 to 1 for each held item, cleared when that hand's item changes.
         */
        private final float[] weapon = new float[BloodBodyCoatSnapshot.HANDS];

        private Coat(int id, BloodType type, Vector3f direction, float intensity, int seed, int[] armor,
                     int[] hands, long now) {
            super(now);
            this.id = id;
            this.type = type;
            this.direction = new Vector3f(direction).normalize();
            this.intensity = intensity;
            this.seed = seed;
            this.armor = armor;
            this.hands = hands;
        }

        private float strength() {
            // Strength decides which coat is replaced at the cap, and a coat with zero strength is
            // removed during maintenance.
            return Math.max(intensity, Math.max(weapon[0], weapon[1]));
        }
    }
}
