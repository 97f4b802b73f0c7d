/*
 * Checks two client API paths on a running client. A droplet placed through the API shows up as
 * one quad in the droplet layer a tick later. A feature added to the player's renderer draws a
 * plate each frame and reads the shared one-element flag on every draw, so flipping the flag
 * between ticks switches the same plate from unmarked to marked. The upload count of the blood
 * texture then tells the two cases apart.
 */
package lorvalin.hemodynamics.client.body;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import lorvalin.hemodynamics.client.TestClient;
import lorvalin.hemodynamics.client.api.HemodynamicsClientAPI;

import net.minecraft.class_1007;
import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_922;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import standin.client.Frame;

/** C12: the client API: a droplet, and an addon's arm hardware marked during a draw. */
class BloodClientApiTest {
    @Test
    void aDropletIsDrawnAndMarkedHardwareTakesTheArmsBlood() {
        try (TestClient test = TestClient.start()) {
            HemodynamicsClientAPI.droplet(new class_243(0.5, 66, 2), class_243.field_1353, 0.1F, 1.0F, 20);
            test.ticks(1);
            // Four vertices make the one quad of the single droplet.
            assertEquals(4, test.frame().get("hemodynamics_blood_droplets"));

            test.run("join Alex");
            // The joined player is found by its string form, and orElseThrow fails at once if the
            // join made no such entity.
            class_1657 alex = (class_1657) test.world.entities().stream()
                    .filter(entity -> entity.toString().equals("Alex")).findFirst().orElseThrow();
            class_1007 renderer = (class_1007) test.client.method_1561().method_3953(alex);
            // This is an array rather than a local boolean because the anonymous feature may only
            // capture effectively final locals, yet it must see the flag the test sets later.
            boolean[] marked = {false};
            // An addon's feature fits the draw to its frame and draws a plate flush on the head's
            // front, in its own texture, marked (or not) as a blade on the right arm.
            renderer.method_4046(new class_3887<>(renderer) {
                @Override
                public void render(class_4587 matrices, class_4597 consumers, int light, class_1657 player, float tickDelta) {
                    BloodBodyDraw draw = BloodBodyDraw.current(player);
                    // Outside a blood body draw there is no current draw, and the feature then
                    // draws nothing at all.
                    if (draw == null) return;
                    draw.fitFrom(matrices.method_23760().method_23761());
                    if (marked[0]) HemodynamicsClientAPI.beginArmHardware(player, class_1306.field_6183, true);
                    class_4588 plate = consumers.getBuffer(class_1921.entityCutoutNoCull(
                            class_2960.method_60655("addon", "textures/blade.png")));
                    for (int corner = 0; corner < 4; corner++) {
                        // Corners 0 to 3 run (-4,-8), (4,-8), (4,0), (-4,0) in sixteenths of a
                        // block, an 8 by 8 square.
                        float x = corner == 1 || corner == 2 ? 4 : -4, y = corner < 2 ? -8 : 0;
                        Vector3f at = matrices.method_23760().method_23761()
                                .transformPosition(x / 16, y / 16, -4.2F / 16, new Vector3f());
                        // Texture coordinates follow the corner's signs, 0 on the negative side
                        // and 1 on the positive, so the texture spans the square once.
                        plate.method_23919(at.x, at.y, at.z, -1, x < 0 ? 0 : 1, y < 0 ? 0 : 1, class_922.OVERLAY,
                                light, 0, 0, -1);
                    }
                    // This end call pairs with the begin call above, so only the plate's four
                    // vertices lie between them.
                    if (marked[0]) HemodynamicsClientAPI.endArmHardware(player);
                }
            });
            test.run("damage Alex 6 mob_attack by @e[type=zombie]");
            test.ticks(10);
            // Unmarked, the plate counts as part of the head.
            assertTrue(Frame.textures().get("hemodynamics:dynamic/blood_textures").endsWith(" 0 uploads"));
            // Marked, it is hardware: it takes the arm's blood, inked in the held-item atlas.
            marked[0] = true;
            // A single tick after the flag is set is enough to move the count from 0 to 1.
            test.ticks(1);
            assertTrue(Frame.textures().get("hemodynamics:dynamic/blood_textures").endsWith(" 1 uploads"));
        }
    }
}
