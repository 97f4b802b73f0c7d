package lorvalin.hemodynamics.blood;

import lorvalin.hemodynamics.Hemodynamics;
import lorvalin.hemodynamics.network.HemodynamicsNetworking;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.ObjDoubleConsumer;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Blood soaked up from stains travels as small streams, either to a fixed destination or to a registered collector's
 * body. Streams are tracked per world and mirrored to nearby players; what a collector cannot keep when its stream
 * arrives or is cut short is sprayed back down where the stream was.
 */
public final class BloodSoak {

    public static final class_2960 STREAM_PACKET = Hemodynamics.id("blood_streams");
    public static final class_2960 STREAM_END_PACKET = Hemodynamics.id("blood_stream_end");
    public static final int LIFETIME = 300;
    public static final double ARRIVAL = 0.34;

    private static final int MAX_STREAMS_PER_WORLD = 2048;
    private static final int COLLECT_INTERVAL = 5;
    private static final double STREAM_RANGE_SQUARED = 96D * 96D;
    private static final double EPSILON = 1.0E-6D;
    private static final class_243 DOWN = new class_243(0D, -1D, 0D);

    private static final Map<class_3218, Map<Long, Stream>> STREAMS = new WeakHashMap<>();
    private static final List<Collector> COLLECTORS = new ArrayList<>();
    private static long nextId = 1L;

    private BloodSoak() {
    }

    public static void register() {
        HemodynamicsNetworking.registerClientbound(STREAM_PACKET);
        HemodynamicsNetworking.registerClientbound(STREAM_END_PACKET);
    }

    /** A point on a body's trunk, where streams leave from or arrive at. */
    public static class_243 point(class_1297 body) {
        // The point sits at 0.62 of body.method_17682() above the body's position; a value of 1.8
        // puts it 1.116 higher.
        return body.method_19538().method_1031(0D, body.method_17682() * 0.62D, 0D);
    }

    /** Move a stream one tick towards its target, never overshooting, speeding up with age. */
    public static class_243 step(class_243 position, class_243 toward, int age) {
        // Within ARRIVAL the stream lands exactly on the target. The near-zero distance check in
        // tick relies on this to end it.
        class_243 to = toward.method_1020(position);
        double remaining = to.method_1033();
        if (remaining <= ARRIVAL) return toward;
        // Speed grows by 0.035 per tick from 0.16: age 1 gives 0.195, and from age 18 it holds at
        // the 0.78 cap. Capping at the remaining distance keeps it from overshooting.
        double speed = Math.min(0.78D, 0.16D + age * 0.035D);
        return position.method_1019(to.method_1021(Math.min(speed, remaining) / remaining));
    }

    /** How much blood could be soaked up within {@code radius} around {@code origin} right now. */
    public static double soakable(class_3218 level, class_243 origin, double radius) {
        // A non-finite or non-positive radius can never reach a stain.
        if (!Double.isFinite(radius) || radius <= 0D) return 0D;
        return BloodSpillManager.stains(level).soakable(origin, radius,
                level.method_8510(), BloodSpillManager.dryingTicks());
    }

    /** Pull up to {@code amount} of blood from {@code radius} around {@code origin}, toward {@code toward}. Returns how
     * much is actually flowing. */
    public static double soak(class_3218 level, class_243 origin, double radius, double amount, class_243 toward) {
        return take(level, origin, radius, amount, toward, null);
    }

    /**
     * Register a collector: for each body it accepts, it reports how much blood the body still has room for; that blood
     * is pulled up from the stains within {@code range} and flows to the body, which receives what it can keep on arrival.
     */
    public static void registerCollector(double range, Predicate<class_1309> collects,
                                         ToDoubleFunction<class_1309> room, ObjDoubleConsumer<class_1309> receive) {
        COLLECTORS.add(new Collector(range, collects, room, receive));
    }

