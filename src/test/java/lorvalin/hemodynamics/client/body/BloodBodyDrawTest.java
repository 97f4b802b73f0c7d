/*
 * Checks where body blood is drawn: on the bare first-person arm, on mobs and their armour, on
 * GeckoLib mobs through BloodGeoLayer, and on held swords. Each of these is turned off by its
 * graphics setting. Counts are the last frame's vertices per layer, which blood narrows to the
 * blood stain and gloss layers while checking that gloss matches stains. Tests that change
 * BloodGraphics reset it in finally, because the settings are shared.
 */
package lorvalin.hemodynamics.client.body;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lorvalin.hemodynamics.api.HemodynamicsAPI;
import lorvalin.hemodynamics.client.TestClient;
import lorvalin.hemodynamics.client.config.BloodGraphics;
import lorvalin.hemodynamics.client.render.BloodFixedLayers;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_922;

import org.junit.jupiter.api.Test;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

import standin.client.Frame;

/** C7, C8, C9: body blood drawn over vanilla models, armour, the first-person arm, GeckoLib models and held items. */
class BloodBodyDrawTest {
    private static final String SKIN = "hemodynamics_blood_exact_stains";
    private static final String ARMOR = "hemodynamics_blood_armor_stains";
    private static final String BODY = "hemodynamics_blood_body_stains";

    /** The last frame's vertices in the body, skin, armour and item blood layers (matte and gloss). */
    private static Map<String, Integer> blood(TestClient test) {
        Map<String, Integer> out = new TreeMap<>(test.frame());
        // Keeps only the six exact, armor and body layers, each as stains or gloss, and drops
        // every other layer.
        out.keySet().removeIf(layer -> !layer.matches("hemodynamics_blood_(exact|armor|body)_(stains|gloss)"));
        // Each blood pass has a gloss pass over the same quads.
        out.forEach((layer, count) -> assertEquals(count, out.get(layer.replace("_stains", "_gloss")), out.toString()));
        return out;
    }

    private static class_1297 first(TestClient test, class_1299<?> type) {
        return test.world.entities().stream().filter(entity -> entity.method_5864() == type).findFirst().orElseThrow();
    }

    @Test
    void bodyBloodIsDrawnOnTheFirstPersonArmOnMobsAndOnTheirArmour() {
        try (TestClient test = TestClient.start()) {
            // A hit without an attacker lands at a random spot; now and then none of it is on the arm.
            Integer withArm = null;
            // At most two hits: one retry covers a random spot that misses the arm, and withArm
            // stays null only if both miss.
            for (int hit = 0; hit < 2 && withArm == null; hit++) {
                test.run("damage @s 6");
                test.ticks(10);
                withArm = blood(test).get(SKIN);
            }
            assertNotNull(withArm);
            // Something in the main hand hides the bare arm, and its blood with it.
            test.run("item replace entity @s weapon.mainhand with stick");
            test.ticks(1);
            // Fewer skin vertices than with the bare arm shows the arm's blood is no longer drawn.
            assertTrue(blood(test).getOrDefault(SKIN, 0) < withArm, blood(test) + " after " + withArm);
            test.run("item replace entity @s weapon.mainhand with air");
            // A zombie in a chestplate is splashed as it strikes the player; a pig is hurt.
            test.run("item replace entity @e[type=zombie] armor.chest with iron_chestplate");
            test.run("damage @s 6 mob_attack by @e[type=zombie]");
            test.run("damage @e[type=pig] 8");
            test.ticks(10);
            Map<String, Integer> drawn = blood(test);
            // Now and then the splash misses the chestplate (about 1 hit in 300); the zombie strikes again.
            if (!drawn.containsKey(ARMOR)) {
                test.run("damage @s 6 mob_attack by @e[type=zombie]");
                test.ticks(10);
                drawn = blood(test);
            }
            // The armour layer now has vertices, and skin blood has grown past the arm's alone now
            // that the zombie and the pig are bloodied.
            assertTrue(drawn.getOrDefault(ARMOR, 0) > 0 && drawn.get(SKIN) > withArm, drawn.toString());
            // The biped's and the animal's skins are baked against the models their renderers draw.
            for (class_1299<?> type : List.of(class_1299.ZOMBIE, class_1299.PIG)) {
                class_1297 mob = first(test, type);
                // The model from the client's renderer for this mob must be the very instance the
                // stain client baked against, not an equal copy.
                assertSame(((class_922<?, ?>) test.client.method_1561().method_3953(mob)).method_4038(),
                        BloodBodyStainClient.entity(mob.method_5628()).model);
            }
            // With bodyBlood off, every blood layer is missing from the next frame.
            BloodGraphics.get().bodyBlood = false;
            test.ticks(1);
            assertEquals(Map.of(), blood(test));
        } finally {
            // Restores the shared settings even when an assert fails.
            BloodGraphics.reset();
        }
    }

