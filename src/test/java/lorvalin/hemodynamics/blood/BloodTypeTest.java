/*
 * Checks that a mob's blood type and whether it bleeds come from entity-type tags. Damage to a
 * skeleton must leave no stain and send no emission. Damage to a slime must leave only SLIME
 * stains. A fixed list of mob types must map to the expected type name, or to none.
 */
package lorvalin.hemodynamics.blood;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lorvalin.hemodynamics.TestServer;

import net.minecraft.class_1299;
import net.minecraft.class_1309;

import org.junit.jupiter.api.Test;

/** S14: the blood type and bloodlessness of a mob come from the entity-type tags the mod ships. */
class BloodTypeTest {
    @Test
    void aSlimeBleedsSlimeBloodAndASkeletonDoesNotBleed() {
        try (TestServer test = TestServer.start()) {
            test.join("Alex");
            test.run("summon slime 0.5 64 -6.5");
            test.ticks(1);
            class_1309 skeleton = test.first(class_1299.SKELETON);
            test.run("damage @e[type=skeleton] 4");
            test.ticks(40);
            // 4 damage taking the skeleton from 20 to 16 shows the hit landed even though no blood
            // appeared.
            assertEquals(16, skeleton.method_6032());
            assertEquals(0, BloodSpillManager.stainCount(test.world));
            assertFalse(test.payloads.contains("Alex " + BloodNetworking.EMISSION_PACKET), test.payloads.toString());

            // Now and then every clump of a small hit falls back on the slime itself; another hit stains the floor.
            for (int hit = 0; hit < 2 && BloodSpillManager.stainCount(test.world) == 0; hit++) {
                test.run("damage @e[type=slime] 1");
                test.ticks(40);
            }
            assertTrue(test.payloads.contains("Alex " + BloodNetworking.EMISSION_PACKET), test.payloads.toString());
            Set<BloodType> types = BloodSpillManager.stains(test.world).snapshotAll(0, 0).stream()
                    .map(BloodStainSnapshot::type).collect(Collectors.toSet());
            assertEquals(Set.of(BloodType.SLIME), types);
        }
    }

    @Test
    void everyBloodTagNamesItsMobs() {
        try (TestServer test = TestServer.start()) {
            Map<String, String> found = new LinkedHashMap<>();
            for (class_1299<?> type : List.of(class_1299.ZOMBIE, class_1299.SLIME, class_1299.MAGMA_CUBE, class_1299.ENDERMAN,
                    class_1299.SPIDER, class_1299.WARDEN, class_1299.SKELETON, class_1299.ARMOR_STAND)) {
                // The mob is created without being added to the world, just to read its tags.
                class_1309 mob = (class_1309) type.create(test.world);
                // hasBlood is checked first, so bloodless mobs never reach BloodType.of. The
                // LinkedHashMap keeps insertion order, which the string comparison depends on.
                found.put(type.getId().getPath(), BloodSpillManager.hasBlood(mob) ? BloodType.of(mob).name() : "none");
            }
            assertEquals("{zombie=RED, slime=SLIME, magma_cube=MAGMA, enderman=ENDER, spider=INSECT, warden=SCULK, "
                    + "skeleton=none, armor_stand=none}", found.toString());
        }
    }
}
