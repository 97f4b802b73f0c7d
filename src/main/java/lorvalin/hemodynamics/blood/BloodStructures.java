/*
 * Finds where a blood path first lands and keeps stains that ride along on moving structures. land
 * tries an ordinary block raycast, then each sub-level found by SableCompat and each contraption
 * entity found by CreateCompat, and returns the lowest-cost hit as a Landing that can move normals
 * and directions between the hit's own frame and world space. storeFor sends a landing either to
 * the caller's world store or to a per-contraption store keyed by entity id. tick ages those
 * stores and pushes their changes to players tracking the entity, startTracking sends a full
 * snapshot to a new viewer, and disassemble hands the stains back to the world store.
 */
package lorvalin.hemodynamics.blood;

import lorvalin.hemodynamics.compat.CreateCompat;
import lorvalin.hemodynamics.compat.SableCompat;
import lorvalin.hemodynamics.network.BloodPlayerLookup;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;

import net.minecraft.class_1297;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3965;

import org.jetbrains.annotations.Nullable;

final class BloodStructures {
    /**
     * hit is in the surface's own frame and worldPoint is the same spot in world space; land sets
     * at most one of contraption and subLevel, and a plain block hit sets neither.
     */
    record Landing(class_3965 hit, class_243 worldPoint, @Nullable class_1297 contraption, @Nullable Object subLevel) {
        class_2350 face() {
            return hit.method_17780();
        }

        class_243 point() {
            return hit.method_17784();
        }

        // Face normal carried from the hit's local frame into world space.
        class_243 toWorldNormal() {
            var normal = class_243.method_24954(face().method_10163());
            if (contraption != null) {
                // The normal goes across as the difference of two transformed points, tip minus
                // base, so the contraption's translation cancels and only its turn remains.
                return CreateCompat.toWorld(contraption, point().method_1019(normal), 1.0F)
                        .method_1020(CreateCompat.toWorld(contraption, point(), 1.0F));
            }
            return subLevel != null ? SableCompat.directionToWorld(subLevel, normal) : normal;
        }

        // World-space direction carried into the hit surface's own frame.
        class_243 toSurface(class_243 direction) {
            if (contraption != null) {
                // Same point-difference trick in the other direction, anchored at worldPoint
                // because the input direction is a world direction.
                return CreateCompat.toLocal(contraption, worldPoint.method_1019(direction), 1.0F)
                        .method_1020(CreateCompat.toLocal(contraption, worldPoint, 1.0F));
            }
            return subLevel != null ? SableCompat.directionToPlot(subLevel, direction) : direction;
        }
    }

    /**
     * Returns null only when the block raycast and every structure raycast all miss.
     */
    @Nullable static Landing land(class_3218 level, class_243 from, class_243 to) {
        var block = BloodSurfaces.raycast(level, from, to);
        // Only block-type results count as landings; a miss result is dropped.
        Landing best = block.method_17783() == class_239.class_240.field_1332
                ? new Landing(block, block.method_17784(), null, null) : null;
        if (!SableCompat.PRESENT && !CreateCompat.PRESENT) return best;

        // Starting at Double.MAX_VALUE lets any structure hit win when no block was hit.
        var nearest = best == null ? Double.MAX_VALUE : from.method_1025(best.worldPoint());
        // The segment's box is grown by 0.5 so structures whose bounds only graze the path are
        // still tested.
        var swept = new class_238(from, to).method_1014(0.5);
        for (Object subLevel : SableCompat.intersecting(level, swept)) {
            // Both endpoints go into the sub-level's plot frame for the raycast, and the hit comes
            // back to world space so its cost is comparable with the other candidates.
            var hit = BloodSurfaces.raycast(level, SableCompat.toPlot(subLevel, from), SableCompat.toPlot(subLevel, to));
            if (hit.method_17783() != class_239.class_240.field_1332) continue;
            var worldPoint = SableCompat.toWorld(subLevel, hit.method_17784());
            var cost = from.method_1025(worldPoint);
            // The comparison is strict, so on a tie the earlier candidate stays: block, then
            // sub-level, then contraption.
            if (cost < nearest) {
                nearest = cost;
                best = new Landing(hit, worldPoint, null, subLevel);
            }
        }
        if (CreateCompat.PRESENT) {
            for (var contraption : level.method_8333(null, swept, CreateCompat::isContraption)) {
                var view = CreateCompat.liveView(contraption);
                // Contraptions are cast against their live view in local coordinates, mirroring
                // the sub-level pass.
                var hit = BloodSurfaces.raycast(view, CreateCompat.toLocal(contraption, from, 1.0F),
                        CreateCompat.toLocal(contraption, to, 1.0F));
                if (hit.method_17783() != class_239.class_240.field_1332) continue;
                var worldPoint = CreateCompat.toWorld(contraption, hit.method_17784(), 1.0F);
                var cost = from.method_1025(worldPoint);
                if (cost < nearest) {
                    nearest = cost;
                    best = new Landing(hit, worldPoint, contraption, null);
                }
            }
        }
        return best;
    }

