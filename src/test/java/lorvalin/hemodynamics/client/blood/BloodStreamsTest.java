/*
 * Checks the client streams that carry soaked blood. Each stream moves nearer its destination
 * every tick until the server ends it, and a collector's streams retarget to the body as it moves.
 * Hand-written start and end packets show how a stream steps, that it is dropped on arrival, and
 * that an end packet removes only its own id. The stream map and each stream's fields are private,
 * so field reads them by reflection; the cloud test uses it too.
 */
package lorvalin.hemodynamics.client.blood;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.netty.buffer.Unpooled;

import lorvalin.hemodynamics.api.HemodynamicsAPI;
import lorvalin.hemodynamics.blood.BloodSoak;
import lorvalin.hemodynamics.client.TestClient;

import dev.architectury.networking.NetworkManager;

import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_9129;

import org.junit.jupiter.api.Test;

/** C5: soak streams started and ended by the server flow on the client to their point or body. */
class BloodStreamsTest {
    @Test
    void soakedBloodFlowsToItsPointAndACollectorsBloodFollowsItsBody() {
        try (TestClient test = TestClient.start()) {
            class_1309 zombie = (class_1309) test.world.entities().stream().filter(e -> e.method_5864() == class_1299.ZOMBIE).findFirst().orElseThrow();
            // Forty ticks let the spatter settle into stains for soak to draw from.
            HemodynamicsAPI.spatter(test.world, new class_243(3.5, 64.0, 2.5), class_2350.field_11036, new class_243(0, -1, 0), 6.0, 0.8f);
            test.ticks(40);
            class_243 point = new class_243(0.5, 66, 3.5);
            // A positive result means the soak found blood to take, so streams should follow.
            assertTrue(HemodynamicsAPI.soak(zombie, point, 4.0, 3.0) > 0);
            test.ticks(1);
            assertFalse(streams().isEmpty());
            assertTrue(test.frame().getOrDefault(BloodDropletsTest.DROPLET_LAYER, 0) > 0);
            // Each stream draws nearer its point every tick until the server ends it.
            Map<Object, Double> distance = new HashMap<>();
            // Loops until the map empties. The BloodSoak.LIFETIME check fails the test instead of
            // hanging if a stream outlives it.
            for (int tick = 0; !streams().isEmpty(); tick++) {
                assertTrue(tick < BloodSoak.LIFETIME);
                for (Object stream : streams()) {
                    assertEquals(point, field(stream, "destination"));
                    double now = this.<class_243>field(stream, "position").method_1022(point);
                    // Strictly nearer on every tick, so a stream standing still or moving back
                    // fails. A new stream is compared against Double.MAX_VALUE.
                    assertTrue(now < distance.getOrDefault(stream, Double.MAX_VALUE));
                    distance.put(stream, now);
                }
                test.ticks(1);
            }
            // A collector's streams aim at its body and follow it when it moves.
            double[] tank = {0};
            // The collector accepts only the zombie and has room for 2.0 minus what the tank
            // holds. Each delivered amount is added to the tank, which is an array so the lambdas
            // can change it.
            HemodynamicsAPI.registerCollector(6.0, body -> body == zombie, body -> 2.0 - tank[0], (body, amount) -> tank[0] += amount);
            // Waits up to 20 ticks for the server to start streams toward the collector.
            for (int tick = 0; streams().isEmpty(); tick++) {
                assertTrue(tick < 20);
                test.ticks(1);
            }
            // Moving the zombie after its streams started shows their destination follows
            // BloodSoak.point of the body, not the point where it first was.
            zombie.setPos(6.5, 64, -2.5);
            test.ticks(1);
            for (Object stream : streams()) assertEquals(BloodSoak.point(zombie), field(stream, "destination"));
            for (int tick = 0; !streams().isEmpty(); tick++) {
                assertTrue(tick < BloodSoak.LIFETIME);
                test.ticks(1);
            }
            // Together the streams fill the tank to exactly its 2.0 of room.
            assertEquals(2.0, tank[0], 1.0E-6);
        }
    }

    @Test
    void aStreamWhoseEndNeverComesStopsAtItsPointAndAnEndStopsOnlyItsOwn() {
        try (TestClient test = TestClient.start()) {
            class_243 from = new class_243(-5.5, 64.06, -5.5);
            class_243 to = new class_243(-5.5, 66, -7.5);
            // Streams 1 and 2 to a fixed point (no body), as the server writes them.
            class_9129 start = buffer();
            start.method_10804(2);
            for (long id = 1; id <= 2; id++) {
                start.method_10791(id);
                vec(start, from);
                start.method_52941(2.0F);
                start.method_52997(0);
                start.method_10804(-1);
                // Stream 2 aims at z 40, about 45 blocks away, so it is still flowing when stream
                // 1 arrives.
                vec(start, id == 1 ? to : new class_243(-5.5, 64, 40));
            }
            NetworkManager.receiveOnClient(BloodSoak.STREAM_PACKET, start);
            // Stream 1 steps as BloodSoak.step says and is dropped on the tick it arrives.
            class_243 expected = from;
            // Replays BloodSoak.step with the same age the client uses. The loop breaks on the
            // tick the prediction reaches the destination, before comparing, because the stream is
            // dropped on that tick.
            for (int age = 1; ; age++) {
                expected = BloodSoak.step(expected, to, age);
                test.ticks(1);
                if (expected.equals(to)) break;
                assertEquals(expected, field(streams().get(0), "position"));
            }
            // After stream 1 arrives, only id 2 is left in the map.
            assertEquals(List.of(2L), streams().stream().map(stream -> field(stream, "id")).toList());
            // Roped droplets are weightless: they pass through the ground and expire after 5 ticks.
            assertTrue(BloodDroplets.activeCount() > 0);
            class_9129 end = buffer();
            // The end packet is a count of 1 followed by id 2.
            end.method_10804(1);
            end.method_10791(2L);
            NetworkManager.receiveOnClient(BloodSoak.STREAM_END_PACKET, end);
            // Six ticks outlast the 5-tick life of the roped droplets, so both the stream and its
            // droplets are gone.
            test.ticks(6);
            assertTrue(streams().isEmpty());
            assertEquals(0, BloodDroplets.activeCount());
        }
    }

    private static class_9129 buffer() {
        return new class_9129(Unpooled.buffer(), null);
    }

    private static void vec(class_9129 out, class_243 vec) {
        out.method_52940(vec.field_1352);
        out.method_52940(vec.field_1351);
        out.method_52940(vec.field_1350);
    }

    private static List<Object> streams() {
        // A copy of the map's values, so loops can tick the client, which changes the map, while
        // holding the list.
        return List.copyOf(BloodStreamsTest.<Map<Long, Object>>field(BloodStreams.class, "STREAMS").values());
    }

    /** A private field of the client's stream state (a static one when given a class). */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            // A Class selects a static field of that class. Any other object selects a field
            // declared on its own runtime class, so inherited fields are not found.
            var field = (owner instanceof Class<?> type ? type : owner.getClass()).getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become test failures, so callers need no checked exception.
            throw new AssertionError(e);
        }
    }
}
