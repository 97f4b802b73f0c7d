/*
 * Checks body blood on the server and its wire form. The first test joins two players, one beyond
 * the tracking range, and damages the zombie. It then follows the body-stain payloads each player
 * receives as the far player moves in and rain washes the blood off. The second test writes a spot
 * and a coat to one buffer, reads them back and compares them field by field, with the arrays
 * checked separately.
 */
package lorvalin.hemodynamics.blood;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import lorvalin.hemodynamics.TestServer;

import net.minecraft.class_1299;
import net.minecraft.class_2540;
import net.minecraft.class_3222;
import net.minecraft.class_3898;

import org.junit.jupiter.api.Test;

/** S13: body blood kept per entity, washed, and sent to the players tracking it. */
class BloodBodyTest {
    /** A player whose body payloads about the entity are kept, as "type spots coats". */
    private static class_3222 join(TestServer test, String name, int entity, List<String> got) {
        // Reads a payload in its written order (entity id, type byte, spot count and spots, coat
        // count and coats) and logs one summary line per matching payload.
        return test.server.addPlayer(name, (id, buffer) -> {
            // && stops early, so the entity id is read only from body-stain payloads; payloads
            // about other entities are dropped after that read.
            if (!id.equals(BloodNetworking.BODY_STAIN_PACKET) || buffer.method_10816() != entity) return;
            BloodType type = BloodType.byId(buffer.readUnsignedByte());
            int spots = buffer.method_10816();
            for (int i = 0; i < spots; i++) BloodBodyStainSnapshot.read(buffer);
            int coats = buffer.method_10816();
            for (int i = 0; i < coats; i++) BloodBodyCoatSnapshot.read(buffer);
            got.add(type + " " + spots + " " + coats);
        });
    }

    @Test
    void bodyBloodGoesToTrackersAndNewViewersAndWashesOff() {
        try (TestServer test = TestServer.start()) {
            int zombie = test.first(class_1299.ZOMBIE).method_5628();
            List<String> alex = new ArrayList<>(), steve = new ArrayList<>();
            join(test, "Alex", zombie, alex);
            class_3222 far = join(test, "Steve", zombie, steve);
            // RANGE plus 20 along x puts this player beyond the tracking range, so the zombie's
            // payloads do not reach them.
            far.setPos(class_3898.RANGE + 20, 64, 0);
            test.ticks(1);
            // A wound and the blood running down the flank.
            test.run("damage @e[type=zombie] 6");
            test.ticks(1);
            assertEquals(List.of("RED 1 1"), alex);
            assertEquals(List.of(), steve);
            // Coming into range, Steve starts tracking the zombie and is sent its blood.
            far.setPos(10, 64, 0);
            test.ticks(1);
            // A new tracker receives the same single spot and coat the first player was sent when
            // the damage happened.
            assertEquals(List.of("RED 1 1"), steve);
            // Rain washes it all off (in 400 / 3 ticks by default), and the clients are told.
            test.run("weather rain");
            // 300 ticks are well past the default wash time of about 133 ticks, leaving margin for
            // the rain to start.
            test.ticks(300);
            // Only the last payload is checked, so any updates sent while the blood washes off do
            // not affect the result.
            assertEquals("RED 0 0", alex.get(alex.size() - 1));
        }
    }

    @Test
    void bodySpotsAndCoatsReadBackWhatTheyWrite() {
        // Values the payload carries exactly: normals and directions in 1/127, shares in 1/255, the wash in 1/65535.
        BloodBodyStainSnapshot spot = new BloodBodyStainSnapshot(300, BloodType.ENDER, 0.1F, 1.5F, -0.2F, 1.0F,
                -64 / 127.0F, 0, 8, -1, -77, 40, 6000, 0.2F, 0.01F);
        BloodBodyCoatSnapshot coat = new BloodBodyCoatSnapshot(7, BloodType.SCULK, 0, 1.0F, -1.0F, 128 / 255.0F, 12345,
                0, 6000, 1.0F, 0, new int[] {0, 812, -1, 0}, new int[] {BloodBodyCoatSnapshot.BLADE, 40},
                new float[] {1.0F, 51 / 255.0F});
        class_2540 buffer = new class_2540(Unpooled.buffer());
        spot.write(buffer);
        coat.write(buffer);
        // The spot is read first because it was written first; both share one buffer.
        assertEquals(spot, BloodBodyStainSnapshot.read(buffer));
        BloodBodyCoatSnapshot read = BloodBodyCoatSnapshot.read(buffer);
        // No bytes left means the two reads took exactly what the two writes produced.
        assertEquals(0, buffer.readableBytes());
        // Records compare arrays by reference: the scalars here, the arrays below.
        assertEquals(coat, new BloodBodyCoatSnapshot(read.id(), read.type(), read.directionX(), read.directionY(),
                read.directionZ(), read.intensity(), read.seed(), read.age(), read.dryingTicks(), read.wash(),
                read.washRate(), coat.armor(), coat.hands(), coat.weapon()));
        assertArrayEquals(coat.armor(), read.armor());
        assertArrayEquals(coat.hands(), read.hands());
        assertArrayEquals(coat.weapon(), read.weapon());
    }
}
