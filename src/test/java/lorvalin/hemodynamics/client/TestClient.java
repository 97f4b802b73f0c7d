/*
 * Wraps a game client and its integrated server, started in a new temporary run folder, for the
 * client tests. run executes a command as the player and returns only the lines that command
 * printed. ticks advances the server, the client and one frame together, and frame exposes the
 * last frame's vertex count per render layer. close quits the game at most once, while the server
 * is still running.
 */
package lorvalin.hemodynamics.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

import standin.client.Frame;
import standin.game.Client;

/** The stand-in client with its integrated server, started the way the loader starts the mod, in a fresh run folder. */
public final class TestClient implements AutoCloseable {
    public final Client game;
    public final class_310 client;
    public final MinecraftServer server;
    public final class_3218 world;
    public final Path runDir;
    /**
     * Filled by the game's output callback; run clears it before each command so its copy holds
     * only that command's lines.
     */
    private final List<String> output = new ArrayList<>();

    static {
        // Iris is installed in the test game (its shader pack off until a test turns it on): the mod
        // reads the mods list once, when the first client builds its render layers.
        System.setProperty("standin.mods", System.getProperty("standin.mods", "") + ",iris");
    }

    private TestClient(Path runDir) {
        this.runDir = runDir;
        // output is already built here, because field initializers run before the constructor
        // body.
        this.game = Client.start(runDir, output::add);
        this.client = game.client;
        this.server = game.server;
        this.world = server.getOverworld();
    }

    public static TestClient start() {
        try {
            // Each client gets its own temporary folder, so config written by one test, such as
            // the graphics settings file, cannot leak into another.
            return new TestClient(Files.createTempDirectory("hemodynamics-client"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs a command as the player (level 4) and returns what it printed. */
    public List<String> run(String command) {
        output.clear();
        server.execute(game.source(), command);
        // Returned as a copy, so a later run clearing output cannot change a list a test still
        // holds.
        return List.copyOf(output);
    }

    /** Game ticks: the server, the client and a frame each. */
    public void ticks(int count) {
        for (int i = 0; i < count; i++) game.tick();
    }

    /** Vertices per render layer in the last frame. */
    public Map<String, Integer> frame() {
        return Frame.vertices();
    }

    @Override
    public void close() {
        // Guarded so a second close, or one after the server has stopped, does not quit again.
        if (server.isRunning()) game.quit();
    }
}
