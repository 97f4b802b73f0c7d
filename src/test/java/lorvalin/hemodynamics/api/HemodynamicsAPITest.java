/*
 * Drives each public HemodynamicsAPI call against a fresh server per test. Effects are checked
 * through the payload log and BloodSpillManager's stain count. Setup finds the zombie, joins one
 * player, ticks once and clears the log, so only payloads the test causes are counted. sent counts
 * log lines for that player with a given id. Ticks after each call let the blood fly, land and
 * settle before stains or streams are checked.
 */
package lorvalin.hemodynamics.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import lorvalin.hemodynamics.TestServer;
import lorvalin.hemodynamics.blood.BloodEmission;
import lorvalin.hemodynamics.blood.BloodNetworking;
import lorvalin.hemodynamics.blood.BloodSoak;
import lorvalin.hemodynamics.blood.BloodSpillManager;

import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_8111;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** S15: each API call, made the way another mod makes it, after the loader has started the mod. */
class HemodynamicsAPITest {
    private TestServer test;
    private class_1309 zombie;

    @BeforeEach
    void start() {
        test = TestServer.start();
        zombie = test.first(class_1299.ZOMBIE);
        test.join("Alex");
        test.ticks(1);
        // Clearing after the first tick drops the payloads sent on joining, so sent starts from
        // zero in every test.
        test.payloads.clear();
    }

    @AfterEach
    void stop() {
        test.close();
    }

    private long sent(Object id) {
        // Matches whole lines, so only packets with exactly this id to this player are counted.
        return test.payloads.stream().filter(p -> p.equals("Alex " + id)).count();
    }

    @Test
    void bleedSpillsOnlyFromBodiesThatHaveBlood() {
        assertTrue(HemodynamicsAPI.hasBlood(zombie));
        assertFalse(HemodynamicsAPI.hasBlood(test.first(class_1299.SKELETON)));
        HemodynamicsAPI.bleed(zombie, new class_1282(class_8111.GENERIC, null, null, null), 6, 6);
        // Sixty ticks give the spilled blood time to fly and land before the stain count is read.
        test.ticks(60);
        assertTrue(sent(BloodNetworking.EMISSION_PACKET) > 0);
        assertTrue(BloodSpillManager.stainCount(test.world) > 0);
    }

    @Test
    void everyBurstFormEmitsBloodThatLands() {
        class_243 at = zombie.method_19538();
        // All forms run in turn on the same zombie, so later forms act on a world that already
        // holds blood from earlier ones.
        List<Runnable> forms = List.of(
                () -> HemodynamicsAPI.bodyImpact(test.world, zombie, at, new class_243(0, -1.2, 0)),
                () -> HemodynamicsAPI.mouthJet(test.world, zombie, 24, 0.45f),
                () -> HemodynamicsAPI.goreBurst(test.world, zombie, true),
                () -> HemodynamicsAPI.rupture(test.world, zombie),
                () -> HemodynamicsAPI.explode(test.world, zombie, false),
                () -> HemodynamicsAPI.explode(test.world, zombie, true, new class_243(1, 0, 0)));
        for (Runnable form : forms) {
            // The count is taken before each form, so each assertion requires that this form alone
            // sent at least one new emission payload.
            long before = sent(BloodNetworking.EMISSION_PACKET);
            form.run();
            test.ticks(1);
            assertTrue(sent(BloodNetworking.EMISSION_PACKET) > before);
        }
        // Stains are checked once, after every form has had eighty ticks to land.
        test.ticks(80);
        assertTrue(BloodSpillManager.stainCount(test.world) > 0);
    }

    @Test
    void spatterAndEmitStainTheWorldAndClearRemovesIt() {
        // A spatter stains on the very next tick with no flight time, unlike the emission below,
        // which gets sixty ticks.
        HemodynamicsAPI.spatter(test.world, new class_243(8.5, 64.0, 8.5), class_2350.field_11036, new class_243(0, -1, 0), 4.0, 0.6f);
        test.ticks(1);
        int spattered = BloodSpillManager.stainCount(test.world);
        assertTrue(spattered > 0);
        HemodynamicsAPI.emit(test.world, new BloodEmission(BloodEmission.Kind.SPRAY, new class_243(-6.5, 66, -6.5),
                new class_243(0, -1, 0), 0.3f, 0.4f, 0.2f, 0.2f, 2.0f, -1, 42L));
        test.ticks(60);
        assertTrue(sent(BloodNetworking.EMISSION_PACKET) > 0);
        // The count must grow past the spatter's, so the sprayed blood must have added stains of
        // its own.
        assertTrue(BloodSpillManager.stainCount(test.world) > spattered);
        HemodynamicsAPI.clear(test.world);
        // clear acts without a tick; the count is read straight after it.
        assertEquals(0, BloodSpillManager.stainCount(test.world));
    }

