/*
 * Checks which stain payloads each joined player is sent as the stains in its window change, and
 * that a stain snapshot survives a write to a byte buffer and a read back. The test server records
 * each payload as the player's name plus the payload id, and sent drains that record between
 * steps.
 */
package lorvalin.hemodynamics.blood;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.Unpooled;

import java.util.List;

import lorvalin.hemodynamics.TestServer;

import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_3222;

import org.junit.jupiter.api.Test;

/** S11: each player gets the chunk, sync, remove and forget payloads of its window. */
class BloodSyncTest {
    private static void stain(TestServer test, double x, double z) {
        BloodSpillManager.stains(test.world).add(class_2350.field_11036, new class_243(x, 64, z), new class_243(0, -0.5, 0),
                4, false, BloodType.RED, test.world.method_8510());
    }

    /** The payloads sent since the last call, as "player path". */
    private static List<String> sent(TestServer test) {
        // Removes the namespace from each recorded payload and clears the record, so each
        // assertion sees only the payloads since the previous one.
        List<String> sent = test.payloads.stream().map(p -> p.replace("hemodynamics:", "")).toList();
        test.payloads.clear();
        return sent;
    }

    @Test
    void playersGetTheStainsOfTheirWindow() {
        try (TestServer test = TestServer.start()) {
            stain(test, 0.5, 0.5);
            test.ticks(1);
            class_3222 alex = test.join("Alex");
            // Steve is 31 chunks away: nothing of chunk 0,0 is his business.
            test.join("Steve").setPos(500, 64, 0.5);
            test.ticks(1);
            assertEquals(List.of("Alex blood_stain_chunk"), sent(test));
            // A new chunk in the window comes whole; a stain added to a known chunk comes as a sync.
            stain(test, 8.5, 8.5);
            stain(test, 40.5, 0.5);
            test.ticks(1);
            assertEquals(List.of("Alex blood_stain_chunk", "Alex blood_stain_sync"), sent(test));
            // A trip to the nether and back starts the window afresh.
            test.run("dimension Alex the_nether");
            test.run("dimension Alex overworld");
            test.ticks(1);
            // On returning, both known chunks, 0,0 and 2,0, are sent whole again.
            assertEquals(List.of("Alex blood_stain_chunk", "Alex blood_stain_chunk"), sent(test));
            test.run("hemodynamics clear");
            test.ticks(1);
            assertEquals(List.of("Alex blood_stain_remove"), sent(test));
            // x 500 puts both stained chunks outside Alex's window, so they are forgotten.
            alex.setPos(500, 64, 40);
            test.ticks(1);
            assertEquals(List.of("Alex blood_stain_forget"), sent(test));
        }
    }

    @Test
    void aStainReadsBackWhatItWrites() {
        // Values the payload carries exactly: the wash in 1/65535, angles in 1/255 turns, stretches in 1/50.
        BloodBlob splat = new BloodBlob(0.25F, -0.5F, 0.3F, 64 / 255.0F * 6.2831855F, 1.0F + 10 / 50.0F, 7, false, 99);
        BloodBlob impact = new BloodBlob(0, 0, 0.4F, 0, 1, 12, false, -5, true, 80 / 40.0F, false, false);
        // An id of 2^40 checks that ids beyond the int range survive.
        BloodStainSnapshot stain = new BloodStainSnapshot(1L << 40, class_2350.field_11034, new class_243(-20.5, 70.25, 3),
                1200, 6000, 600, 0.2F, 0.025F, List.of(splat, impact, BloodBlob.coat(0.75F, 3)), BloodType.MAGMA);
        class_2540 buffer = new class_2540(Unpooled.buffer());
        stain.write(buffer);
        assertEquals(stain, BloodStainSnapshot.read(buffer));
        // Nothing is left unread, so the writer and reader agree on every field.
        assertEquals(0, buffer.readableBytes());
    }
}