    /** Collector ticks - one per body per interval, self-throttled around {@link #COLLECT_INTERVAL}. */
    public static void tickBody(class_1309 body) {
        // The cheap checks run first, so most ticks end before any collector is asked.
        if (COLLECTORS.isEmpty() || !(body.method_37908() instanceof class_3218 level)) return;
        // Adding the entity id spreads bodies over the 5-tick interval instead of having all of
        // them collect on the same tick.
        if ((body.field_6012 + body.method_5628()) % COLLECT_INTERVAL != 0 || !body.method_5805()) return;
        if (BloodSpillManager.stains(level).isEmpty()) return;

        // Only the first collector that accepts a body draws for it. Later collectors are never
        // asked about that body.
        for (Collector collector : COLLECTORS) {
            if (!collector.collects.test(body)) continue;
            // Blood already flowing towards this body counts as on its way - never pull a surplus.
            double missing = collector.room.applyAsDouble(body) - drawing(level, body);
            if (missing > EPSILON) {
                take(level, point(body), collector.range, missing, null, new Draw(body, collector));
            }
            return;
        }
    }

    /**
     * This scans every stream in the world, so its cost grows with the stream count, up to 2048.
     */
    private static double drawing(class_3218 level, class_1309 body) {
        Map<Long, Stream> streams = STREAMS.get(level);
        if (streams == null) return 0D;
        double total = 0D;
        for (Stream stream : streams.values()) {
            if (stream.draw != null && stream.draw.body == body) total += stream.value;
        }
        return total;
    }

    private static double take(class_3218 level, class_243 origin, double radius, double amount,
                               class_243 toward, Draw draw) {
        // A non-finite or near-zero amount, or a bad radius, spawns nothing and reports 0.
        if (!Double.isFinite(amount) || amount <= EPSILON || !Double.isFinite(radius) || radius <= 0D) return 0D;
        List<BloodStainStore.Soaked> taken = BloodSpillManager.stains(level).soak(origin, radius, amount,
                level.method_8510(), BloodSpillManager.dryingTicks());
        if (taken.isEmpty()) return 0D;

        // Insertion order makes iteration oldest-first, which both the eviction below and tick
        // depend on.
        Map<Long, Stream> streams = STREAMS.computeIfAbsent(level, ignored -> new LinkedHashMap<>());
        List<Stream> spawned = new ArrayList<>(taken.size());
        double total = 0D;
        for (BloodStainStore.Soaked portion : taken) {
            // Ids come from one counter shared by all worlds and are never reused, so a client
            // cannot confuse a new stream with an ended one.
            Stream stream = new Stream(nextId++, portion.point(), portion.value(), portion.type(), toward, draw);
            streams.put(stream.id, stream);
            spawned.add(stream);
            total += portion.value();
        }
        LongList evicted = new LongArrayList();
        Iterator<Stream> oldest = streams.values().iterator();
        // Past the cap the oldest streams are dropped at once, without delivery or spray. A single
        // large soak can evict streams it just spawned.
        while (streams.size() > MAX_STREAMS_PER_WORLD && oldest.hasNext()) {
            evicted.add(oldest.next().id);
            oldest.remove();
        }
        // Spawns go out before ends, so an evicted new stream still reaches the client before its
        // end.
        send(level, spawned);
        end(level, evicted);
        return total;
    }

