package net.fabricmc.fabric.api.networking.v1;

import dev.architectury.event.Event;

import net.minecraft.class_1297;
import net.minecraft.class_3222;

/** Stand-in for Fabric API's EntityTrackingEvents: a player starts tracking an entity. */
public final class EntityTrackingEvents {
    public static final Event<StartTracking> START_TRACKING = new Event<>(StartTracking.class);

    private EntityTrackingEvents() {}

    @FunctionalInterface
    public interface StartTracking {
        void onStartTracking(class_1297 trackedEntity, class_3222 player);
    }
}
