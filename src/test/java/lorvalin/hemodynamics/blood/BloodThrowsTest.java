/*
 * Checks that a mob thrown against a wall just after taking a hit leaves an impact stain on that
 * wall, while the same throw without a hit leaves none. It also checks how BloodThrows.violent
 * maps throw speed to impact speed.
 */
package lorvalin.hemodynamics.blood;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import lorvalin.hemodynamics.TestServer;

import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;

import org.junit.jupiter.api.Test;

import standin.game.Game;

/** S7: a knocked-back mob slamming into a wall leaves an impact stain there. */
class BloodThrowsTest {
    @Test
    void aThrownMobSplatsTheWallItHits() {
        try (TestServer test = TestServer.start()) {
            test.join("Alex");
            // Builds two walls, three blocks high, at x 5: one at z 0 for the zombie and one at z
            // 8 for the pig at z 8.5.
            for (int y = 64; y < 67; y++) {
                test.run("setblock 5 " + y + " 0 stone");
                test.run("setblock 5 " + y + " 8 stone");
            }
            class_1309 zombie = test.first(class_1299.ZOMBIE);
            class_1309 pig = Game.spawn(test.world, class_1299.PIG, 3.5, 64, 8.5);
            test.ticks(3);
            // A hit that makes no blood of its own, then a hard knockback (as from a Knockback weapon) toward the wall.
            assertEquals(List.of("Applied 1.0 damage to 1 entities"), test.run("damage @e[type=zombie] 1 magic by Alex"));
            zombie.setVelocity(new class_243(0.9, 0.2, 0));
            // The same throw without a hit is no slam.
            pig.setVelocity(new class_243(0.9, 0.2, 0));
            test.ticks(3);
            List<BloodStainStore.Stain> walls = new ArrayList<>();
            BloodSpillManager.stains(test.world).forEach(stain -> {
                // Keeps only the stains whose face does not lie on the field_11052 axis, which
                // leaves the stains on walls.
                if (stain.face.method_10166() != class_2350.class_2351.field_11052) walls.add(stain);
            });
            // One impact stain on the west face of the zombie's wall, none at the pig's.
            assertEquals(1, walls.size());
            BloodStainStore.Stain stain = walls.get(0);
            assertEquals(class_2350.field_11039, stain.face);
            // The support block is the middle block of the three-block wall.
            assertEquals(new class_2338(5, 65, 0), stain.support);
            assertTrue(stain.blobs.get(0).impact());
            assertTrue(test.world.playedSounds.get(0).startsWith("minecraft:entity.slime.squish"));
        }
    }

    @Test
    void violentRampsTheImpactSpeedAndKeepsTheDirection() {
        // 0.45 blocks a tick or slower hits at 1.8, 1.2 or faster at 4.5, linear between.
        assertEquals(1.8, BloodThrows.violent(new class_243(0.3, 0, 0)).field_1352, 1.0E-9);
        // 0.825 lies halfway between 0.45 and 1.2, so the impact speed is halfway between 1.8 and
        // 4.5, which is 3.15. The negative sign of the motion is kept.
        assertEquals(-3.15, BloodThrows.violent(new class_243(0, 0, -0.825)).field_1350, 1.0E-9);
        assertEquals(4.5, BloodThrows.violent(new class_243(0, 3, 0)).field_1351, 1.0E-9);
    }
}
