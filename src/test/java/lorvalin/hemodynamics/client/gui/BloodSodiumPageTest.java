/*
 * Reads the Hemodynamics page that the Sodium config entrypoint builds, checks that its groups
 * hold 7 and 2 options, and matches each setting button on the graphics screen to an option whose
 * description starts with the same label. It then sets options by id and checks both the in-memory
 * settings and that each set writes both JSON files. The finally block reloads the main config and
 * resets the graphics settings whether or not the checks pass.
 */
package lorvalin.hemodynamics.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import lorvalin.hemodynamics.client.TestClient;
import lorvalin.hemodynamics.client.config.BloodGraphics;
import lorvalin.hemodynamics.config.HemodynamicsConfig;

import net.caffeinemc.mods.sodium.api.config.structure.OptionBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionPageBuilder;
import net.minecraft.class_339;

import org.junit.jupiter.api.Test;

import standin.client.SodiumPages;

/** C11: the sodium:config_api_user entrypoint builds a page with the graphics screen's settings. */
class BloodSodiumPageTest {
    @Test
    void thePageListsTheScreensSettingsAndItsBindingsSetAndSaveBothFiles() throws Exception {
        try (TestClient test = TestClient.start()) {
            Path graphicsFile = test.runDir.resolve("config/hemodynamics-graphics.json");
            Path configFile = test.runDir.resolve("config/hemodynamics.json");
            try {
                List<OptionPageBuilder> pages = SodiumPages.pages();
                assertEquals(1, pages.size());
                assertEquals("Hemodynamics", pages.get(0).name().getString());
                // Options are flattened across groups in page order, nine in all.
                List<OptionBuilder<?, ?>> options = pages.get(0).groups().stream().flatMap(g -> g.options().stream()).toList();
                assertEquals(List.of(7, 2), pages.get(0).groups().stream().map(g -> g.options().size()).toList());
                // Each setting on the screen is an option here, named and valued alike.
                test.client.method_1507(new BloodGraphicsScreen(null));
                // The setting buttons are the children with a tooltip, since Reset and Done have
                // none.
                List<class_339> settings = test.client.getScreen().children().stream().filter(w -> w.getTooltip() != null).toList();
                assertEquals(9, settings.size());
                for (class_339 setting : settings) {
                    String label = setting.getMessage().getString();
                    // A label carries the current value, as in "Droplets: On", so the match also
                    // checks the option's value against the button's.
                    assertTrue(options.stream().anyMatch(o -> o.describe().startsWith(label + " (default ")), label + "\n" + SodiumPages.describe());
                }

                // Either option saves both files.
                Files.deleteIfExists(configFile);
                // The main file was deleted just before, so its existence after a graphics option
                // is set shows that both files are written.
                SodiumPages.set("hemodynamics:water_clouds", "off");
                assertEquals(BloodGraphics.Level.OFF, BloodGraphics.get().waterClouds);
                assertTrue(Files.readString(graphicsFile).contains("\"waterClouds\": \"OFF\""));
                assertTrue(Files.exists(configFile));
                Files.delete(graphicsFile);
                // The graphics file was deleted before a main-settings option is set; its return,
                // still holding OFF, shows that the graphics state is rewritten too.
                SodiumPages.set("hemodynamics:stains_per_chunk", "1024");
                // The world limit rises to 1024 × 128 = 131072.
                assertEquals(131072, HemodynamicsConfig.get().maxStainsPerWorld);
                assertTrue(Files.readString(configFile).contains("\"maxStainsPerChunk\": 1024"));
                assertTrue(Files.readString(graphicsFile).contains("\"waterClouds\": \"OFF\""));
                SodiumPages.set("hemodynamics:fade_minutes", "0");
                // Zero minutes shows as Forever, and the description also names the default, 30
                // min.
                assertTrue(SodiumPages.option("hemodynamics:fade_minutes").describe().startsWith("Stain Fade Time: Forever (default 30 min)"));
            } finally {
                Files.deleteIfExists(configFile);
                HemodynamicsConfig.load();
                BloodGraphics.reset();
            }
        }
    }
}
