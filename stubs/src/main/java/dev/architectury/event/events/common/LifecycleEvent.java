package dev.architectury.event.events.common;

import dev.architectury.event.Event;

import net.minecraft.class_3218;

/** Stand-in for Architectury's LifecycleEvent: a server world loaded or unloaded. */
public interface LifecycleEvent {
    Event<ServerLevelState> SERVER_LEVEL_LOAD = new Event<>(ServerLevelState.class);
    Event<ServerLevelState> SERVER_LEVEL_UNLOAD = new Event<>(ServerLevelState.class);

    interface ServerLevelState {
        void act(class_3218 world);
    }
}
