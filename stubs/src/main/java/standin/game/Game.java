/*
 * Calls every main entrypoint once per process, then starts a server over the run folder with
 * three mobs near the spawn.
 */
package standin.game;

import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

import standin.loader.Loader;

/**
 * The stand-in game's start: the mod's {@code main} entrypoints are called once per process (as
 * the loader does before the game starts), then a server is made over the run folder.
 */
public final class Game {
    private static boolean initialized;

    private Game() {}

    /** Calls every {@code main} entrypoint, once. */
    public static synchronized void init() {
        if (initialized) return;
        initialized = true;
        for (Object entrypoint : Loader.entrypoints("main")) ((ModInitializer) entrypoint).onInitialize();
    }

    /**
     * A dedicated server over the run folder (config and world under it), after the entrypoints,
     * with a zombie, a pig and a skeleton near the spawn.
     */
    public static MinecraftServer startServer(Path runDir) {
        System.setProperty("standin.run", runDir.toString());
        if (System.getProperty("standin.side") == null) System.setProperty("standin.side", "server");
        init();
        MinecraftServer server = new MinecraftServer(runDir, VanillaCommands::register);
        class_3218 world = server.getOverworld();
        spawn(world, class_1299.ZOMBIE, 3.5, 64, 0.5);
        spawn(world, class_1299.PIG, -2.5, 64, 2.5);
        spawn(world, class_1299.SKELETON, 0.5, 64, 4.5);
        return server;
    }

    public static <T extends class_1297> T spawn(class_3218 world, class_1299<T> type, double x, double y, double z) {
        T entity = type.create(world);
        entity.setPos(x, y, z);
        world.spawnEntity(entity);
        return entity;
    }
}