    /**
     * Stores are keyed by entity id, and each entry also holds the entity so that an id reused by
     * another entity is caught by the identity checks below.
     */
    private final Int2ObjectOpenHashMap<Held> structures = new Int2ObjectOpenHashMap<>();

    BloodStainStore storeFor(Landing landing, BloodStainStore world) {
        var entity = landing.contraption();
        if (entity == null) return world;

        var held = structures.get(entity.method_5628());
        // An entry left by a different entity with the same id is replaced, dropping its stains.
        if (held == null || held.entity() != entity) {
            held = new Held(entity, new BloodStainStore(() -> {}, false));
            structures.put(entity.method_5628(), held);
        }
        return held.store();
    }

    /**
     * Each tick, every live store is aged and its removals and changes are drained and sent to the
     * players tracking its entity.
     */
    void tick(class_3218 level, long tick, int syncTicks, int lifetimeTicks) {
        if (structures.isEmpty()) return;

        var structureIterator = structures.values().iterator();
        while (structureIterator.hasNext()) {
            var held = structureIterator.next();
            // Entries whose entity fails either check are dropped from the map together with their
            // stains, and viewers get no removal message.
            if (held.entity().method_31481() || held.entity().method_37908() != level) {
                structureIterator.remove();
                continue;
            }

            held.store().tick(level, tick, 0, lifetimeTicks);
            var removed = held.store().drainRemoved();
            var changed = held.store().drainDirty(tick, syncTicks);
            // Both drains run before this check, so each tick's batch is taken whether or not
            // anything is sent.
            if (removed.isEmpty() && changed.isEmpty()) continue;

            // Each viewer gets removals before changed stains.
            for (var viewer : BloodPlayerLookup.tracking(held.entity())) {
                if (!removed.isEmpty()) BloodNetworking.sendStructureRemovals(viewer, held.entity().method_5628(), removed);
                if (!changed.isEmpty()) BloodNetworking.sendStructureStains(viewer, held.entity().method_5628(), false, changed);
            }
        }
    }

    void startTracking(class_1297 entity, class_3222 player, long tick, int syncTicks) {
        var held = structures.get(entity.method_5628());
        // Nothing is sent for a stale entry or an empty store.
        if (held == null || held.entity() != entity || held.store().isEmpty()) return;

        BloodNetworking.sendStructureStains(player, entity.method_5628(), true, held.store().snapshotAll(tick, syncTicks));
    }

    void disassemble(class_1297 entity, BloodStainStore world, long tick) {
        // The entry is removed before the placement check, so if placement is null the stains are
        // discarded rather than kept.
        var held = structures.remove(entity.method_5628());
        if (held == null || held.entity() != entity) return;

        var placement = CreateCompat.placement(entity);
        if (placement == null) return;
        // Each stain is rebuilt on the face whose direction the placed normal picks. Blob offsets
        // and headings are rebuilt as vectors from the old face's tangents, sent through
        // placement, then projected onto the new face's tangents. For example, angle 0 gives
        // heading oldU; if placement turns oldU into newV, the new angle is atan2(1, 0), which is
        // π/2.
        held.store().forEach(stain -> {
            var normal = placement.direction(class_243.method_24954(stain.face.method_10163()));
            var face = class_2350.method_10142(normal.field_1352, normal.field_1351, normal.field_1350);
            var oldU = BloodSurfaces.tangentU(stain.face);
            var oldV = BloodSurfaces.tangentV(stain.face);
            var newU = BloodSurfaces.tangentU(face);
            var newV = BloodSurfaces.tangentV(face);
            var blobs = new ArrayList<BloodBlob>(stain.blobs.size());
            for (var blob : stain.blobs) {
                var offset = placement.direction(oldU.method_1021(blob.offsetU()).method_1019(oldV.method_1021(blob.offsetV())));
                var heading = placement.direction(oldU.method_1021(Math.cos(blob.angle())).method_1019(oldV.method_1021(Math.sin(blob.angle()))));
                blobs.add(blob.placed((float) offset.method_1026(newU), (float) offset.method_1026(newV),
                        (float) Math.atan2(heading.method_1026(newV), heading.method_1026(newU))));
            }
            // The origin goes through placement as a point, not a direction, and the stain keeps
            // its original created value.
            world.adopt(face, placement.point(stain.origin), blobs, stain.value, stain.type, stain.created, tick);
        });
    }

    /**
     * Sums stain counts across every structure store.
     */
    int size() {
        var count = 0;
        for (var entry : structures.int2ObjectEntrySet()) {
            count += entry.getValue().store().size();
        }
        return count;
    }

    void clear() {
        // Empties each store but leaves the entries in the map.
        structures.values().forEach(held -> held.store().clear());
    }

    private record Held(class_1297 entity, BloodStainStore store) {
    }
}
