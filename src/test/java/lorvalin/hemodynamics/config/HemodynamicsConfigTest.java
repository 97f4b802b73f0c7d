/*
 * Points the run folder at a temporary directory, then writes settings files by hand and reloads
 * them to check defaults, migration from configVersion 0 to 3, clamping, and the rewrite of a
 * broken file. Every test writes or deletes the file first, so the order the tests run in does not
 * matter; restore deletes the file and reloads, so later test classes see defaults.
 */
package lorvalin.hemodynamics.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.architectury.platform.Platform;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** S2: the settings file is read, migrated, clamped and rewritten. */
class HemodynamicsConfigTest {
    private static String previousRun;
    private static Path file;

    @BeforeAll
    static void runFolder() throws Exception {
        previousRun = System.getProperty("standin.run");
        // Set before getConfigFolder is called, which is where the file path below comes from.
        System.setProperty("standin.run", Files.createTempDirectory("hemodynamics-config").toString());
        file = Platform.getConfigFolder().resolve("hemodynamics.json");
    }

    @AfterAll
    static void restore() throws Exception {
        // Back to the defaults, for the tests that run after this one.
        Files.deleteIfExists(file);
        HemodynamicsConfig.load();
        // With no earlier value, the temporary path stays set.
        if (previousRun != null) System.setProperty("standin.run", previousRun);
    }

    @Test
    void firstLoadWritesTheDefaults() throws Exception {
        Files.deleteIfExists(file);
        HemodynamicsConfig.load();
        String written = Files.readString(file);
        assertTrue(written.contains("\"maxStainsPerChunk\": 256") && written.contains("\"configVersion\": 3"), written);
    }

    @Test
    void oldDefaultsAreMigratedAndChosenValuesKept() throws Exception {
        Files.createDirectories(file.getParent());
        // At version 0, the 48, 8192 and 90 here come back as 256, 32768 and 20, while fadeMinutes
        // 5 is kept.
        Files.writeString(file, "{\"maxStainsPerChunk\": 48, \"maxStainsPerWorld\": 8192, \"rainWashSeconds\": 90, \"fadeMinutes\": 5, \"configVersion\": 0}");
        HemodynamicsConfig.load();
        HemodynamicsConfig config = HemodynamicsConfig.get();
        assertEquals(256, config.maxStainsPerChunk);
        assertEquals(32768, config.maxStainsPerWorld);
        assertEquals(20, config.rainWashSeconds);
        assertEquals(5, config.fadeMinutes);
        assertEquals(3, config.configVersion);
        assertTrue(Files.readString(file).contains("\"maxStainsPerChunk\": 256"));
    }

    @Test
    void aMigratedFileKeepsAnOldDefaultTheUserChoseAgain() throws Exception {
        Files.createDirectories(file.getParent());
        // At version 3 no migration runs, so the same 48 stands.
        Files.writeString(file, "{\"maxStainsPerChunk\": 48, \"configVersion\": 3}");
        HemodynamicsConfig.load();
        assertEquals(48, HemodynamicsConfig.get().maxStainsPerChunk);
    }

    @Test
    void outOfRangeValuesAreClamped() throws Exception {
        Files.createDirectories(file.getParent());
        // Each value lands on its bound: 5000 becomes 1024, 2 becomes 16, 0 becomes 1, -3 becomes
        // 0, and 9.0 becomes 4.0.
        Files.writeString(file, "{\"maxStainsPerChunk\": 5000, \"maxStainsPerWorld\": 2, \"rainWashSeconds\": 0, \"dryingMinutes\": -3, \"dropletMultiplier\": 9.0, \"configVersion\": 3}");
        HemodynamicsConfig.load();
        HemodynamicsConfig config = HemodynamicsConfig.get();
        assertEquals(1024, config.maxStainsPerChunk);
        assertEquals(16, config.maxStainsPerWorld);
        assertEquals(1, config.rainWashSeconds);
        assertEquals(0, config.dryingMinutes);
        assertEquals(4.0, config.dropletMultiplier);
    }

    @Test
    void aMalformedFileIsReplacedByTheDefaults() throws Exception {
        Files.createDirectories(file.getParent());
        // Cut off after a comma, so it cannot be parsed; the defaults are loaded and written over
        // it.
        Files.writeString(file, "{\"maxStainsPerChunk\": 12,");
        HemodynamicsConfig.load();
        assertEquals(256, HemodynamicsConfig.get().maxStainsPerChunk);
        assertTrue(Files.readString(file).contains("\"maxStainsPerChunk\": 256"));
    }
}
