/*
 * Holds the client's blood-graphics preferences in one shared instance, stored as pretty-printed
 * JSON through Gson. load reads the file when it exists and keeps defaults when the file is
 * absent, empty or unreadable. It then replaces null enum fields, installs the result as the
 * current instance and writes it straight back. get hands out that live object, so callers change
 * its public fields directly and must call save to persist them. reset and save also act on
 * whichever instance is current at the time.
 */
package lorvalin.hemodynamics.client.config;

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

/**
 * Client-side blood graphics preferences, saved to their own gson file in the
 * config folder.
 */
public final class BloodGraphics {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Starts as defaults, so get() before load() never returns null. load and reset swap the
     * reference instead of mutating it, so a reference taken earlier from get() is left pointing
     * at a detached object.
     */
    private static BloodGraphics current = new BloodGraphics();

    public Level droplets = Level.ON;
    public Distance stainDistance = Distance.NORMAL;
    public boolean bodyBlood = true;
    public boolean itemBlood = true;
    public Level waterClouds = Level.ON;
    public boolean flowing = true;

    public static BloodGraphics get() {
        return current;
    }

    /** Loads the file (filling missing values with defaults) and saves it back. */
    public static void load() {
        Path path = path();
        BloodGraphics loaded = new BloodGraphics();
        if (Files.isRegularFile(path)) {
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                // Gson builds the object through the no-argument constructor, so fields absent
                // from the JSON keep their initial values. An empty file yields null, which leaves
                // the defaults from the line above in place.
                BloodGraphics parsed = GSON.fromJson(reader, BloodGraphics.class);
                if (parsed != null) loaded = parsed;
            } catch (IOException | RuntimeException exception) {
                Hemodynamics.LOGGER.warn("Could not read {}; using defaults.", path, exception);
            }
        }
        // A key written as an explicit JSON null would leave an enum field null; sanitize restores
        // the default so later .next() or .multiplier calls do not fail.
        loaded.sanitize();
        current = loaded;
        // Saving at once writes any field the file lacked back with its default value.
        save();
    }

    public static void reset() {
        // Only these graphics fields return to defaults; nothing in HemodynamicsConfig changes.
        current = new BloodGraphics();
        save();
    }

    public static void save() {
        Path path = path();
        try {
            // A failure here is logged rather than thrown, so the in-memory values stay in effect
            // even when the file cannot be written.
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(current, writer);
            }
        } catch (IOException exception) {
            Hemodynamics.LOGGER.warn("Could not save {}.", path, exception);
        }
    }

    private void sanitize() {
        if (droplets == null) droplets = Level.ON;
        if (stainDistance == null) stainDistance = Distance.NORMAL;
        if (waterClouds == null) waterClouds = Level.ON;
    }

    private static Path path() {
        Path directory;
        try {
            directory = Platform.getConfigFolder();
        } catch (RuntimeException noLoader) {
            // Without a loader, fall back to a relative config folder.
            directory = Path.of("config");
        }
        return directory.resolve("hemodynamics-graphics.json");
    }

    /** How far world stains reach, in blocks. */
    public enum Distance {
        /**
         * Reach in blocks: 40, 72 and 96. next() steps NEAR, NORMAL, FAR and wraps back to NEAR.
         */
        NEAR(40),
        NORMAL(72),
        FAR(96);

        public final double blocks;

        Distance(double blocks) {
            this.blocks = blocks;
        }

        public Distance next() {
            return switch (this) {
                case NEAR -> NORMAL;
                case NORMAL -> FAR;
                case FAR -> NEAR;
            };
        }
    }

    /** Effect tiers: full, reduced or off. */
    public enum Level {
        /**
         * next() steps ON (1), REDUCED (0.5), OFF (0) and wraps back to ON.
         */
        ON(1F),
        REDUCED(0.5F),
        OFF(0F);

        /** Scale factor for this tier, from 0 to 1. */
        public final float multiplier;

        Level(float multiplier) {
            this.multiplier = multiplier;
        }

        public Level next() {
            return switch (this) {
                case ON -> REDUCED;
                case REDUCED -> OFF;
                case OFF -> ON;
            };
        }
    }
}