    @Test
    void stainAndCoatMarkTheBodyForItsViewers() {
        // The stain point is offset (0, 1.2, -0.3) from the zombie's position; the tracking player
        // gets the body-stain payload after one tick.
        HemodynamicsAPI.stain(zombie, zombie.method_19538().method_1031(0, 1.2, -0.3), new class_243(0, 0, 1), 2.0);
        test.ticks(1);
        long stained = sent(BloodNetworking.BODY_STAIN_PACKET);
        assertTrue(stained > 0);
        // coat must send at least one more body-stain payload, so the count rises past the one
        // taken after stain.
        HemodynamicsAPI.coat(zombie, zombie.method_19538().method_1031(0, 1, -2), 1.0);
        test.ticks(1);
        assertTrue(sent(BloodNetworking.BODY_STAIN_PACKET) > stained);
    }

    @Test
    void soakDrawsLyingBloodUpAsStreams() {
        HemodynamicsAPI.spatter(test.world, new class_243(3.5, 64.0, 2.5), class_2350.field_11036, new class_243(0, -1, 0), 6.0, 0.8f);
        // Fresh stains settle before they can be soaked.
        assertEquals(0.0, HemodynamicsAPI.availableBlood(zombie, null, 4.0));
        test.ticks(40);
        // After forty ticks the spatter has settled and some of it can be soaked.
        double available = HemodynamicsAPI.availableBlood(zombie, null, 4.0);
        assertTrue(available > 0);
        double soaked = HemodynamicsAPI.soak(zombie, null, 4.0, available);
        // The tolerance allows the soaked amount to exceed what was available by rounding alone.
        assertTrue(soaked > 0 && soaked <= available + 1.0E-9);
        assertTrue(HemodynamicsAPI.availableBlood(zombie, null, 4.0) < available);
        // The stream payload goes out on the tick after soak.
        test.ticks(1);
        assertTrue(sent(BloodSoak.STREAM_PACKET) > 0);
        // After BloodSoak.LIFETIME more ticks the stream has ended, and its end payload must have
        // been sent.
        test.ticks(BloodSoak.LIFETIME);
        assertTrue(sent(BloodSoak.STREAM_END_PACKET) > 0);
    }

    @Test
    void aCollectorDrawsOnlyWhatItHasRoomFor() {
        // A tank of 0.5 that the collector fills with what arrives.
        double[] tank = {0};
        // The room function returns what is left of the 0.5 and the arrival function adds to it,
        // so the room shrinks as blood arrives and reaches zero when the tank holds 0.5.
        HemodynamicsAPI.registerCollector(6.0, body -> body == zombie, body -> 0.5 - tank[0], (body, amount) -> tank[0] += amount);
        HemodynamicsAPI.spatter(test.world, new class_243(3.5, 64.0, 2.5), class_2350.field_11036, new class_243(0, -1, 0), 6.0, 0.8f);
        // 240 ticks leave time for the spatter to settle and for the streams to reach the zombie.
        test.ticks(240);
        assertTrue(sent(BloodSoak.STREAM_PACKET) > 0);
        assertEquals(0.5, tank[0], 1.0E-6);
        // Only what the tank had room for was drawn up out of the 6.0 spattered; the rest still lies there.
        assertEquals(6.0 - 0.5, HemodynamicsAPI.availableBlood(zombie, null, 6.0), 0.05);
    }

    @Test
    void bloodACollectorNoLongerHasRoomForFallsBackDown() {
        boolean[] full = {false};
        double[] kept = {0};
        // The room is 0.5 until full is set and 0 after it, and arrivals are added to kept.
        HemodynamicsAPI.registerCollector(6.0, body -> body == zombie, body -> full[0] ? 0 : 0.5, (body, amount) -> kept[0] += amount);
        HemodynamicsAPI.spatter(test.world, new class_243(3.5, 64.0, 2.5), class_2350.field_11036, new class_243(0, -1, 0), 6.0, 0.8f);
        while (sent(BloodSoak.STREAM_PACKET) == 0) test.ticks(1);
        // The body fills up while its streams flow: on arrival the blood sprays back down.
        full[0] = true;
        // With the log cleared, the emissions counted below can only come from blood falling back
        // after full was set.
        test.payloads.clear();
        test.ticks(60);
        // Nothing was kept, because every stream arrived after the body reported no room.
        assertEquals(0.0, kept[0]);
        assertTrue(sent(BloodNetworking.EMISSION_PACKET) > 0);
    }
}
