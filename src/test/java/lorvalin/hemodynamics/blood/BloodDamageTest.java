/*
 * Drives damage into spawned mobs through the host's damage call and checks the blood that
 * results, as one joined player, Alex, sees it. Every payload Alex is sent passes through the
 * listener set up in start. Emission packets are decoded into a list along with the tick each one
 * arrived. Body-stain packets are reduced to three counts per entity. Each test makes its victim
 * with victim, which lets the spawn settle and then empties the emission list, so the assertions
 * see only what the next hit made.
 */
package lorvalin.hemodynamics.blood;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lorvalin.hemodynamics.TestServer;
import lorvalin.hemodynamics.blood.BloodEmission.Kind;
import lorvalin.hemodynamics.config.HemodynamicsConfig;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1686;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_8111;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.game.Game;

/** S5: damage through the host's damage call bleeds by the kind of hit, through LivingEntityBloodMixin. */
class BloodDamageTest {
    private TestServer test;
    private class_3222 alex;
    /** Emissions Alex received, and the emission tick of each. */
    private final List<BloodEmission> emissions = new ArrayList<>();
    /**
     * Appended in the same branch as emissions, so an index into one pairs with the same index in
     * the other.
     */
    private final List<Long> emittedAt = new ArrayList<>();
    /** The latest body payload per entity id: {spots, coats, coats with weapon blood}. */
    private final Map<Integer, int[]> bodies = new HashMap<>();

    @BeforeEach
    void start() {
        test = TestServer.start();
        // The lambda receives every payload addressed to Alex, keyed by its id. The two ticks
        // after the join let the player settle before any test acts.
        alex = test.server.addPlayer("Alex", (id, buffer) -> {
            if (id.equals(BloodNetworking.EMISSION_PACKET)) {
                emissions.add(BloodEmission.read(buffer));
                // The world tick at arrival. aBadlyHurtBodyCoughsLater compares it with the tick
                // of the hit that rolled the cough.
                emittedAt.add(test.world.method_8510());
            } else if (id.equals(BloodNetworking.BODY_STAIN_PACKET)) {
                // The body payload is read field by field in wire order: an entity id, one
                // unsigned byte that is skipped, a counted run of spot snapshots, then a counted
                // run of coat snapshots. Each snapshot must be read in full to reach the next
                // count.
                int entity = buffer.method_10816();
                buffer.readUnsignedByte();
                int spots = buffer.method_10816();
                for (int i = 0; i < spots; i++) BloodBodyStainSnapshot.read(buffer);
                int coats = buffer.method_10816(), bloodyWeapons = 0;
                // A coat counts as weapon blood when the first entry of its weapon array is above
                // zero.
                for (int i = 0; i < coats; i++) if (BloodBodyCoatSnapshot.read(buffer).weapon()[0] > 0) bloodyWeapons++;
                // A later payload for the same entity replaces its earlier counts.
                bodies.put(entity, new int[] {spots, coats, bloodyWeapons});
            }
        });
        test.ticks(2);
    }

    @AfterEach
    void stop() {
        test.close();
    }

    /**
     * Waits two ticks after the spawn so any payloads from spawning arrive, then clears them so
     * they cannot leak into the test's assertions.
     */
    private class_1309 victim(class_1299<class_1309> type) {
        class_1309 victim = Game.spawn(test.world, type, 2.5, 64, 0.5);
        test.ticks(2);
        emissions.clear();
        return victim;
    }

    /**
     * direct, attacker and at may each be null; the blast and fall cases pass null for all three.
     */
    private static class_1282 source(String type, class_1297 direct, class_1297 attacker, class_243 at) {
        return new class_1282(class_8111.key(type), direct, attacker, at);
    }

    private List<Kind> kinds() {
        return emissions.stream().map(BloodEmission::kind).toList();
    }

