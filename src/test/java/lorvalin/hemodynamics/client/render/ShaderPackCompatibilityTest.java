/*
 * Checks the blood layers with Iris and ImmediatelyFast running in the client. type reads the
 * transparency type each render layer reports through Iris's BlendingStateHolder, and bodyBlood
 * sums the frame's vertex counts for the body and exact layers. The shader-pack flag is global to
 * the Iris API, so each test clears it in finally even when an assertion fails.
 */
package lorvalin.hemodynamics.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import lorvalin.hemodynamics.client.TestClient;

import net.irisshaders.batchedentityrendering.impl.BlendingStateHolder;
import net.irisshaders.batchedentityrendering.impl.FullyBufferedMultiBufferSource;
import net.irisshaders.batchedentityrendering.impl.TransparencyType;
import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.class_1921;
import net.minecraft.class_276;
import net.raphimc.immediatelyfast.feature.core.BatchableBufferSource;

import org.junit.jupiter.api.Test;

/** C13: the blood layers under an Iris shader pack, and body blood through Iris's and ImmediatelyFast's batched buffers. */
class ShaderPackCompatibilityTest {
    private static TransparencyType type(class_1921 layer) {
        return ((BlendingStateHolder) layer).getTransparencyType();
    }

    /** Vertices of the body and skin blood layers in the last frame. */
    private static int bodyBlood(TestClient test) {
        // The pattern matches only names starting hemodynamics_blood_exact_ or
        // hemodynamics_blood_body_, which leaves droplets and surface stains out.
        return test.frame().entrySet().stream().filter(e -> e.getKey().matches("hemodynamics_blood_(exact|body)_.*"))
                .mapToInt(e -> e.getValue()).sum();
    }

    @Test
    void underAShaderPackTheLayersLeaveTheMainTargetAndTheBodyLayersAreDecals() {
        try (TestClient test = TestClient.start()) {
            IrisApi.getInstance().setShaderPackInUse(true);
            test.run("hemodynamics burst @e true");
            test.ticks(1);
            // The droplets are drawn, yet the pack's target stays bound.
            assertTrue(test.frame().getOrDefault("hemodynamics_blood_droplets", 0) > 0, test.frame().toString());
            // The main framebuffer is not the one being written after the frame, so drawing the
            // blood did not rebind it over the pack's target.
            assertNotSame(test.client.method_1522(), class_276.writing());
            BloodFixedLayers.all().forEach(layer -> assertEquals(TransparencyType.DECAL, type(layer), layer.toString()));
            assertEquals(TransparencyType.OPAQUE, type(BloodRenderLayers.droplets()));
        } finally {
            IrisApi.getInstance().setShaderPackInUse(false);
        }
    }

    @Test
    void bodyBloodReachesTheBuffersOfImmediatelyFastAndOfIris() {
        try (TestClient test = TestClient.start()) {
            // Kept above a fifth of its health, the pig does not cough later and its blood stays as it is.
            test.run("damage @e[type=pig] 6");
            test.ticks(40);
            int drawn = bodyBlood(test);
            assertTrue(drawn > 0);
            test.game.immediatelyFast(true);
            test.ticks(1);
            // One tick after the switch, the client's buffer source is ImmediatelyFast's batching
            // one, and the body blood count must match the count without it.
            assertInstanceOf(BatchableBufferSource.class, test.client.method_22940().method_23000());
            assertEquals(drawn, bodyBlood(test));
            IrisApi.getInstance().setShaderPackInUse(true);
            test.ticks(1);
            // With the pack flag on, the buffer source becomes Iris's fully buffered one, and the
            // count must still match.
            assertInstanceOf(FullyBufferedMultiBufferSource.class, test.client.method_22940().method_23000());
            assertEquals(drawn, bodyBlood(test));
        } finally {
            IrisApi.getInstance().setShaderPackInUse(false);
        }
    }
}
