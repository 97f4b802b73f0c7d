package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3898;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

/**
 * Stand-in for Minecraft's MinecraftServer (its name is not obfuscated): the worlds (an overworld
 * and a nether, both flat), their ticks, the players, commands and saving. The host's loop calls
 * {@link #tick()}; the world and config live under the run folder.
 */
public class MinecraftServer {
    public static final class_5321<class_1937> OVERWORLD = class_5321.of(class_7924.WORLD, class_2960.method_60655("minecraft", "overworld"));
    public static final class_5321<class_1937> NETHER = class_5321.of(class_7924.WORLD, class_2960.method_60655("minecraft", "the_nether"));

    static {
        class_3898.startTracking = (entity, player) -> EntityTrackingEvents.START_TRACKING.invoker().onStartTracking(entity, player);
    }

    private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
    private final class_2170 commands;
    private boolean running = true;
    /** One tick of the whole game: the server's, or with a client in the process, the client's too. */
    public Runnable gameTick = this::tick;

    public MinecraftServer(Path runDir, Consumer<CommandDispatcher<class_2168>> vanillaCommands) {
        // Only these two worlds are made, unlike Minecraft, which also loads the end.
        for (class_5321<class_1937> key : List.of(OVERWORLD, NETHER)) {
            worlds.put(key, new class_3218(this, key, runDir.resolve("world").resolve(key.getValue().toString().replace(':', '_'))));
        }
        this.commands = new class_2170(vanillaCommands);
        worlds.values().forEach(world -> LifecycleEvent.SERVER_LEVEL_LOAD.invoker().act(world));
    }

    public class_3218 method_3847(class_5321<class_1937> key) { return worlds.get(key); }

    public class_3218 getOverworld() { return worlds.get(OVERWORLD); }

    public Iterable<class_3218> getWorlds() { return worlds.values(); }

    public class_2170 getCommandManager() { return commands; }

    public boolean isRunning() { return running; }

    /** Every world ticks, each followed by the post-tick event. */
    public void tick() {
        // Only the worlds tick here, unlike Minecraft's tick, which also runs autosaves and the
        // players' connections.
        for (class_3218 world : worlds.values()) {
            world.tick();
            TickEvent.SERVER_LEVEL_POST.invoker().tick(world);
        }
    }

    /** An operator (level 4) source at the overworld's spawn. */
    public class_2168 getCommandSource(Consumer<String> output) {
        return new class_2168(this, getOverworld(), new class_243(0.5, 64, 0.5), null, 4, output);
    }

    public int execute(class_2168 source, String command) {
        return commands.execute(source, command);
    }

    /** A player joins at the overworld's spawn; its payloads go to the connection. */
    public class_3222 addPlayer(String name, class_3244.Connection connection) {
        class_3222 player = new class_3222(getOverworld(), name, connection);
        player.setPos(0.5, 64, 0.5);
        getOverworld().spawnEntity(player);
        PlayerEvent.PLAYER_JOIN.invoker().join(player);
        return player;
    }

    public List<class_3222> getPlayers() {
        List<class_3222> players = new ArrayList<>();
        worlds.values().forEach(world -> players.addAll(world.method_18456()));
        return players;
    }

    public void removePlayer(class_3222 player) {
        PlayerEvent.PLAYER_QUIT.invoker().quit(player);
        player.discard();
        player.method_37908().removeEntity(player);
    }

    public void changeDimension(class_3222 player, class_5321<class_1937> destination) {
        class_3218 from = player.method_51469();
        from.removeEntity(player);
        method_3847(destination).spawnEntity(player);
        PlayerEvent.CHANGE_DIMENSION.invoker().change(player, from.getRegistryKey(), destination);
    }

    /** Writes every world's saved data and time. */
    public void save() {
        worlds.values().forEach(class_3218::save);
    }

    /** Saves, then unloads every world. */
    public void stop() {
        if (!running) return;
        running = false;
        save();
        worlds.values().forEach(world -> LifecycleEvent.SERVER_LEVEL_UNLOAD.invoker().act(world));
    }
}