    @Test
    void bladesBluntsAndPiercesSprayTheirOwnWayAndStainBothBodies() {
        test.run("item replace entity Alex weapon.mainhand with iron_sword");
        class_1309 cut = victim(class_1299.ZOMBIE);
        assertTrue(cut.method_5643(source("player_attack", alex, alex, null), 6));
        // A zombie starts at 20 health here, so 6 damage leaving 14 shows the hit went through in
        // full.
        assertEquals(14, cut.method_6032());
        // A blade throws a castoff arc and a narrow spray from the cut.
        assertEquals(List.of(Kind.CASTOFF, Kind.SPRAY, Kind.SPRAY), kinds(), emissions.toString());
        // Index 1 is the first SPRAY after the CASTOFF. A blade makes it narrow, with spread 0.22.
        assertEquals(0.22f, emissions.get(1).spread());
        // Sixty ticks give the thrown clumps time to land and the body payloads time to reach
        // Alex.
        test.ticks(60);
        // The clumps landed as stains; the victim has wounds, Alex a coat and a bloody sword.
        assertTrue(BloodSpillManager.stainCount(test.world) > 0);
        assertTrue(bodies.get(cut.method_5628())[0] > 0);
        // Entry 2 of the counts is coats with weapon blood: exactly one, for Alex's sword.
        assertEquals(1, bodies.get(alex.method_5628())[2]);

        // A mace (bludgeons tag) sprays wide, without castoff.
        test.run("item replace entity Alex weapon.mainhand with mace");
        victim(class_1299.ZOMBIE).method_5643(source("player_attack", alex, alex, null), 6);
        assertFalse(kinds().contains(Kind.CASTOFF));
        assertEquals(0.85f, emissions.get(0).spread());

        // A piercing damage type wins over the sword; so does a flying projectile.
        test.run("item replace entity Alex weapon.mainhand with iron_sword");
        // The arrow damage type overrides the sword in hand: there is no castoff, and the spread
        // drops to 0.2.
        victim(class_1299.ZOMBIE).method_5643(source("arrow", alex, alex, null), 6);
        assertFalse(kinds().contains(Kind.CASTOFF));
        assertEquals(0.2f, emissions.get(0).spread());
        // A potion entity moving 1.5 blocks a tick along the first axis acts as the direct entity.
        // Its flight alone makes the generic hit a pierce.
        class_1686 potion = class_1299.POTION.create(test.world);
        potion.setPos(1.0, 65, 0.5);
        potion.setVelocity(new class_243(1.5, 0, 0));
        victim(class_1299.ZOMBIE).method_5643(source("generic", potion, alex, null), 6);
        assertEquals(0.2f, emissions.get(0).spread());
        // The spray follows the projectile: field_1352 is the component that carried the 1.5.
        assertTrue(emissions.get(0).direction().field_1352 > 0.99, emissions.toString());
    }

    @Test
    void aLethalBlastWithAnOriginBlowsTheBodyApart() {
        // With an origin given, the lethal blast yields an EXPLOSION emission with spread 0.8.
        victim(class_1299.PIG).method_5643(source("explosion", null, null, new class_243(0, 64, 0.5)), 12);
        assertTrue(emissions.stream().anyMatch(e -> e.kind() == Kind.EXPLOSION && e.spread() == 0.8f), emissions.toString());
        // Without an origin it is no blast: the body only bleeds out.
        victim(class_1299.PIG).method_5643(source("explosion", null, null, null), 12);
        // The same damage with a null origin still yields EXPLOSION, but with the narrower spread
        // of 0.3.
        assertTrue(emissions.stream().anyMatch(e -> e.kind() == Kind.EXPLOSION && e.spread() == 0.3f), emissions.toString());
    }

    @Test
    void crushingSqueezesAndAFallSplatsTheFloor() {
        class_1309 pig = victim(class_1299.PIG);
        // falling_anvil is crushing and kinetic; crushing wins.
        assertTrue(pig.method_5643(source("falling_anvil", null, null, null), 3));
        // The only emission is a SQUEEZE, and the squish sound is the last one played.
        assertEquals(List.of(Kind.SQUEEZE), kinds());
        assertTrue(test.world.playedSounds.get(test.world.playedSounds.size() - 1).startsWith("minecraft:entity.slime.squish"));
        // The pig is removed and the list emptied so that nothing it leaves behind mixes into the
        // kinetic case.
        pig.discard();
        emissions.clear();

        // A kinetic damage type splats along the body's motion once the tick ends.
        class_1309 flying = victim(class_1299.ZOMBIE);
        flying.method_5643(source("fly_into_wall", null, null, null), 2);
        // Nothing is emitted during the damage call itself. The RING appears only after one more
        // tick, once the deferred impact is resolved.
        assertEquals(List.of(), emissions);
        test.ticks(1);
        assertEquals(Kind.RING, emissions.get(0).kind());
        flying.discard();
        emissions.clear();

        class_1309 zombie = test.first(class_1299.ZOMBIE);
        // The floor top is at 64, so this zombie drops eight blocks. At one point of damage per
        // block past the first three, that is 5, taking 20 down to 15.
        zombie.setPos(3.5, 72, 0.5);
        int stains = BloodSpillManager.stainCount(test.world);
        // Steps one tick at a time, up to 40, and stops on the first tick health leaves 20, so the
        // emissions checked next come from the landing.
        for (int i = 0; i < 40 && zombie.method_6032() == 20; i++) test.ticks(1);
        // The fall hurt on landing and the impact was resolved at the end of that tick.
        assertEquals(15, zombie.method_6032());
        assertEquals(Kind.RING, emissions.get(0).kind());
        // The ring's direction lies almost wholly along field_1351, the component the fall ran
        // along, and points up from the floor.
        assertTrue(emissions.get(0).direction().field_1351 > 0.99);
        assertTrue(BloodSpillManager.stainCount(test.world) > stains);
    }

