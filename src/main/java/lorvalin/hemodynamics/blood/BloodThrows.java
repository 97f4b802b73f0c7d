/*
 * Watches non-player living entities that were recently hit and reports a body impact when their
 * movement is cut short against a block. hit starts or restarts a flight, beforeMove records the
 * velocity before the entity moves, and afterMove compares it with the velocity after the move and
 * raycasts ahead. A flight ends when landed is called or when it lasts more than FLIGHT_TICKS
 * moves. The WeakHashMap holds its entity keys weakly.
 */
package lorvalin.hemodynamics.blood;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3532;

public final class BloodThrows {
    private static final double MIN_SPEED = 0.45;
    private static final double HARDEST = 1.2;
    private static final double SOFTEST_SPLATTER = 1.8;
    private static final double HARDEST_SPLATTER = 4.5;
    private static final int FLIGHT_TICKS = 40;
    private static final double STOPPED = 0.35;
    private static final double CONTACT = 0.25;

    private static final Map<class_1309, Flight> FLIGHTS = new WeakHashMap<>();

    private BloodThrows() {
    }

    static void hit(class_1309 living) {
        // Players are never tracked, and a repeat hit only resets the age of the existing flight.
        if (!(living instanceof class_1657)) FLIGHTS.computeIfAbsent(living, ignored -> new Flight()).age = 0;
    }

    static void landed(class_1309 living) {
        FLIGHTS.remove(living);
    }

    static class_243 violent(class_243 velocity) {
        var speed = velocity.method_1033();
        // Speed maps to a strength between MIN_SPEED and HARDEST (speed 0.825 gives 0.5), then to
        // a value between the two splatter bounds. The velocity is scaled by that value over its
        // speed, with speed floored at 1.0E-6 so a zero velocity never divides by zero.
        var strength = class_3532.method_15350((speed - MIN_SPEED) / (HARDEST - MIN_SPEED), 0, 1);
        var hit = class_3532.method_16436(strength, SOFTEST_SPLATTER, HARDEST_SPLATTER);
        return velocity.method_1021(hit / Math.max(speed, 1.0E-6));
    }

    public static void beforeMove(class_1309 living) {
        if (living.method_37908().method_8608() || FLIGHTS.isEmpty()) return;

        var flight = FLIGHTS.get(living);
        if (flight != null) flight.velocity = living.method_18798();
    }

    public static void afterMove(class_1309 living) {
        if (living.method_37908().method_8608() || FLIGHTS.isEmpty()) return;

        var flight = FLIGHTS.get(living);
        if (flight == null) return;
        if (++flight.age > FLIGHT_TICKS || living.method_31481()) {
            FLIGHTS.remove(living);
            return;
        }

        var thrown = rising(flight.velocity);
        // With neither collision flag set, now equals thrown and the stop test below always
        // returns early. The second flag counts only while the throw is still going up.
        var now = !living.field_5976 && !(living.field_5992 && thrown.field_1351 > 0)
                ? thrown : rising(living.method_18798());
        var speed = thrown.method_1033();
        // It counts as stopped when now projected on thrown is at most STOPPED times speed
        // squared. Example: thrown (1, 0, 0) and now (0.3, 0, 0) give 0.3, which is within 0.35,
        // so the entity counts as stopped.
        if (speed < MIN_SPEED || now.method_1026(thrown) > speed * speed * STOPPED) return;

        var level = (class_3218) living.method_37908();
        var from = living.method_5829().method_1005();
        var direction = thrown.method_1021(1 / speed);
        // The probe reaches half the body's extent along the travel direction plus CONTACT, so it
        // can only reach a block at the body's edge.
        var reach = (Math.abs(direction.field_1352) + Math.abs(direction.field_1350)) * living.method_17681() * 0.5
                + Math.abs(direction.field_1351) * living.method_17682() * 0.5
                + CONTACT;
        if (BloodSurfaces.raycast(level, from, from.method_1019(direction.method_1021(reach))).method_17783()
                == class_239.class_240.field_1332) {
            BloodSpillManager.onBodyImpact(level, living, from, violent(thrown));
        }
    }

    private static class_243 rising(class_243 velocity) {
        // Downward motion is zeroed so that falling alone never looks like a throw or a stop.
        return velocity.field_1351 < 0 ? new class_243(velocity.field_1352, 0, velocity.field_1350) : velocity;
    }

    private static final class Flight {
        private class_243 velocity = class_243.field_1353;
        private int age;
    }
}
