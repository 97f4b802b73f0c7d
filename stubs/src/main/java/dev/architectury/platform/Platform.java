package dev.architectury.platform;

import dev.architectury.utils.Env;

import java.nio.file.Path;
import java.util.Set;

/**
 * Stand-in for Architectury's Platform: the run folder is the system property
 * {@code standin.run} (default {@code run}), the side is {@code standin.side}.
 */
public final class Platform {
    private Platform() {}

    public static Path getGameFolder() {
        return Path.of(System.getProperty("standin.run", "run"));
    }

    public static Path getConfigFolder() {
        return getGameFolder().resolve("config");
    }

    public static Env getEnvironment() {
        return "client".equals(System.getProperty("standin.side")) ? Env.CLIENT : Env.SERVER;
    }

    /** Mods present: this mod, and any named in the system property {@code standin.mods} (comma-separated). */
    public static boolean isModLoaded(String id) {
        return id.equals("hemodynamics") || Set.of(System.getProperty("standin.mods", "").split(",")).contains(id);
    }
}
