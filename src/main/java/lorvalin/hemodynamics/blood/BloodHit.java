package lorvalin.hemodynamics.blood;

import lorvalin.hemodynamics.Hemodynamics;
import lorvalin.hemodynamics.compat.ChromewareCompat;
import lorvalin.hemodynamics.compat.EpicFightCompat;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1743;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1829;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3489;
import net.minecraft.class_3532;
import net.minecraft.class_6862;
import net.minecraft.class_7924;
import net.minecraft.class_8103;
import net.minecraft.class_8110;

// What a blow does, derived at the damage site from the attacker, the source tags and Epic
// Fight's swing. The record is five plain fields.
record BloodHit(BloodHit.Kind kind, class_243 direction, class_243 wound, boolean head, class_243 swing) {
    // Source and item tags that steer how a hit is classified.
    static final class_6862<class_8110> PIERCING = class_6862.method_40092(class_7924.field_42534,
            Hemodynamics.id("piercing"));
    static final class_6862<class_1792> GUNS = class_6862.method_40092(class_7924.field_41197, Hemodynamics.id("guns"));
    static final class_6862<class_1792> BLUDGEONS = class_6862.method_40092(class_7924.field_41197,
            Hemodynamics.id("bludgeons"));

    // Wounds farther than this from the attacker's eye are treated as piercing shots.
    private static final double ARM_REACH = 6.0;

    private static final class_243 UP = new class_243(0.0, 1.0, 0.0);

    // Margin in blocks: the aim box is inflated by it and struck heights stay this far inside
    // the box.
    private static final double BODY_INSET = 0.1;

    // A swing chains while hits keep landing within this many ticks; a longer gap restarts the
    // combo.
    private static final int COMBO_TICKS = 30;

    /**
     * Per attacker, holds {tick of last counted hit, combo count}. Weak keys let dead attackers be
     * collected.
     */
    private static final Map<class_1309, long[]> COMBOS = new WeakHashMap<>();

    enum Kind {
        PIERCE,
        SLASH,
        CHOP,
        BLUNT,
        BLAST,
        OTHER;
    }

    // Unknown combinations fall through to OTHER.
    static BloodHit of(class_3218 level, class_1309 victim, class_1282 source, double damage) {
        class_238 box = victim.method_5829();
        class_243 center = box.method_1005();

        class_1297 direct = source.method_5526();
        class_1297 attacker = source.method_5529();
        class_243 origin = source.method_5510();

        // An explosion without an origin is not a blast and falls through to the later checks.
        if (source.method_48789(class_8103.field_42249) && origin != null) {
            class_243 away = BloodBallistics.normalized(center.method_1020(origin), UP);

            return new BloodHit(Kind.BLAST, away, entry(box, origin, away, center), false, class_243.field_1353);
        }

        // Projectiles carry their flight: the wound is where the backtracked path enters the box.
        if (direct != null && direct != attacker && !(direct instanceof class_1309)
                && direct.method_18798().method_1027() > 1.0E-4) {
            class_243 flight = direct.method_18798().method_1029();
            // The ray starts two velocity steps behind the projectile, so its path can cross into
            // the box.
            class_243 muzzle = direct.method_19538().method_1020(direct.method_18798().method_1021(2.0));
            class_243 wound = entry(box, muzzle, flight, center);

            return new BloodHit(Kind.PIERCE, flight, wound, head(victim, wound), class_243.field_1353);
        }

        if (attacker instanceof class_1309 living) {
            class_243 eye = living.method_33571();
            class_243 look = living.method_5828(1.0f);

            // The eye ray decides the wound when it crosses the slightly inflated box; otherwise
            // the wound is where a ray toward the centre enters.
            Optional<class_243> over = box.method_1014(BODY_INSET).method_992(eye, eye.method_1019(
                    look.method_1021(eye.method_1022(center) + 8.0)));
            class_243 aim = over.isPresent()
                    ? look
                    : BloodBallistics.normalized(center.method_1020(eye), look);
            class_243 wound = over.orElseGet(() -> entry(box, eye, aim, center));

            class_1799 weapon = living.method_6047();
            Kind kind;
            // Piercing wins over every weapon tag. A gun that is also tagged as a bludgeon, or any
            // wound more than 6 from the eye, still counts as PIERCE.
            if (source.method_48789(PIERCING) || source.method_48789(class_8103.field_42247)
                    || weapon.method_31573(GUNS) || eye.method_1022(wound) > ARM_REACH) {
                kind = Kind.PIERCE;
            } else if (ChromewareCompat.striking(living, living.method_6068())
                    || ChromewareCompat.striking(living, living.method_6068().method_5928())) {
                // A Chromeware strike from either arm reads as a slash.
                kind = Kind.SLASH;
            } else if (weapon.method_31573(BLUDGEONS)) {
                kind = Kind.BLUNT;
            } else if (weapon.method_7909() instanceof class_1829 || weapon.method_31573(class_3489.field_42611)) {
                kind = Kind.SLASH;
            } else if (weapon.method_7909() instanceof class_1743 || weapon.method_31573(class_3489.field_42612)) {
                kind = Kind.CHOP;
            } else if (damage >= 10.0 || criticalHit(living)) {
                // Heavy hits and critical hits with anything else read as blunt.
                kind = Kind.BLUNT;
            } else {
                kind = Kind.OTHER;
            }

            if (kind == Kind.PIERCE) {
                return new BloodHit(kind, aim, wound, head(victim, wound), class_243.field_1353);
            }

            // Melee contact: the struck height is kept inside the box and the entry is found on a
            // level ray from the eye toward the centre at that height; the spray direction halves
            // the aim's vertical part.
            double attackHeight = class_3532.method_15350(wound.field_1351, box.field_1322 + BODY_INSET,
                    box.field_1325 - BODY_INSET);
            class_243 centerAtHeight = new class_243(center.field_1352, attackHeight, center.field_1350);
            class_243 eyeAtHeight = new class_243(eye.field_1352, attackHeight, eye.field_1350);
            class_243 contact = entry(box, eyeAtHeight, BloodBallistics.normalized(centerAtHeight.method_1020(eyeAtHeight),
                    aim), centerAtHeight);

            // For example, an aim of (0, -0.6, 0.8) becomes (0, -0.3, 0.8) before it is
            // normalized.
            class_243 swing = BloodBallistics.normalized(new class_243(aim.field_1352, aim.field_1351 * 0.5,
                    aim.field_1350), aim);

            return new BloodHit(kind, swing, contact, head(victim, contact),
                    swing(living, source, kind, look));
        }

        // With no origin, the direction is random sideways with a fixed 0.6 upward part before
        // normalizing, so it always points somewhat up.
        class_243 fallback = origin != null
                ? BloodBallistics.normalized(center.method_1020(origin), UP)
                : new class_243(level.field_9229.method_43058() - 0.5, 0.6, level.field_9229.method_43058() - 0.5)
                .method_1029();
        // The ray starts 3 blocks back along the direction, so the entry lies on the near side of
        // the box.
        class_243 wound = entry(box, center.method_1020(fallback.method_1021(3.0)), fallback, center);

        boolean shrapnel = source.method_48789(PIERCING) || source.method_48789(class_8103.field_42247);

        return new BloodHit(shrapnel ? Kind.PIERCE : Kind.OTHER, fallback, wound,
                shrapnel && head(victim, wound), class_243.field_1353);
    }