    @Test
    void aBadlyHurtBodyCoughsLater() {
        class_1309 zombie = victim(class_1299.ZOMBIE);
        // 10 of 20 leaves half health, still above a fifth (4), so no cough is rolled.
        zombie.method_5643(source("generic", null, null, null), 10);
        test.ticks(40);
        assertFalse(kinds().contains(Kind.JET), "no cough above a fifth of health");
        // At 3 of 20 each hit rolls a 60% chance of a cough 10 to 39 ticks later.
        zombie.method_5643(source("generic", null, null, null), 7);
        // Each try lands a tiny hit to roll the chance again, then watches 40 ticks, which covers
        // the 10 to 39 tick delay. The chance that all 20 tries miss at 60% is 0.4^20.
        for (int tries = 0; tries < 20 && !kinds().contains(Kind.JET); tries++) {
            long hit = test.world.method_8510();
            zombie.method_5643(source("generic", null, null, null), 0.01f);
            for (int i = 0; i < 40 && !kinds().contains(Kind.JET); i++) test.ticks(1);
            // The cough must arrive at least ten ticks after the hit that preceded it.
            if (kinds().contains(Kind.JET)) assertTrue(emittedAt.get(kinds().indexOf(Kind.JET)) >= hit + 10);
        }
        assertTrue(kinds().contains(Kind.JET));
    }

    @Test
    void bleedFromDamageOffStopsIt() {
        // The config is a shared instance, so the finally block restores the flag for the tests
        // that follow.
        HemodynamicsConfig.get().bleedFromDamage = false;
        try {
            test.run("item replace entity Alex weapon.mainhand with iron_sword");
            class_1309 zombie = victim(class_1299.ZOMBIE);
            assertTrue(zombie.method_5643(source("player_attack", alex, alex, null), 6));
            test.ticks(20);
            assertEquals(List.of(), emissions);
            assertEquals(0, BloodSpillManager.stainCount(test.world));
            // No body payload reached Alex at all, not even one with zero counts.
            assertTrue(bodies.isEmpty());
        } finally {
            HemodynamicsConfig.get().bleedFromDamage = true;
        }
    }

    @Test
    void hitKindRules() {
        class_1309 zombie = victim(class_1299.ZOMBIE);
        class_1282 punch = source("player_attack", alex, alex, null);
        // BloodHit.of classifies the hit without dealing it, so the same zombie is reused for
        // every case. A bare-handed hit of 4 is OTHER, and 10 turns it BLUNT by weight alone.
        assertEquals(BloodHit.Kind.OTHER, BloodHit.of(test.world, zombie, punch, 4).kind());
        assertEquals(BloodHit.Kind.BLUNT, BloodHit.of(test.world, zombie, punch, 10).kind(), "heavy");
        test.run("item replace entity Alex weapon.mainhand with iron_axe");
        assertEquals(BloodHit.Kind.CHOP, BloodHit.of(test.world, zombie, punch, 4).kind());
        zombie.setPos(8.5, 64, 0.5);
        // The same axe hit reads as PIERCE once the zombie stands at x 8.5, past the reach the
        // rule allows.
        assertEquals(BloodHit.Kind.PIERCE, BloodHit.of(test.world, zombie, punch, 4).kind(), "beyond arm's reach");
    }
}