    @Test
    void armourBloodIsDrawnOncePerPass() {
        try (TestClient test = TestClient.start()) {
            test.run("item replace entity @e[type=zombie] armor.chest with iron_chestplate");
            class_1309 zombie = (class_1309) first(test, class_1299.ZOMBIE);
            class_243 at = zombie.method_19538();
            // Two stains close together on the armoured zombie, both at chest height.
            HemodynamicsAPI.stain(zombie, at.method_1031(0, 1.2, -0.3), new class_243(0, 0, 1), 2.0);
            HemodynamicsAPI.stain(zombie, at.method_1031(0.2, 1.0, -0.3), new class_243(0, 0, 1), 2.0);
            test.ticks(5);
            // The plain vanilla draw copies the armour's quads; the armour hook draws no second pass.
            assertEquals(4, blood(test).get(ARMOR), blood(test).toString());
        }
    }

    @Test
    void geckoLibMobsGetTheBloodLayer() {
        try (TestClient test = TestClient.start()) {
            test.run("summon standin:geo_mob 0.5 64 -3");
            // The mob's renderer must carry a BloodGeoLayer among its render layers.
            GeoEntityRenderer<?> renderer = (GeoEntityRenderer<?>) test.client.method_1561()
                    .method_3953(first(test, class_1299.GEO_MOB));
            assertTrue(renderer.getRenderLayers().stream().anyMatch(BloodGeoLayer.class::isInstance));
            test.run("damage @e[type=standin:geo_mob] 8");
            test.ticks(10);
            assertTrue(blood(test).getOrDefault(BODY, 0) > 0, blood(test).toString());
            // Turning bodyBlood off removes the body layer from the next frame.
            BloodGraphics.get().bodyBlood = false;
            test.ticks(1);
            assertFalse(blood(test).containsKey(BODY));
        } finally {
            BloodGraphics.reset();
        }
    }

    @Test
    void heldSwordsCarryTheBloodOfTheirHits() {
        try (TestClient test = TestClient.start()) {
            test.run("item replace entity @e[type=zombie] weapon.mainhand with iron_sword");
            test.run("item replace entity @s weapon.mainhand with iron_sword");
            // Each holds an iron sword and strikes the other, so both swords carry blood from a
            // hit.
            test.run("damage @s 6 mob_attack by @e[type=zombie]");
            test.run("damage @e[type=zombie] 6 player_attack by @s");
            test.ticks(10);
            // Without body blood only the items' blood is left: two quads for the zombie's sword
            // (third person) and two for the player's (first person).
            BloodGraphics.get().bodyBlood = false;
            test.ticks(1);
            // Four quads of four vertices give 16 in the exact stains layer and 16 in its gloss.
            assertEquals(Map.of(SKIN, 16, "hemodynamics_blood_exact_gloss", 16), blood(test));
            // The item blood texture has been uploaded at least once.
            assertFalse(Frame.textures().get("hemodynamics:dynamic/blood_items").endsWith(" 0 uploads"));
            // With itemBlood off too, no blood layer is left.
            BloodGraphics.get().itemBlood = false;
            test.ticks(1);
            assertEquals(Map.of(), blood(test));
        } finally {
            BloodGraphics.reset();
        }
    }

    @Test
    void bloodLayersKeepBuildersOfTheirOwnInTheEntityConsumers() {
        try (TestClient test = TestClient.start()) {
            class_4597.class_4598 consumers = test.client.method_22940().method_23000();
            class_4588 zombie = consumers.getBuffer(class_1921.entityCutoutNoCull(
                    class_2960.method_60655("minecraft", "textures/entity/zombie/zombie.png")));
            // Fetching a blood layer while an entity layer is written leaves that layer building.
            BloodFixedLayers.all().forEach(consumers::getBuffer);
            zombie.method_22912(0, 0, 0);
            consumers.method_22993();
        }
    }
}
