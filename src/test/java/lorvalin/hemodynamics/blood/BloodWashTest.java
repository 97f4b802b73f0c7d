/*
 * Checks how water washes blood off. A splash potion thrown over the zombie gives body stains and
 * world stains inside its box a wash rate of 1/30 per tick, while the pig and a stain farther east
 * keep theirs. A watching player's body-stain packets are decoded into a map, so the test reads
 * the rates the server actually sends. A second test drives BloodStainStore.wash directly to check
 * that progress survives a rate change and that a slower wash never lowers the rate.
 */
package lorvalin.hemodynamics.blood;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lorvalin.hemodynamics.TestServer;

import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_2350;
import net.minecraft.class_243;

import org.junit.jupiter.api.Test;

/** S10: a thrown water potion washes the world and body stains in its splash box. */
class BloodWashTest {
    private static final class_243 DOWN = new class_243(0, -1, 0);

    @Test
    void aSplashPotionWashesTheStainsAndBodiesInItsBoxOffIn30Ticks() {
        try (TestServer test = TestServer.start()) {
            // The spots of each entity's latest body payload to a watching player.
            Map<Integer, List<BloodBodyStainSnapshot>> bodies = new HashMap<>();
            // Decodes each body-stain payload as the entity id, one byte the test skips, then a
            // count and that many snapshots. Each packet replaces the entity's whole list, so an
            // empty list means every spot on that body is gone.
            test.server.addPlayer("Alex", (id, buffer) -> {
                if (!id.equals(BloodNetworking.BODY_STAIN_PACKET)) return;
                int entity = buffer.method_10816();
                buffer.readByte();
                List<BloodBodyStainSnapshot> spots = new ArrayList<>();
                for (int count = buffer.method_10816(); count > 0; count--) spots.add(BloodBodyStainSnapshot.read(buffer));
                bodies.put(entity, spots);
            });
            class_1309 zombie = test.first(class_1299.ZOMBIE);
            class_1309 pig = test.first(class_1299.PIG);
            BloodBodyStains.wound(zombie, zombie.method_19538().method_1031(0, 1, 0), DOWN, 4, BloodType.RED);
            BloodBodyStains.wound(pig, pig.method_19538().method_1031(0, 0.5, 0), DOWN, 4, BloodType.RED);
            // Two world stains: one at x 4.5 inside the potion's box, and one at x 12.5 kept as
            // far, so the stain that survives can be compared with it directly.
            BloodSpillManager.spatter(test.world, new class_243(4.5, 64, 0.5), class_2350.field_11036, DOWN, 4, 0.4F);
            BloodStainStore.Stain far = BloodSpillManager.stains(test.world).addImpact(class_2350.field_11036, new class_243(12.5, 64, 0.5), DOWN, 4, 0.4F, BloodType.RED, 0);

            // Thrown over the zombie; the pig and the far stain are outside its box.
            test.run("summon potion 3.5 67 0.5");
            while (test.world.entities().stream().anyMatch(entity -> entity.method_5864() == class_1299.POTION)) test.ticks(1);
            // Once no potion entity is left, the splash has landed. A 30-tick wash shows as a rate
            // of exactly 1/30 per tick, and the pig outside the box still sends 0.
            assertEquals(1.0F / 30, bodies.get(zombie.method_5628()).get(0).washRate());
            assertEquals(0.0F, bodies.get(pig.method_5628()).get(0).washRate());
            // After 29 more ticks the washed stain is still counted beside the far one, giving 2,
            // so it is not removed before its 30 ticks are up.
            test.ticks(29);
            assertEquals(2, BloodSpillManager.stainCount(test.world));
            // Two more ticks pass the 30-tick mark, and the far stain is then the only one the
            // store still iterates.
            test.ticks(2);
            List<BloodStainStore.Stain> left = new ArrayList<>();
            BloodSpillManager.stains(test.world).forEach(left::add);
            assertEquals(List.of(far), left);
            // Body blood that has washed off goes at the next upkeep, at most 10 ticks on.
            test.ticks(10);
            // The zombie's last packet carries an empty list once its washed spots are dropped,
            // while the pig still has its one spot.
            assertEquals(List.of(), bodies.get(zombie.method_5628()));
            assertEquals(1, bodies.get(pig.method_5628()).size());
        }
    }

    @Test
    void aWashKeepsItsProgressAndOnlyEverSpeedsUp() {
        BloodStainStore store = new BloodStainStore(() -> {});
        BloodStainStore.Stain stain = store.addImpact(class_2350.field_11036, new class_243(0.5, 64, 0.5), DOWN, 4, 0.4F, BloodType.RED, 0);
        // A 100-tick wash starting at tick 0 moves at 0.01 per tick, so progress at tick 50 is
        // 0.5.
        store.wash(stain, 100, 0);
        assertEquals(0.5F, stain.washAt(50));
        // A slower wash leaves the rate alone; a faster one goes on from the progress made.
        store.wash(stain, 300, 50);
        assertEquals(0.6F, stain.washAt(60), 1.0E-6);
        // Starting from 0.6 at tick 60, the 10-tick wash adds 0.1 a tick, giving 0.8 at tick 62
        // and 1.0 at tick 64.
        store.wash(stain, 10, 60);
        assertEquals(0.8F, stain.washAt(62), 1.0E-6);
        assertEquals(1.0F, stain.washAt(64));
        // Three wash calls on one stain still count as a single washing stain.
        assertEquals(1, store.washingCount());
    }
}
