/*
 * Lowers the per-chunk stain cap to one and places a stain. It then adopts a two-blob stain in the
 * same chunk and checks the result: the store still holds a single stain, that stain has two
 * blobs, and its creation time is 110, the time passed to adopt. The saved cap is restored in
 * finally, so a failed assertion does not leave the cap at one for later tests.
 */
package lorvalin.hemodynamics.blood;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import lorvalin.hemodynamics.config.HemodynamicsConfig;

import net.minecraft.class_2350;
import net.minecraft.class_243;

import org.junit.jupiter.api.Test;

/** Adopting a disassembled contraption's stain into a full chunk: the stain that absorbs the first blob takes nothing else. */
class BloodAdoptTest {
    @Test
    void aStainThatAbsorbsTheFirstBlobKeepsItsAgeAndGetsNoOtherBlobs() {
        HemodynamicsConfig config = HemodynamicsConfig.get();
        int saved = config.maxStainsPerChunk;
        config.maxStainsPerChunk = 1;
        try {
            // The store's callback does nothing, so only the store's own state is checked.
            BloodStainStore store = new BloodStainStore(() -> {});
            class_243 down = new class_243(0, -1, 0);
            BloodStainStore.Stain there = store.addImpact(class_2350.field_11036, new class_243(0.5, 64, 0.5), down, 2, 0.3F, BloodType.RED, 100);
            // The chunk is full and its stain young: the adopted stain's first blob goes into it.
            store.adopt(class_2350.field_11036, new class_243(1.5, 64, 1.5), List.of(BloodBlob.impact(class_2350.field_11036, down, 0.3F, 1),
                    BloodBlob.impact(class_2350.field_11036, down, 0.3F, 2).at(0.2F, 0)), 3, BloodType.RED, 5, 110);
            assertEquals(1, store.size());
            // Two blobs: the one already there plus the adopted first blob; the second adopted
            // blob, offset by at(0.2F, 0), is not added.
            assertEquals(2, there.blobs.size());
            assertEquals(110, there.created);
        } finally {
            config.maxStainsPerChunk = saved;
        }
    }
}
