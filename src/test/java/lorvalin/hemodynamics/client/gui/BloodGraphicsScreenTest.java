/*
 * Drives the blood graphics screen from Video Settings by pressing buttons by their labels, then
 * checks the in-memory settings, the two JSON files and the labels shown. Each test gets a fresh
 * client in start. stop deletes the main settings file, reloads it and resets the graphics
 * settings, so the shared static state is back at defaults for later tests, and it closes the
 * client last. The second test writes config fields before opening the screen, so the labels it
 * presses show those values.
 */
package lorvalin.hemodynamics.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import lorvalin.hemodynamics.client.TestClient;
import lorvalin.hemodynamics.client.config.BloodGraphics;
import lorvalin.hemodynamics.config.HemodynamicsConfig;

import net.minecraft.class_437;
import net.minecraft.class_446;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** C10: Video Settings -> the Blood Graphics button -> the screen whose nine settings cycle and save. */
class BloodGraphicsScreenTest {
    private TestClient test;
    /**
     * This file holds the graphics levels, droplets and stain distance among them.
     */
    private Path graphicsFile;
    /**
     * This file holds the main settings: blood on or off, fade minutes and the stain limits per
     * chunk and per world.
     */
    private Path configFile;

    @BeforeEach
    void start() {
        test = TestClient.start();
        graphicsFile = test.runDir.resolve("config/hemodynamics-graphics.json");
        configFile = test.runDir.resolve("config/hemodynamics.json");
    }

    @AfterEach
    void stop() throws Exception {
        // Back to the defaults, for the tests that run after this one.
        Files.deleteIfExists(configFile);
        // Loading runs after the delete, so it does not read back the file the test wrote.
        HemodynamicsConfig.load();
        BloodGraphics.reset();
        test.close();
    }

    /** Opens Video Settings and presses the mod's button on it. */
    private class_437 openGraphics(class_446 video) {
        test.client.method_1507(video);
        // The screen's description is the failure message, so a missing button shows what was
        // there instead.
        assertTrue(video.describe().contains("[Blood Graphics...]"), video.describe());
        video.press("Blood Graphics...");
        // Returns whatever screen the press left open; the first test checks its type.
        return test.client.getScreen();
    }

    @Test
    void videoSettingsOpenTheScreenWhoseSettingsCycleAndSaveThenResetAndDone() throws Exception {
        class_446 video = new class_446(null, test.client, test.client.field_1690);
        class_437 screen = openGraphics(video);
        assertInstanceOf(BloodGraphicsScreen.class, screen);
        // Nine settings with their tooltips, then Reset and Done.
        assertEquals(11, screen.children().size(), screen.describe());
        // The eleven children are the nine settings plus Reset and Done; only the settings carry
        // tooltips, which is how they are counted here.
        assertEquals(9, screen.children().stream().filter(widget -> widget.getTooltip() != null).count(), screen.describe());

        // Each press steps a setting to its next value and saves its file at once: Droplets On
        // becomes Reduced, and Stain Distance Normal becomes Far.
        screen.press("Droplets: On");
        screen.press("Stain Distance: Normal (72 blocks)");
        assertEquals(BloodGraphics.Level.REDUCED, BloodGraphics.get().droplets);
        String graphics = Files.readString(graphicsFile);
        assertTrue(graphics.contains("\"droplets\": \"REDUCED\"") && graphics.contains("\"stainDistance\": \"FAR\""), graphics);
        // Blood, fade minutes and stains per chunk live in the main settings file.
        screen.press("Blood: On");
        // Blood On turns off, fade 30 min steps to 60, and 256 per chunk steps to 512, which
        // raises the world limit to 512 × 128 = 65536.
        screen.press("Stain Fade Time: 30 min");
        screen.press("Stains per Chunk: 256");
        String config = Files.readString(configFile);
        assertTrue(config.contains("\"renderBlood\": false") && config.contains("\"fadeMinutes\": 60")
                && config.contains("\"maxStainsPerChunk\": 512") && config.contains("\"maxStainsPerWorld\": 65536"), config);
        // The labels are rebuilt from the new values, so each now shows the value after its press.
        String shown = screen.describe();
        assertTrue(shown.contains("[Droplets: Reduced]") && shown.contains("[Blood: Off]")
                && shown.contains("[Stain Fade Time: 60 min]") && shown.contains("[Stains per Chunk: 512]"), shown);

        // Reset restores the graphics defaults; the main settings stay.
        screen.press("Reset");
        // Reset rewrote the graphics file with Droplets back at On, while Blood stays Off because
        // it lives in the main file.
        assertTrue(Files.readString(graphicsFile).contains("\"droplets\": \"ON\""));
        assertTrue(screen.describe().contains("[Droplets: On]") && screen.describe().contains("[Blood: Off]"), screen.describe());
        // The buttons follow the settings Reset put in place, and Done saves them again.
        screen.press("Droplets: On");
        // The file is deleted after the Droplets press, so finding Reduced in it again proves that
        // Done writes it.
        Files.delete(graphicsFile);
        screen.press("Done");
        // Done returns to the Video Settings screen that opened this one.
        assertSame(video, test.client.getScreen());
        assertTrue(Files.readString(graphicsFile).contains("\"droplets\": \"REDUCED\""));
    }

    @Test
    void stainLimitAndFadeTimeWrapAroundAndTheWorldLimitOnlyRises() throws Exception {
        // The config object is shared, so values set here show on the buttons when the screen
        // opens.
        HemodynamicsConfig config = HemodynamicsConfig.get();
        config.maxStainsPerChunk = 1024;
        config.maxStainsPerWorld = 200_000;
        config.fadeMinutes = 120;
        class_437 screen = openGraphics(new class_446(null, test.client, test.client.field_1690));
        screen.press("Stains per Chunk: 1024");
        // The press moves 1024 per chunk past the top step, and it wraps to 128, the lowest.
        assertEquals(128, config.maxStainsPerChunk);
        // The world limit stays at 200000, which is already above 128 × 128, because it only
        // rises.
        assertEquals(200_000, config.maxStainsPerWorld);
        screen.press("Stain Fade Time: 120 min");
        // Fade 120 wraps to 0, which the label shows as Forever, and 0 then steps to 10.
        assertEquals(0, config.fadeMinutes);
        screen.press("Stain Fade Time: Forever");
        assertEquals(10, config.fadeMinutes);
    }
}
