package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.architectury.event.events.common.CommandRegistrationEvent;

import java.util.function.Consumer;

/** Stand-in for Minecraft's CommandManager (intermediary class_2170): the server's dispatcher, filled by the host and by the registration event. */
public class class_2170 {
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    public class_2170(Consumer<CommandDispatcher<class_2168>> vanilla) {
        vanilla.accept(dispatcher);
        // The handlers get null for the registry access and the environment, which Minecraft's
        // command manager provides.
        CommandRegistrationEvent.EVENT.invoker().register(dispatcher, null, null);
    }

    public static LiteralArgumentBuilder<class_2168> method_9247(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<class_2168> getDispatcher() { return dispatcher; }

    /** Runs the command; a syntax error or a command's failure is sent to the source as an error. Returns the result, 0 on failure. */
    public int execute(class_2168 source, String command) {
        try {
            return dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, source);
        } catch (CommandSyntaxException e) {
            source.sendMessage(e.getMessage());
        } catch (RuntimeException e) {
            source.sendMessage("An unexpected error occurred trying to execute that command: " + e);
        }
        return 0;
    }
}
