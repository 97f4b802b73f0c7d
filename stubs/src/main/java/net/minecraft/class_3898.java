package net.minecraft;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * Stand-in for Minecraft's ServerChunkLoadingManager (intermediary class_3898): keeps one entity
 * tracker per entity, whose listeners are the players within tracking range.
 */
public class class_3898 {
    /** Tracking range in blocks. */
    public static final double RANGE = 80.0;
    /** Called when a player starts tracking an entity (the host's start-tracking event). */
    public static BiConsumer<class_1297, class_3222> startTracking = (entity, player) -> {};

    private final class_3218 world;
    private final Int2ObjectMap<class_3208> field_18242 = new Int2ObjectOpenHashMap<>();

    public class_3898(class_3218 world) {
        this.world = world;
    }

    /** Brings every tracker up to date with the world's entities and players. */
    public void updateTracking() {
        field_18242.values().removeIf(tracker -> tracker.entity.method_31481());
        for (class_1297 entity : world.entities()) {
            if (entity.method_31481()) continue;
            class_3208 tracker = field_18242.computeIfAbsent(entity.method_5628(), id -> new class_3208(entity));
            List<class_3222> added = new ArrayList<>();
            for (class_3222 player : world.method_18456()) {
                if (player == entity) continue;
                // One fixed 80-block range for every entity; the real manager uses each entity
                // type's range, capped by view distance.
                boolean near = player.method_5858(entity) <= RANGE * RANGE;
                // Leaving range only drops the listener; the real tracker also stops tracking the
                // player and sends the entity's removal.
                if (near && tracker.field_18250.add(player.field_13987)) added.add(player);
                else if (!near) tracker.field_18250.remove(player.field_13987);
            }
            added.forEach(player -> startTracking.accept(entity, player));
        }
    }

    /** Stand-in for ServerChunkLoadingManager.EntityTracker (intermediary class_3898$class_3208). */
    public static class class_3208 {
        final class_1297 entity;
        private final Set<class_5629> field_18250 = new HashSet<>();

        class_3208(class_1297 entity) {
            this.entity = entity;
        }
    }
}
