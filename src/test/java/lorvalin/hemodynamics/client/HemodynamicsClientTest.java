/*
 * Starts a client in a fresh run folder and checks its start-up. After one tick the blood stain
 * atlas is among the registered textures. The graphics settings file is written with defaults when
 * it is missing, and an edited value in it is read back by load.
 */
package lorvalin.hemodynamics.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import lorvalin.hemodynamics.client.config.BloodGraphics;

import org.junit.jupiter.api.Test;

import standin.client.Frame;

/** C1: the client entrypoint loads the graphics settings and registers the client systems and render stages. */
class HemodynamicsClientTest {
    @Test
    void clientStartWritesTheGraphicsSettingsAndRegistersItsAtlases() throws Exception {
        try (TestClient test = TestClient.start()) {
            Path file = test.runDir.resolve("config").resolve("hemodynamics-graphics.json");
            // One tick puts the client in a world, which the atlas check depends on.
            test.ticks(1);
            // The stain, body and item atlases are registered once the client is in a world.
            assertTrue(Frame.textures().containsKey("hemodynamics:dynamic/blood_stains"), Frame.textures().toString());
            // Written with the defaults when missing (as at the first start), and read back by load.
            Files.deleteIfExists(file);
            BloodGraphics.load();
            String written = Files.readString(file);
            assertTrue(written.contains("\"droplets\": \"ON\""), written);
            // Flipping bodyBlood in the file and loading again shows that load reads the file
            // rather than keeping the values it already had.
            Files.writeString(file, written.replace("\"bodyBlood\": true", "\"bodyBlood\": false"));
            BloodGraphics.load();
            assertFalse(BloodGraphics.get().bodyBlood);
            // The settings behind BloodGraphics.get() are shared, so the edited value is reset
            // before other tests see it.
            BloodGraphics.reset();
        }
    }
}
