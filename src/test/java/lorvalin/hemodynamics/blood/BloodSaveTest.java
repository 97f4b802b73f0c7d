/*
 * Checks that stains persist in two ways. The first uses whole servers started over one temporary
 * folder. The second uses BloodStainStore's NBT writer and reader directly. Stores are compared
 * through snapshots with the id field zeroed, because a load assigns new ids.
 */
package lorvalin.hemodynamics.blood;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import lorvalin.hemodynamics.TestServer;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_3218;

import org.junit.jupiter.api.Test;

/** S12: the saved data {@code hemodynamics_stains} is written with the world and read back on the next start. */
class BloodSaveTest {
    /** Each stain as its place, age and type: what a save must keep (ids are given afresh on load). */
    private static List<String> stains(class_3218 world) {
        // Sorting makes the comparison independent of the order in which stains come back from a
        // load.
        return BloodSpillManager.stains(world).snapshotAll(world.method_8510(), 0).stream()
                .map(s -> s.origin() + " " + s.age() + " " + s.type()).sorted().toList();
    }

    /** The same stains, blobs and washes, with the ids left out. */
    private static List<BloodStainSnapshot> withoutIds(BloodStainStore store, long now) {
        // Copies each snapshot with id 0 and every other field kept, so record equality compares
        // content only.
        return store.snapshotAll(now, 100).stream().map(s -> new BloodStainSnapshot(0, s.face(), s.origin(), s.age(),
                s.dryingTicks(), s.fadeTicks(), s.wash(), s.washRate(), s.blobs(), s.type())).toList();
    }

    @Test
    void stainsSavedBySaveAllOrStopAreThereOnTheNextStart() throws Exception {
        Path run = Files.createTempDirectory("hemodynamics-save");
        List<String> saved;
        try (TestServer first = TestServer.start(run)) {
            first.run("hemodynamics burst @e[type=zombie] true");
            first.ticks(100);
            saved = stains(first.world);
            assertEquals(List.of("Saved the game"), first.run("save-all"));
            // A second server over the same folder reads what save-all wrote.
            try (TestServer copy = TestServer.start(run)) {
                assertEquals(saved, stains(copy.world));
            }
            // These stains arrive after the save-all, so only the stop performed by close can have
            // written them.
            first.run("hemodynamics burst @e[type=pig] true");
            first.ticks(50);
            saved = stains(first.world);
            assertTrue(saved.size() > 0);
        }
        // stop wrote the rest; ages go on from the saved time.
        try (TestServer second = TestServer.start(run)) {
            assertEquals(saved, stains(second.world));
            second.join("Alex");
            second.ticks(1);
            // The reloaded stains are also sent to a player who joins, as a chunk payload.
            assertTrue(second.payloads.contains("Alex " + BloodNetworking.STAIN_CHUNK_PACKET), second.payloads.toString());
        }
    }

    @Test
    void theStoreReadsBackWhatItWrites() {
        // The constructor takes an empty callback.
        BloodStainStore store = new BloodStainStore(() -> {});
        // Blood landing head-on, so the blobs' angles and stretches are ones a save keeps exactly.
        class_243 down = new class_243(0, -0.5, 0);
        store.add(class_2350.field_11036, new class_243(0.5, 64, 0.5), down, 4, false, BloodType.RED, 10);
        store.add(class_2350.field_11036, new class_243(0.7, 64, 0.6), down, 2, true, BloodType.RED, 12);
        store.add(class_2350.field_11034, new class_243(20, 64.5, -7.25), new class_243(-0.5, 0, 0), 3, false, BloodType.SLIME, 15);
        store.addImpact(class_2350.field_11036, new class_243(-30.5, 64, 3.5), new class_243(0, -1, 0), 6, 0.4F, BloodType.SCULK, 20);
        store.addCoat(new class_2338(5, 64, 5), 6, BloodType.INSECT, 25);
        BloodStainStore.Stain splashed = store.addCoat(new class_2338(6, 64, 5), 3, BloodType.RED, 25);
        // Starts a wash on the second coat; the tag is then written at tick 40.
        store.wash(splashed, 40, 30);
        class_2487 tag = store.writeNbt(new class_2487(), 40);

        BloodStainStore read = new BloodStainStore(() -> {});
        read.readNbt(tag, 40);
        // Six calls made five stains, so one call joined an existing stain instead of adding a new
        // one.
        assertEquals(5, read.size());
        assertEquals(withoutIds(store, 40), withoutIds(read, 40));
        // The splash keeps washing after the load.
        assertEquals(withoutIds(store, 60), withoutIds(read, 60));
    }
}
