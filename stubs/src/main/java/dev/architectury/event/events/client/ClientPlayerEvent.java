package dev.architectury.event.events.client;

import dev.architectury.event.Event;

import net.minecraft.class_746;

import org.jetbrains.annotations.Nullable;

/** Stand-in for Architectury's ClientPlayerEvent: the client's player left the world. */
public interface ClientPlayerEvent {
    Event<ClientPlayerQuit> CLIENT_PLAYER_QUIT = new Event<>(ClientPlayerQuit.class);

    interface ClientPlayerQuit {
        void quit(@Nullable class_746 player);
    }
}
