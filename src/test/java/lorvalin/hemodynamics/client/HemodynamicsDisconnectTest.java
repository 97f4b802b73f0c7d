/*
 * Fills every client blood store (stains, droplets, soak streams, water clouds and bloodied
 * bodies), quits, and checks that all five are empty. The stream, cloud and body stores are
 * private static fields, so size reads them by reflection. The test therefore depends on those
 * fields keeping the names STREAMS, CLOUDS and ENTITIES.
 */
package lorvalin.hemodynamics.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import lorvalin.hemodynamics.api.HemodynamicsAPI;
import lorvalin.hemodynamics.client.blood.BloodDroplets;
import lorvalin.hemodynamics.client.blood.BloodStreams;
import lorvalin.hemodynamics.client.blood.BloodWaterClouds;
import lorvalin.hemodynamics.client.body.BloodBodyStainClient;
import lorvalin.hemodynamics.client.world.BloodStainClient;

import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_2350;
import net.minecraft.class_243;

import org.junit.jupiter.api.Test;

/** C14: leaving the world clears the client's blood state. */
class HemodynamicsDisconnectTest {
    private static final class_243 DOWN = new class_243(0, -1, 0);

    /** The size of a client system's private map or list, read for the test. */
    private static int size(Class<?> owner, String field) throws ReflectiveOperationException {
        // Only static fields work here, because the value is read with a null owner. A field that
        // is neither a Map nor a Collection fails the cast.
        var declared = owner.getDeclaredField(field);
        declared.setAccessible(true);
        return declared.get(null) instanceof Map<?, ?> map ? map.size() : ((Collection<?>) declared.get(null)).size();
    }

    /** Stains, droplets, streams, clouds and bodies with blood the client holds. */
    private static List<Boolean> blood() throws ReflectiveOperationException {
        // Each flag is true when its store holds anything. One list compares all five at once, and
        // a failed assert shows which store differs.
        return List.of(BloodStainClient.stainCount() > 0, BloodDroplets.activeCount() > 0, size(BloodStreams.class, "STREAMS") > 0,
                size(BloodWaterClouds.class, "CLOUDS") > 0, size(BloodBodyStainClient.class, "ENTITIES") > 0);
    }

    @Test
    void leavingTheWorldClearsStainsDropletsStreamsCloudsAndBodyBlood() throws Exception {
        // Not in try-with-resources: close is called by hand below, and the check after it still
        // needs this client.
        TestClient test = TestClient.start();
        class_1309 zombie = (class_1309) test.world.entities().stream().filter(entity -> entity.method_5864() == class_1299.ZOMBIE).findFirst().orElseThrow();
        HemodynamicsAPI.spatter(test.world, new class_243(3.5, 64, 2.5), class_2350.field_11036, DOWN, 20, 0.4F);
        HemodynamicsAPI.spatter(test.world, new class_243(-3.5, 64, -3.5), class_2350.field_11036, DOWN, 20, 0.4F);
        // The ticks let both spatters land as stains before water covers one of them and the soak
        // draws on the other.
        test.ticks(11);
        // Water over one stain dissolves it into a cloud; the other, settled, is soaked up in a stream to the zombie.
        test.run("setblock -4 64 -4 water");
        HemodynamicsAPI.soak(zombie, null, 3, 2);
        HemodynamicsAPI.stain(zombie, zombie.method_19538().method_1031(0, 1, 0), DOWN, 4);
        // The burst adds droplets, and the stain call before it gives the zombie body blood.
        test.run("hemodynamics burst @e[type=pig] true");
        test.ticks(2);
        assertEquals(List.of(true, true, true, true, true), blood());
        // The quit event alone: no tick runs after it.
        test.close();
        assertEquals(List.of(false, false, false, false, false), blood());
    }
}
