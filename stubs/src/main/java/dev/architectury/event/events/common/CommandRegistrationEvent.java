package dev.architectury.event.events.common;

import com.mojang.brigadier.CommandDispatcher;

import dev.architectury.event.Event;

import net.minecraft.class_2168;

/** Stand-in for Architectury's CommandRegistrationEvent: fired when the server builds its command tree. */
public interface CommandRegistrationEvent {
    Event<CommandRegistrationEvent> EVENT = new Event<>(CommandRegistrationEvent.class);

    /** The registry access and selection are not stood in: the host passes null for both. */
    void register(CommandDispatcher<class_2168> dispatcher, Object registry, Object selection);
}