    static void tick(class_3218 level) {
        Map<Long, Stream> streams = STREAMS.get(level);
        if (streams == null || streams.isEmpty()) return;

        LongList ended = new LongArrayList();
        Iterator<Stream> iterator = streams.values().iterator();
        while (iterator.hasNext()) {
            Stream stream = iterator.next();
            Draw draw = stream.draw;
            // A stream ends early after LIFETIME (300) ticks, or when its body is dead or in
            // another world.
            boolean abandoned = ++stream.age > LIFETIME
                    || (draw != null && (!draw.body.method_5805() || draw.body.method_37908() != level));
            if (!abandoned) {
                // A stream with a collector follows the moving body and re-aims every tick.
                class_243 toward = draw == null ? stream.destination : point(draw.body);
                stream.position = step(stream.position, toward, stream.age);
                // Streams that have not arrived stay in the map. The removal below runs only on
                // arrival or abandonment.
                if (stream.position.method_1025(toward) > EPSILON) continue;
            }
            iterator.remove();
            ended.add(stream.id);
            double kept = 0D;
            // Room is asked again on arrival, since the body may have filled up while the stream
            // flowed. Negative room counts as 0.
            if (!abandoned && draw != null) {
                kept = Math.min(stream.value, Math.max(0D, draw.collector.room.applyAsDouble(draw.body)));
                if (kept > EPSILON) draw.collector.receive.accept(draw.body, kept);
            }
            // What the collector did not keep - a full body, a stream cut short - falls back down where it flowed.
            if (draw != null && stream.value - kept > EPSILON) {
                BloodSpillManager.emit(level, new BloodEmission(BloodEmission.Kind.SPRAY, stream.position, DOWN,
                        0.6F, 0.15F, 0F, 0F, (float) (stream.value - kept), draw.body.method_5628(),
                        level.field_9229.method_43055()));
            }
        }
        end(level, ended);
    }

    static void clear(class_3218 level) {
        Map<Long, Stream> streams = STREAMS.remove(level);
        // Every remaining stream is ended on clients as well, so none is left drawn after the
        // world's map is gone.
        if (streams != null) end(level, new LongArrayList(streams.keySet()));
    }

    private static void send(class_3218 level, List<Stream> streams) {
        for (class_3222 player : level.method_18456()) {
            List<Stream> near = new ArrayList<>();
            for (Stream stream : streams) {
                // Only players within 96 blocks of a stream's start are told of it.
                if (player.method_5707(stream.position) <= STREAM_RANGE_SQUARED) near.add(stream);
            }
            if (near.isEmpty()) continue;
            class_2540 out = HemodynamicsNetworking.buffer();
            out.method_10804(near.size());
            for (Stream stream : near) {
                out.method_10791(stream.id);
                writeVec(out, stream.position);
                out.method_52941((float) stream.value);
                out.method_52997(stream.type.id());
                // The body id is -1 when the stream has no collector.
                out.method_10804(stream.draw == null ? -1 : stream.draw.body.method_5628());
                writeVec(out, stream.destination == null ? class_243.field_1353 : stream.destination);
            }
            HemodynamicsNetworking.send(player, STREAM_PACKET, out);
        }
    }

    private static void end(class_3218 level, LongList ids) {
        if (ids.isEmpty()) return;
        // Ends go to every player in the world regardless of range, since a stream may have moved
        // since it was announced.
        for (class_3222 player : level.method_18456()) {
            class_2540 out = HemodynamicsNetworking.buffer();
            out.method_10804(ids.size());
            for (int i = 0; i < ids.size(); i++) out.method_10791(ids.getLong(i));
            HemodynamicsNetworking.send(player, STREAM_END_PACKET, out);
        }
    }

    private static void writeVec(class_2540 out, class_243 vec) {
        out.method_52940(vec.field_1352);
        out.method_52940(vec.field_1351);
        out.method_52940(vec.field_1350);
    }

    private static final class Stream {
        private final long id;
        private final double value;
        private final BloodType type;
        private final class_243 destination;
        private final Draw draw;
        private class_243 position;
        private int age;

        private Stream(long id, class_243 position, double value, BloodType type, class_243 destination, Draw draw) {
            this.id = id;
            this.position = position;
            this.value = value;
            this.type = type;
            this.destination = destination;
            this.draw = draw;
        }
    }

    private record Collector(double range, Predicate<class_1309> collects,
                            ToDoubleFunction<class_1309> room, ObjDoubleConsumer<class_1309> receive) {
    }

    private record Draw(class_1309 body, Collector collector) {
    }
}
