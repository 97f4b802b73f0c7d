/*
 * Collects the players tracking an entity from the tracker map exposed by
 * ChunkLoadingManagerAccessor, keyed by entity id, mapping each tracker listener to its player. An
 * empty set comes back when the chunk manager is not a class_3215 or the entity has no tracker.
 */
package lorvalin.hemodynamics.network;

import lorvalin.hemodynamics.mixin.ChunkLoadingManagerAccessor;
import lorvalin.hemodynamics.mixin.EntityTrackerAccessor;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.class_1297;
import net.minecraft.class_3215;
import net.minecraft.class_3222;

/**
 * Players currently tracking an entity, read from the entity's tracker in the
 * server chunk manager's chunk loading manager.
 */
public final class BloodPlayerLookup {
    private BloodPlayerLookup() {}

    public static Collection<class_3222> tracking(class_1297 entity) {
        if (!(entity.method_37908().method_8398() instanceof class_3215 manager)) {
            return Collections.emptySet();
        }
        var accessor = (ChunkLoadingManagerAccessor) manager.field_17254;
        EntityTrackerAccessor tracker = accessor.hemodynamics$getEntityTrackers().get(entity.method_5628());
        if (tracker == null) return Collections.emptySet();
        // LinkedHashSet keeps listener order and keeps each player once even if two listeners
        // yield the same one.
        Set<class_3222> players = new LinkedHashSet<>();
        tracker.hemodynamics$getListeners().forEach(player -> players.add(player.method_32311()));
        return players;
    }
}
