/*
 * Holds the mod settings in one shared instance that load replaces wholesale. load reads JSON from
 * the config folder with Gson and keeps defaults when the file is missing, unreadable or empty. It
 * then migrates and clamps the values in validate and immediately writes the normalized result
 * back. get hands out the current instance, and save writes that instance again, so in-memory
 * edits reach disk only through save.
 */
package lorvalin.hemodynamics.config;

import lorvalin.hemodynamics.Hemodynamics;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.architectury.platform.Platform;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Mod settings, stored as JSON in the config folder. */
public final class HemodynamicsConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Starts as defaults so get works before load. Because load swaps in a new object, references
     * taken earlier from get keep the old values.
     */
    private static HemodynamicsConfig current = new HemodynamicsConfig();

    /**
     * The field initializers act as defaults. Gson uses the no-argument constructor, so a key
     * missing from the file keeps its initial value here.
     */
    public boolean bleedFromDamage = true;
    public int dryingMinutes = 10;
    public int stainLifetimeMinutes = 0;
    public int fadeMinutes = 30;
    public int rainWashSeconds = 20;
    public int maxStainsPerChunk = 256;
    public int maxStainsPerWorld = 32768;
    public boolean footprints = true;
    public boolean renderBlood = true;
    public double dropletMultiplier = 1.0;
    /**
     * Both new and older files start below 3. validate runs each migration step once and raises
     * the version to 3.
     */
    public int configVersion = 0;

    public static HemodynamicsConfig get() {
        return current;
    }

    /**
     * 1200 ticks per minute, so the default 30 minutes gives 36000 ticks.
     */
    public int fadeTicks() {
        return this.fadeMinutes * 1200;
    }

    public static void load() {
        Path path = path();
        HemodynamicsConfig config = new HemodynamicsConfig();

        if (Files.isRegularFile(path)) {
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                HemodynamicsConfig loaded = GSON.fromJson(reader, HemodynamicsConfig.class);
                // Gson returns null for an empty file, and the defaults are kept in that case.
                if (loaded != null) config = loaded;
            } catch (IOException | RuntimeException e) {
                Hemodynamics.LOGGER.warn("Could not read {}; using defaults.", path, e);
            }
        }

        // Also runs on defaults, so a fresh file is written with configVersion 3 and clamped
        // values.
        config.validate();
        current = config;
        // Writes back even after a successful read, so migrated or clamped values and any keys
        // missing from the file are stored.
        save(path, config);
    }

    private void validate() {
        if (this.configVersion < 2) {
            // Replace the earlier default stain caps.
            if (this.maxStainsPerChunk == 48) this.maxStainsPerChunk = 256;
            if (this.maxStainsPerWorld == 8192) this.maxStainsPerWorld = 32768;
            this.configVersion = 2;
        }
        if (this.configVersion < 3) {
            // Replace the earlier default rain wash time.
            if (this.rainWashSeconds == 90) this.rainWashSeconds = 20;
            this.configVersion = 3;
        }

        this.dryingMinutes = Math.max(0, this.dryingMinutes);
        this.stainLifetimeMinutes = Math.max(0, this.stainLifetimeMinutes);
        this.fadeMinutes = Math.max(0, this.fadeMinutes);
        this.rainWashSeconds = Math.max(1, this.rainWashSeconds);
        // Clamped to 1 through 1024, so 5000 becomes 1024 and 0 becomes 1.
        this.maxStainsPerChunk = Math.max(1, Math.min(1024, this.maxStainsPerChunk));
        this.maxStainsPerWorld = Math.max(16, Math.min(1_000_000, this.maxStainsPerWorld));
        // NaN or infinity resets to 1.0, and a finite value is clamped to 0 through 4, so 7.5
        // becomes 4.0.
        this.dropletMultiplier = Double.isFinite(this.dropletMultiplier)
                ? Math.max(0d, Math.min(4d, this.dropletMultiplier)) : 1d;
    }

    public static void save() {
        save(path(), current);
    }

    private static void save(Path path, HemodynamicsConfig config) {
        try {
            // Failures are only logged, and the settings already in memory stay in effect.
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(config, writer);
            }
        } catch (IOException e) {
            Hemodynamics.LOGGER.warn("Could not save {}.", path, e);
        }
    }

    private static Path path() {
        // Falls back to ./config when no loader provides a config folder.
        Path directory;
        try {
            directory = Platform.getConfigFolder();
        } catch (RuntimeException noLoader) {
            directory = Path.of("config");
        }
        return directory.resolve("hemodynamics.json");
    }
}
