package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/** Stand-in for Minecraft's ServerCommandSource (intermediary class_2168): who runs a command, where, at what level, and where its output goes. */
public class class_2168 {
    private final MinecraftServer server;
    private final class_3218 world;
    private final class_243 position;
    @Nullable private final class_1297 entity;
    private final int level;
    private final Consumer<String> output;

    public class_2168(MinecraftServer server, class_3218 world, class_243 position, @Nullable class_1297 entity, int level, Consumer<String> output) {
        this.server = server;
        this.world = world;
        this.position = position;
        this.entity = entity;
        this.level = level;
        this.output = output;
    }

    public MinecraftServer getServer() { return server; }

    public class_3218 method_9225() { return world; }

    public class_243 getPosition() { return position; }

    @Nullable public class_1297 getEntity() { return entity; }

    public boolean method_9259(int level) { return this.level >= level; }

    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        // broadcastToOps is ignored; Minecraft also tells other operators when it is true.
        output.accept(feedback.get().getString());
    }

    public void method_9213(class_2561 message) {
        output.accept(message.getString());
    }

    public void sendMessage(String message) {
        output.accept(message);
    }
}
