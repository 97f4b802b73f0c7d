package net.minecraft;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.server.MinecraftServer;

/**
 * Stand-in for Minecraft's ServerWorld (intermediary class_3218): a world of the server, with its
 * chunk manager (entity tracking), saved data, time and players; ticked by the server.
 */
public class class_3218 extends class_1937 {
    private final MinecraftServer server;
    private final class_5321<class_1937> key;
    private final class_3215 chunkManager = new class_3215(this);
    private final class_26 persistentStates;
    /** Holds the world's time, so it goes on where it was after a restart. */
    private final Path levelFile;

    public class_3218(MinecraftServer server, class_5321<class_1937> key, Path saveDir) {
        this.server = server;
        this.key = key;
        this.persistentStates = new class_26(saveDir.resolve("data"));
        this.levelFile = saveDir.resolve("level.dat");
        if (Files.exists(levelFile)) {
            try (var in = new DataInputStream(new GZIPInputStream(Files.newInputStream(levelFile)))) {
                // Time is read from the root compound, while Minecraft's level.dat keeps it inside
                // Data.
                time = class_2487.read(in).method_10537("Time");
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read " + levelFile, e);
            }
        }
    }

    /** Writes the world's saved data and its time. */
    public void save() {
        persistentStates.save();
        class_2487 level = new class_2487();
        level.method_10544("Time", time);
        try {
            Files.createDirectories(levelFile.getParent());
            try (var out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(levelFile)))) {
                level.write(out);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public MinecraftServer getServer() { return server; }

    public class_5321<class_1937> getRegistryKey() { return key; }

    public class_26 method_17983() { return persistentStates; }

    @Override public class_3215 method_8398() { return chunkManager; }

    public List<class_3222> method_18456() {
        List<class_3222> players = new ArrayList<>();
        for (class_1297 entity : entities()) {
            if (entity instanceof class_3222 player && !player.method_31481()) players.add(player);
        }
        return players;
    }

    /** One game tick: time moves on, every entity ticks, dead ones go, trackers are brought up to date. */
    public void tick() {
        // Only time, entities and tracking advance here; Minecraft's world tick also runs weather,
        // block ticks, chunks and more.
        time++;
        for (class_1297 entity : new ArrayList<>(entities())) {
            if (!entity.method_31481()) entity.method_5773();
        }
        entities().removeIf(class_1297::method_31481);
        chunkManager.field_17254.updateTracking();
    }

    @Override public String toString() { return "ServerLevel[" + key.getValue() + "]"; }
}