    // The swing direction: Epic Fight's when it supplies one, otherwise synthesized from the look,
    // the striking arm and the combo count.
    private static class_243 swing(class_1309 attacker, class_1282 source, Kind kind, class_243 look) {
        class_243 authored = EpicFightCompat.swing(attacker, source);
        if (authored != null) {
            return authored;
        }

        class_243 forward = BloodBallistics.normalized(new class_243(look.field_1352, 0.0, look.field_1350),
                new class_243(0.0, 0.0, 1.0));
        class_243 right = forward.method_1036(UP);

        if (kind == Kind.CHOP || criticalHit(attacker)) {
            // Chops and critical hits fall forward and down.
            return BloodBallistics.normalized(forward.method_1021(0.4).method_1031(0.0, -1.0, 0.0), UP);
        }

        class_1306 hand = ChromewareCompat.striking(attacker, attacker.method_6068())
                ? attacker.method_6068()
                : ChromewareCompat.striking(attacker, attacker.method_6068().method_5928())
                ? attacker.method_6068().method_5928()
                : attacker.method_6068();
        // The striking hand sets the starting side, and each combo step flips it, so consecutive
        // hits alternate direction.
        boolean leftward = (hand == class_1306.field_6183) == (combo(attacker) % 2 == 0);

        class_243 sideways = leftward ? right.method_22882() : right;

        return BloodBallistics.normalized(
                sideways.method_1031(0.0, -0.35, 0.0).method_1019(forward.method_1021(0.2)), right);
    }

    // Consecutive sweeps of one attacker alternate handedness; anything idle for longer than
    // COMBO_TICKS opens a new combo.
    private static int combo(class_1309 attacker) {
        long now = attacker.method_37908().method_8510();
        // Starts at Long.MIN_VALUE / 2 so now - state[0] cannot overflow. The gap then always
        // exceeds COMBO_TICKS, so the first hit counts as 0. Starting at Long.MIN_VALUE would wrap
        // negative and count the first hit as a chain.
        long[] state = COMBOS.computeIfAbsent(attacker, ignored -> new long[] { Long.MIN_VALUE / 2, -1 });

        // Several hits in one tick share one combo step. For example, hits at ticks 100, 120 and
        // 160 give 0, 1, 0.
        if (now != state[0]) {
            state[1] = now - state[0] <= COMBO_TICKS ? state[1] + 1 : 0;
            state[0] = now;
        }

        return (int) state[1];
    }

    // Where a ray from origin along direction enters the box; on a miss, a point half the box's
    // width back from the centre.
    private static class_243 entry(class_238 box, class_243 origin, class_243 direction, class_243 fallback) {
        class_243 end = origin.method_1019(direction.method_1021(origin.method_1022(fallback) + 4.0));

        // The miss point uses half the box's x-extent.
        return box.method_992(origin, end)
                .orElse(fallback.method_1020(direction.method_1021((box.field_1320 - box.field_1323) * 0.5)));
    }

    private static boolean head(class_1309 victim, class_243 wound) {
        // For example, eye height 1.62 and height 1.8 makes any wound at or above 1.404 a head
        // hit.
        return wound.field_1351 >= victim.method_23320() - victim.method_17682() * 0.12;
    }

    private static boolean criticalHit(class_1309 attacker) {
        // Only players can land critical hits.
        return attacker instanceof class_1657 player
                && player.field_6017 > 0.0f
                && !player.method_24828()
                && !player.method_6101()
                && !player.method_5799()
                && !player.method_5765();
    }
}
