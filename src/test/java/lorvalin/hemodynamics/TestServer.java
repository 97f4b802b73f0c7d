/*
 * Wraps a server from Game.startServer over a run folder and gives tests helpers to run commands
 * and collect their output, tick, add players whose payloads are logged, and find the first entity
 * of a type. All command output goes into one list that runAs clears before each command. close
 * stops the server, so instances fit try-with-resources.
 */
package lorvalin.hemodynamics;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_2168;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import standin.game.Game;

/** A stand-in dedicated server started the way the loader starts the mod, in a fresh run folder. */
public final class TestServer implements AutoCloseable {
    public final MinecraftServer server;
    public final class_3218 world;
    /** Payloads sent to players, as "player id". */
    public final List<String> payloads = new ArrayList<>();
    /**
     * Shared by every command source that run makes; runAs clears it first, so each returned copy
     * holds only that command's lines.
     */
    private final List<String> output = new ArrayList<>();

    private TestServer(MinecraftServer server) {
        this.server = server;
        this.world = server.getOverworld();
    }

    public static TestServer start() {
        try {
            // Each call gets a new temporary folder, so servers started this way share no saved
            // state.
            return start(Files.createTempDirectory("hemodynamics-run"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A server over the given run folder, e.g. one a stopped server saved into. */
    public static TestServer start(Path runDir) {
        return new TestServer(Game.startServer(runDir));
    }

    /** Runs a command as the console (level 4) and returns what it printed. */
    public List<String> run(String command) {
        return runAs(server.getCommandSource(output::add), command);
    }

    public List<String> runAs(class_2168 source, String command) {
        output.clear();
        server.execute(source, command);
        // A copy, so clearing the list for a later command does not change what was returned.
        return List.copyOf(output);
    }

    public void ticks(int count) {
        for (int i = 0; i < count; i++) server.tick();
    }

    public class_3222 join(String name) {
        // Each payload is logged as the name, a space and the id; the buffer is never read, so
        // payload contents are not kept.
        return server.addPlayer(name, (class_2960 id, net.minecraft.class_9129 buffer) -> payloads.add(name + " " + id));
    }

    @SuppressWarnings("unchecked")
    public <T extends class_1297> T first(class_1299<T> type) {
        // Matches the exact type through method_5864 and throws NoSuchElementException when the
        // world has no entity of that type.
        return (T) world.entities().stream().filter(e -> e.method_5864() == type).findFirst().orElseThrow();
    }

    @Override
    public void close() {
        server.stop();
    }
}
