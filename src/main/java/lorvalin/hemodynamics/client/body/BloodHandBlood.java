/*
 * Works out how much blood a holder's hand or arm shows, from the coats stored on that entity's
 * client record. Each coat can be filtered by the item id recorded for that hand. It is weighted
 * by how far its direction points along -Z, raised to its own weapon cover when an item is
 * matched, and reduced by washing. The strongest coat supplies the seed, dryness and type.
 */
package lorvalin.hemodynamics.client.body;

import lorvalin.hemodynamics.blood.BloodBodyCoatSnapshot;
import lorvalin.hemodynamics.blood.BloodType;
import lorvalin.hemodynamics.compat.ChromewareCompat;

import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_3532;
import net.minecraft.class_7923;

/** Held-item blood: the entity record's per-hand cover, aimed by grip direction. */
public record BloodHandBlood(float intensity, int seed, float dryness, BloodType type) {

    // matches coats regardless of what the hand holds
    private static final int ANY_HAND = Integer.MIN_VALUE;

    /**
     * side indexes the coat's hands and weapon arrays; the item's registry id is the match key,
     * and the salt side*20973 gives each hand a different seed.
     */
    public static BloodHandBlood held(class_1309 holder,
                                      int side,
                                      class_1799 stack) {
        return held(holder, side, class_7923.field_41178.method_10206(stack.method_7909()), side * 20973);
    }

    private static BloodHandBlood held(class_1309 holder,
                                       int side,
                                       int itemId,
                                       int kindSalt) {
        BloodBodyEntity blood = BloodBodyStainClient.entity(holder.method_5628());
        // No record or no coats means no blood on the hand.
        if (blood == null || blood.coats.isEmpty()) {
            return null;
        }
        // Age of the coats in client ticks since they arrived; both washAt and dryness are
        // evaluated at it.
        float elapsed = BloodBodyStainClient.ticks() - blood.coatsReceived;
        float coverage = 0F;
        float dryness = 0F;
        int seed = 0;
        BloodType type = blood.type;
        for (BloodBodyCoatSnapshot coat : blood.coats) {
            if (itemId != ANY_HAND && coat.hands()[side] != itemId) {
                continue;
            }
            // weight the coat by how far its impact direction points along -Z
            float toward = -coat.directionZ();
            // Example: directionZ -0.5 gives toward 0.5 and facing 0.85; a directionZ of 0.35 or
            // more gives 0, and -0.65 or less gives full facing.
            float facing = class_3532.method_15363(toward + 0.35F, 0F, 1F);
            float cover = coat.intensity() * facing;
            if (itemId != ANY_HAND) {
                // the coat's own per-hand weapon cover applies regardless of direction
                cover = Math.max(cover, coat.weapon()[side]);
            }
            // washAt is taken from 1, so a wash value of 1 removes that coat's cover entirely.
            cover *= 1F - coat.washAt(elapsed);
            // Strict greater-than keeps the earliest coat on ties, and a coat only wins with
            // positive cover, so a returned result always carries a coat's own seed, dryness and
            // type.
            if (cover > coverage) {
                coverage = cover;
                seed = coat.seed() ^ kindSalt;
                dryness = coat.dryness(elapsed);
                type = coat.type();
            }
        }
        // Coverage snaps to steps of 1/24, so 0.5 stays 12/24 and anything under 1/48 rounds to 0;
        // the 0.03 check therefore drops only values that rounded to 0.
        coverage = Math.round(coverage * 24F) / 24F;
        return coverage < 0.03F ? null : new BloodHandBlood(coverage, seed, dryness, type);
    }

    /** Blood on an arm; none while its Chromeware blades are known to be retracted. */
    static BloodHandBlood arm(class_1309 holder, int side) {
        // A null bladesOut means the blade state is unknown, so every coat matches; true limits
        // the match to coats whose hand entry is -2.
        class_1306 arm = side == 0 ? class_1306.field_6183 : class_1306.field_6182;
        Boolean bladeOut = ChromewareCompat.bladesOut(holder, arm);
        if (Boolean.FALSE.equals(bladeOut)) {
            return null;
        }
        // The hand index is 0 when this arm equals the holder's method_6068() value, else 1; the
        // salt is (side*949) XOR 0xB1ADE, since * binds tighter than ^.
        int hand = arm == holder.method_6068() ? 0 : 1;
        return held(holder, hand, bladeOut == null ? ANY_HAND : -2, side * 949 ^ 0xB1ADE);
    }
}
