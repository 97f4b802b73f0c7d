/*
 * Keeps a client-side table of blood streams that two server packets start and end, and moves each
 * stream on every client tick. The start packet carries a list of streams that are inserted by id.
 * The end packet carries ids to drop, and a disconnect or a missing world clears the whole table.
 * Each tick a stream may re-aim at its target body, takes a step through BloodSoak.step, and
 * scatters droplets along the segment it just covered. A stream is dropped when it arrives or
 * after 300 ticks.
 */
package lorvalin.hemodynamics.client.blood;

import lorvalin.hemodynamics.blood.BloodSoak;
import lorvalin.hemodynamics.blood.BloodType;
import lorvalin.hemodynamics.client.network.HemodynamicsClientNetworking;

import dev.architectury.event.events.client.ClientTickEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_310;
import net.minecraft.class_3532;

/**
 * Client-side blood streams started and ended by the server. Each tick a stream steps toward its
 * destination, which follows the target entity when one is set, and leaves a rope of droplets
 * along the segment it travelled.
 */
public final class BloodStreams {
    private static final int DROPLET_LIFETIME = 5;
    /**
     * Keyed by stream id, so a start for an id already present replaces that stream and restarts
     * its age. Insertion order is kept, so each tick visits streams in the order they began.
     */
    private static final Map<Long, Stream> STREAMS = new LinkedHashMap<>();
    private static final Random RANDOM = new Random();

    private BloodStreams() {
    }

    public static void register() {
        HemodynamicsClientNetworking.receiveFromServer(
                BloodSoak.STREAM_PACKET,
                (client, buffer) -> {
                    // Wire layout per stream is id, start position, value, blood type byte, target
                    // body id, destination. The Stream constructor takes position before value,
                    // which matches this read order.
                    int count = buffer.method_10816();
                    List<Stream> started = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        started.add(
                                new Stream(
                                        buffer.method_10792(),
                                        readVec(buffer),
                                        buffer.readFloat(),
                                        BloodType.byId(buffer.readUnsignedByte()),
                                        buffer.method_10816(),
                                        readVec(buffer)));
                    }
                    // The packet is read in full inside the handler, and only the map insertions
                    // are queued through client.execute.
                    client.execute(() -> started.forEach(s -> STREAMS.put(s.id, s)));
                });
        HemodynamicsClientNetworking.receiveFromServer(
                BloodSoak.STREAM_END_PACKET,
                (client, buffer) -> {
                    int count = buffer.method_10816();
                    long[] ids = new long[count];
                    for (int i = 0; i < count; i++) {
                        ids[i] = buffer.method_10792();
                    }
                    client.execute(
                            () -> {
                                for (long id : ids) {
                                    STREAMS.remove(id);
                                }
                            });
                });
        ClientTickEvent.CLIENT_POST.register(BloodStreams::tick);
        HemodynamicsClientNetworking.onDisconnect(STREAMS::clear);
    }

    private static void tick(class_310 client) {
        if (client.field_1687 == null) {
            STREAMS.clear();
            return;
        }
        if (client.method_1493()) {
            return;
        }
        Iterator<Stream> iterator = STREAMS.values().iterator();
        while (iterator.hasNext()) {
            Stream stream = iterator.next();
            // Safety net for streams whose end never arrives.
            if (++stream.age > 300) {
                iterator.remove();
                continue;
            }
            // A negative body id marks a stream with no target, and such a stream keeps the
            // destination it arrived with. If the body is not found this tick, the last
            // destination is kept as well.
            class_1297 body = stream.bodyId < 0 ? null : client.field_1687.method_8469(stream.bodyId);
            if (body != null) {
                stream.destination = BloodSoak.point(body);
            }
            class_243 previous = stream.position;
            stream.position = BloodSoak.step(stream.position, stream.destination, stream.age);
            // The rope is drawn before the arrival check, so the final step still leaves droplets.
            rope(stream, previous);
            // A squared distance under 1.0E-6, about a thousandth of a block, counts as arrival.
            if (stream.position.method_1025(stream.destination) < 1.0E-6) {
                iterator.remove();
            }
        }
    }

    private static void rope(Stream stream, class_243 from) {
        class_243 span = stream.position.method_1020(from);
        // Droplet count and size grow with the square root of value. Value 4 gives ceil(2 × 1.5) =
        // 3 drops of size 0.03 + 2 × 0.012 = 0.054. Value 100 gives 15 drops, clamped to 8, and
        // size 0.15, clamped to 0.09.
        int drops = class_3532.method_15340((int) Math.ceil(Math.sqrt(stream.value) * 1.5), 1, 8);
        float size = (float) class_3532.method_15350(0.03 + Math.sqrt(stream.value) * 0.012, 0.03, 0.09);
        for (int i = 0; i < drops; i++) {
            class_243 jitter =
                    new class_243(
                                    RANDOM.nextGaussian(),
                                    RANDOM.nextGaussian(),
                                    RANDOM.nextGaussian())
                            .method_1021(0.02 + size * 0.3);
            // Each droplet sits at a random point along the travelled segment, plus Gaussian
            // jitter scaled by 0.02 + size × 0.3. It is launched with 0.6 of the segment as its
            // velocity.
            class_243 position =
                    from.method_1019(span.method_1021(RANDOM.nextDouble()))
                            .method_1019(jitter);
            BloodDroplets.spawn(
                    position, span.method_1021(0.6), size, 0.0F, DROPLET_LIFETIME, stream.type);
        }
    }

    private static class_243 readVec(class_2540 buffer) {
        return new class_243(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    private static final class Stream {
        private final long id;
        private final double value;
        private final BloodType type;
        private final int bodyId;
        private class_243 position;
        private class_243 destination;
        private int age;

        private Stream(
                long id, class_243 position, double value, BloodType type, int bodyId, class_243 destination) {
            this.id = id;
            this.position = position;
            this.value = value;
            this.type = type;
            this.bodyId = bodyId;
            this.destination = destination;
        }
    }
}
