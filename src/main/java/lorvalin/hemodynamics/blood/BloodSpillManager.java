/*
 * Turns damage, slams, crushes, coughs and explosions into blood. Each event is turned into
 * BloodEmission sprays, stains placed through BloodStructures and BloodStainStore, and coats
 * applied through BloodBodyStains. Per-world state sits in WORLD_STATES; state() creates it on
 * first use, and level unload drops it. Emissions are broadcast to clients and mirrored as
 * server-side Clump objects, which tickClumps advances each tick until they stain something or
 * expire. Kinetic hits are queued by onDamage in pendingImpacts. onBodyImpact consumes the entry
 * if the body slams; otherwise flushPendingImpacts resolves it in the post-tick pass. register
 * wires all of this to the event hooks.
 */
package lorvalin.hemodynamics.blood;

import lorvalin.hemodynamics.Hemodynamics;
import lorvalin.hemodynamics.compat.ChromewareCompat;
import lorvalin.hemodynamics.compat.CreateCompat;
import lorvalin.hemodynamics.config.HemodynamicsConfig;
import lorvalin.hemodynamics.debug.BloodPerf;
import lorvalin.hemodynamics.event.BloodEventPlatform;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_3965;
import net.minecraft.class_6862;
import net.minecraft.class_7924;
import net.minecraft.class_8103;
import net.minecraft.class_8110;
import net.minecraft.class_8111;

/**
 * Static-only holder; the private constructor blocks instances, and all shared state lives in the
 * two static maps below.
 */
public final class BloodSpillManager {

  /**
   * Entity-type tag checked by hasBlood; entities whose type is tagged are skipped by onDamage and
   * onBodyImpact.
   */
  public static final class_6862<class_1299<?>> BLOODLESS = class_6862.method_40092(class_7924.field_41266, Hemodynamics.id("bloodless"));

  /**
   * Damage-type tag rejected by generatesBlood, so a tagged source still triggers BloodThrows.hit
   * in onDamage but produces no blood.
   */
  public static final class_6862<class_8110> NO_BLOOD = class_6862.method_40092(class_7924.field_42534, Hemodynamics.id("no_blood"));

  /**
   * Damage types whose direction comes from the motion of the bodies involved.
   */
  public static final class_6862<class_8110> KINETIC = class_6862.method_40092(class_7924.field_42534, Hemodynamics.id("kinetic"));

  /**
   * Damage-type tag that onDamage checks before any kinetic handling; matching hits go to crush
   * and return early.
   */
  public static final class_6862<class_8110> CRUSHING = class_6862.method_40092(class_7924.field_42534, Hemodynamics.id("crushing"));

  /**
   * Cap enforced in emit: when the list grows past it, the entries at the front, which are the
   * oldest, are dropped.
   */
  private static final int MAX_CLUMPS_PER_WORLD = 4096;
  /**
   * Upper bound on jets per spurtFromOpenings call; the count is also limited by how many rays
   * found an opening.
   */
  private static final int MAX_SPURT_JETS = 6;
  /**
   * Size of each MotionTrack ring buffer; trackPlayerMotion adds one position per world tick, so
   * fastest() sees roughly the last six steps.
   */
  private static final int MOTION_MEMORY_TICKS = 6;
  /**
   * Compared as a square against each step in MotionTrack.add; larger steps are stored as
   * class_243.field_1353 instead.
   */
  private static final double MAX_TRACKED_STEP = 8.0;
  /**
   * Number of rays spread over a sphere by spurtFromOpenings to judge how enclosed an explosion
   * is.
   */
  private static final int CONFINEMENT_RAYS = 160;
  /**
   * tickClumps increments age before comparing, so a clump is moved at most 80 times before it is
   * discarded.
   */
  private static final int CLUMP_LIFETIME_TICKS = 80;
  /**
   * During its first five ticks a clump cannot hit the entity whose id it carries, so spray
   * leaving a wound does not land straight back on the body.
   */
  private static final int SOURCE_GRACE_TICKS = 5;
  private static final int MAX_IMPACT_SOUNDS_PER_TICK = 12;
  /**
   * Added to half the body size to give the landing search distance in impact, spawnBodyBurst and
   * spawnExplosion.
   */
  private static final double IMPACT_REACH = 2.5;
  /**
   * An attacker is splashed only when its distance, compared in squared form, is under this value.
   */
  private static final double MELEE_SPLASH_RANGE = 4.0;
  private static final double GORE_COAT_RADIUS = 3.5;
  /**
   * Upper bound on the volume handed to impact and used by crush.
   */
  private static final double MAX_IMPACT_VOLUME = 600.0;
  private static final double MIN_SPLATTER_SPEED = 0.6;
  /**
   * EXPLOSION_BLOOD * 80 = 320, the count at which spawnExplosion's share reaches 1; blowApart and
   * bleedOut scale their counts from the same 320.
   */
  private static final float EXPLOSION_BLOOD = 4.0F;
  /**
   * A clump puts this fraction of its value on the first coat surface it crosses and keeps the
   * same fraction for later.
   */
  private static final double COAT_SHARE = 0.5;
  private static final int SURROUNDING_SPLASHES = 8;
  private static final double BLAST_BURST = 0.8;
  /**
   * A lethal BLAST hit blows the body apart only when raw damage reaches this value or 0.8 times
   * max health, whichever is larger.
   */
  private static final double MIN_BLAST_BURST = 10.0;
  /**
   * Caps the size of a piercing wound stain, and sets how far past the wound exitPoint starts its
   * backward trace.
   */
  private static final double BULLET_HOLE = 4.0;
  private static final float CASTOFF_FAN = 0.5F;
  /**
   * Castoff volume is max(entry, MIN_CASTOFF) * CASTOFF_SHARE; with entry 2 that gives 6 * 3 = 18.
   */
  private static final double CASTOFF_SHARE = 3.0;
  private static final double MIN_CASTOFF = 6.0;
  /**
   * With CUT_STEPS 2 the extra cut stains sit 0.11 and 0.22 along the swing, on both sides of the
   * wound, four in all.
   */
  private static final double CUT_LENGTH = 0.22;
  private static final int CUT_STEPS = 2;
  /**
   * A surviving victim may cough only at or below 20% of max health, and only when the random roll
   * is at most COUGH_CHANCE.
   */
  private static final float COUGH_HEALTH = 0.2F;
  private static final float COUGH_CHANCE = 0.6F;
  private static final int MAX_PENDING_COUGHS = 64;
  private static final double EPSILON = 1.0E-6;
  /**
   * Passed to the stain store's wash for every stain inside a splash box.
   */
  private static final int SPLASH_WASH_TICKS = 30;
  private static final class_243 UP = new class_243(0, 1, 0);
  private static final class_243 DOWN = new class_243(0, -1, 0);

  /**
   * Keyed by world object; an entry exists only after state() was called for that world and is
   * removed on level unload.
   */
  private static final Map<class_3218, WorldState> WORLD_STATES = new ConcurrentHashMap<>();
  /**
   * Keyed by player UUID; entries are dropped on quit and on dimension change, so a changed world
   * starts with an empty track.
   */
  private static final Map<UUID, MotionTrack> PLAYER_MOTION = new ConcurrentHashMap<>();

  private BloodSpillManager() {
  }

  /**
   * Must run once at startup; it hooks ticking, world load and unload, player join, quit and
   * dimension change, contraption tracking, and body stains.
   */
  public static void register() {
    TickEvent.SERVER_LEVEL_POST.register(BloodSpillManager::tickWorld);
    // Unloading drops both the per-world state and the footprints for that world.
    LifecycleEvent.SERVER_LEVEL_UNLOAD.register(world -> {
      WORLD_STATES.remove(world);
      BloodFootprints.unload(world);
    });
    LifecycleEvent.SERVER_LEVEL_LOAD.register(BloodSpillManager::state);
    // A joining player gets a fresh sync for the state of the world from method_51469, which
    // creates that state if needed.
    PlayerEvent.PLAYER_JOIN.register(player -> state(player.method_51469()).sync.reset(player));
    PlayerEvent.CHANGE_DIMENSION.register((player, origin, destination) -> {
      // The sync of the world being left is reset only if it already has state, so leaving a world
      // never creates state there.
      class_3218 left = player.method_5682() == null ? null : player.method_5682().method_3847(origin);
      if (left != null && WORLD_STATES.containsKey(left)) {
        state(left).sync.reset(player);
      }
      state(player.method_51469()).sync.reset(player);
      // Motion from the old world would produce a huge step against the new position, so the track
      // is discarded.
      PLAYER_MOTION.remove(player.method_5667());
    });
    PlayerEvent.PLAYER_QUIT.register(player -> PLAYER_MOTION.remove(player.method_5667()));
    // Contraption stains are sent to a new viewer only for worlds that already have state; others
    // have nothing stored yet.
    BloodEventPlatform.registerStartTracking((tracked, viewer) -> {
      if (CreateCompat.isContraption(tracked) && tracked.method_37908() instanceof class_3218 world) {
        WorldState worldState = WORLD_STATES.get(world);
        if (worldState != null) {
          worldState.structures.startTracking(tracked, viewer, world.method_8510(), dryingTicks());
        }
      }
    });
    BloodBodyStains.register();
  }

  /**
   * Example at 1200 ticks per minute: stain lifetime 10 min = 12000, drying 5 min = 6000, fade
   * 2000 gives faded 8000 and a result of 8000. A lifetime of 0 or less falls back to faded; if
   * faded is 0 the lifetime is used. If both are off, the result is 0.
   */
  public static int lifetimeTicks() {
    int lifetime = HemodynamicsConfig.get().stainLifetimeMinutes * 1200;
    int fade = HemodynamicsConfig.get().fadeTicks();
    int faded = fade > 0 && dryingTicks() > 0 ? dryingTicks() + fade : 0;
    return lifetime <= 0 ? faded : faded <= 0 ? lifetime : Math.min(lifetime, faded);
  }

  /**
   * Creates the world state if missing; storeIfLoaded is the variant that does not.
   */
  static BloodStainStore stains(class_3218 world) {
    return state(world).stains;
  }

  public static int dryingTicks() {
    return HemodynamicsConfig.get().dryingMinutes * 1200;
  }

  private static int rainWashTicks() {
    return HemodynamicsConfig.get().rainWashSeconds * 20;
  }

  /**
   * Returns null rather than creating state, so callers can check stains without loading a world's
   * save data.
   */
  static BloodStainStore storeIfLoaded(class_3218 world) {
    WorldState state = WORLD_STATES.get(world);
    return state == null ? null : state.stains;
  }

  /**
   * The three count methods return 0 for a world without state instead of creating it.
   */
  public static int structureStainCount(class_3218 world) {
    WorldState state = WORLD_STATES.get(world);
    return state == null ? 0 : state.structures.size();
  }

  public static int stainCount(class_3218 world) {
    WorldState state = WORLD_STATES.get(world);
    return state == null ? 0 : state.stains.size();
  }

  public static int washingCount(class_3218 world) {
    WorldState state = WORLD_STATES.get(world);
    return state == null ? 0 : state.stains.washingCount();
  }

  /**
   * A null entity counts as bloodless.
   */
  public static boolean hasBlood(class_1309 entity) {
    return !(entity == null || entity.method_5864().method_20210(BLOODLESS));
  }

  /**
   * Ends in one of three ways. CRUSHING sources are handed to crush. Kinetic hits are queued as a
   * PendingImpact. All other hits emit directional sprays, add death effects, and stain the victim
   * and a nearby attacker.
   */
  public static void onDamage(class_1309 victim, class_1282 source, double appliedDamage, double rawDamage) {
    // Stops on client-side worlds, zero or negative applied damage, bloodless victims, or bleeding
    // disabled in config.
    if (!(victim.method_37908() instanceof class_3218 world) || appliedDamage <= 0.0 || !hasBlood(victim) || !HemodynamicsConfig.get().bleedFromDamage) {
      return;
    }
    // Runs before the source check, so even sources that produce no blood reach BloodThrows.hit.
    BloodThrows.hit(victim);
    if (!generatesBlood(source)) {
      return;
    }
    boolean killed = victim.method_29504();
    // Example: max health 20, raw 30, applied 8, lethal. Overkill is 22, capped at 4 * 20 = 80,
    // and half of it is added, so volume = 8 + 11 = 19.
    double overkill = killed ? Math.max(0.0, rawDamage - appliedDamage) : 0.0;
    double volume = appliedDamage + Math.min(overkill, victim.method_6063() * 4.0) * 0.5;
    if (!killed) {
      // Only survivors can queue a cough; a lethal hit never does.
      coughLater(world, victim);
    }
    if (source.method_48789(CRUSHING)) {
      crush(world, victim, volume, killed);
      return;
    }
    // A direction is returned for fall and the four other listed damage types even without the
    // KINETIC tag, so those hits are also queued below. BloodThrows.violent is applied only to
    // KINETIC-tagged sources.
    class_243 kinetic = kineticMotion(victim, source);
    if (kinetic != null && source.method_48789(KINETIC)) {
      kinetic = BloodThrows.violent(kinetic);
    }
    if (kinetic != null) {
      // Kinetic hits are resolved at the end of the tick; several hits on the same victim merge into one impact.
      state(world).pendingImpacts.merge(victim.method_5628(), new PendingImpact(victim, kinetic, killed ? volume * 1.5 : volume, killed), PendingImpact::combine);
      return;
    }

    // Everything from here on handles non-kinetic hits; BloodHit supplies the hit kind, direction,
    // wound point, swing and head flag.
    BloodHit hit = BloodHit.of(world, victim, source, appliedDamage);
    class_243 direction = hit.direction();
    class_243 wound = hit.wound();
    BloodType type = BloodType.of(victim);
    boolean pierce = hit.kind() == BloodHit.Kind.PIERCE;
    boolean blade = hit.kind() == BloodHit.Kind.SLASH || hit.kind() == BloodHit.Kind.CHOP;
    // Example: applied damage 16 gives 0.2 + 0.07 * 4 = 0.48, passed through method_15350 with
    // bounds 0.2 and 0.95.
    float speed = (float) class_3532.method_15350(0.2 + 0.07 * Math.sqrt(appliedDamage), 0.2, 0.95);
    float spread = switch (hit.kind()) {
      case PIERCE -> 0.20F;
      case SLASH, CHOP -> 0.22F;
      case BLUNT -> 0.85F;
      default -> 0.55F;
    };
    // Example: a pierce of 5 counts as passing through, while a blunt hit of 5 does not; any hit
    // of 8 or more does.
    boolean through = appliedDamage >= 8.0 || (pierce && appliedDamage >= 4.0);
    // Through hits keep only 35% of the volume for the entry spray, because the exit spray below
    // carries more; others keep 85%.
    float entry = (float) (volume * (through ? 0.35 : 0.85));

    if (blade) {
      // Blades throw a castoff arc along the swing plus a smaller spray from the cut.
      class_243 castOff = BloodBallistics.normalized(hit.swing().method_1019(direction.method_1021(0.6)).method_1031(0, 0.1, 0), direction);
      emit(world, new BloodEmission(BloodEmission.Kind.CASTOFF, wound, castOff, CASTOFF_FAN, (float) class_3532.method_15350(0.7 + 0.04 * appliedDamage, 0.7, 1.2), 0, 0, (float) (Math.max(entry, MIN_CASTOFF) * CASTOFF_SHARE), victim.method_5628(), world.field_9229.method_43055(), direction));
      emit(world, new BloodEmission(BloodEmission.Kind.SPRAY, wound, direction, spread, speed, 0, 0, entry * 0.4F, victim.method_5628(), world.field_9229.method_43055()));
    } else {
      // The swing bends the spray only when it is non-zero; otherwise the spray follows the hit
      // direction.
      class_243 sprayed = hit.swing().method_1027() > 0 ? BloodBallistics.normalized(direction.method_1019(hit.swing().method_1021(0.6)), direction) : direction;
      emit(world, new BloodEmission(BloodEmission.Kind.SPRAY, wound, sprayed, spread, pierce ? speed * 0.6F : hit.kind() == BloodHit.Kind.BLUNT ? speed * 0.8F : speed, 0, 0, pierce ? entry * 0.5F : entry, victim.method_5628(), world.field_9229.method_43055()));
    }
    // Piercing hits always blow back; other hits do so only when the source has an attacker entity
    // and volume is at least 3.
    if (pierce || source.method_5529() != null && volume >= 3.0) {
      // Blowback out of the entry wound, toward the attacker.
      emit(world, new BloodEmission(BloodEmission.Kind.SPRAY, wound, direction.method_22882(), pierce ? 0.45F : 0.7F, speed * 0.45F, 0, 0, (float) (volume * (pierce ? 0.15 : 0.1)), victim.method_5628(), world.field_9229.method_43055()));
    }
    // exit stays null unless the hit passes through; the exit spray and pierce exit stain both
    // depend on it.
    class_243 exit = through ? exitPoint(victim, wound, direction) : null;
    if (through) {
      // Hits strong enough to pass through also spray out of the far side.
      float exitSpread = pierce ? (hit.head() ? 0.45F : 0.16F) : spread * 0.8F;
      emit(world, new BloodEmission(BloodEmission.Kind.SPRAY, exit, direction, exitSpread, speed * (pierce ? 1.6F : 1.35F), 0, 0, (float) (volume * (pierce && hit.head() ? 0.85 : 0.55)), victim.method_5628(), world.field_9229.method_43055()));
    }
    // Example for a victim with max health 20: raw damage must reach max(10, 16) = 16; at raw 25
    // the severity is 25 / 50 = 0.5.
    if (killed && hit.kind() == BloodHit.Kind.BLAST && rawDamage >= Math.max(MIN_BLAST_BURST, victim.method_6063() * 0.8)) {
      // Lethal blasts blow the body apart.
      blowApart(world, victim, direction, 0.8F, rawDamage / (victim.method_6063() * 2.5));
    } else if (killed && overkill >= victim.method_6063()) {
      // Heavy overkill blows the body apart with a weaker push.
      blowApart(world, victim, direction, 0.4F, overkill / (victim.method_6063() * 3.0));
    } else if (killed) {
      // Lethal hits that meet neither condition still bleed out, with severity equal to overkill
      // as a fraction of max health.
      bleedOut(world, victim, direction, overkill / victim.method_6063());
    }

    // Stain the victim at the wound, and along the cut line for blades.
    BloodBodyStains.wound(victim, wound, direction, (pierce ? Math.min(appliedDamage, BULLET_HOLE) : appliedDamage) * (hit.head() ? 1.4 : 1.0), type);
    // Cut-line stains need a blade and at least 3 damage, and each is 35% of the damage.
    if (blade && appliedDamage >= 3.0) {
      for (int step = 1; step <= CUT_STEPS; step++) {
        double along = CUT_LENGTH * step / CUT_STEPS;
        BloodBodyStains.wound(victim, wound.method_1019(hit.swing().method_1021(along)), direction, appliedDamage * 0.35, type);
        BloodBodyStains.wound(victim, wound.method_1020(hit.swing().method_1021(along)), direction, appliedDamage * 0.35, type);
      }
    }
    // The pierce exit stain faces back against the hit direction, scaled 0.6 by damage and capped
    // at 8.
    if (exit != null && pierce) {
      BloodBodyStains.wound(victim, exit, direction.method_22882(), Math.min(appliedDamage * 0.6, 8.0), type);
    }

    // The weapon array is built only when the source's method_5526 is the attacker itself. Splash
    // needs volume 4 or more: volume / 50 with bounds 0.06 and 0.4, so volume 10 gives 0.2.
    if (source.method_5529() instanceof class_1309 attacker && attacker != victim && attacker.method_5858(victim) < MELEE_SPLASH_RANGE * MELEE_SPLASH_RANGE) {
      // A nearby attacker gets splashed, and its weapon gets coated on direct hits.
      float[] weapon = source.method_5526() == attacker ? weapon(attacker, appliedDamage) : null;
      double splash = volume >= 4.0 ? class_3532.method_15350(volume / 50.0, 0.06, 0.4) : 0.0;
      if (splash > 0.0 || weapon != null) {
        BloodBodyStains.coat(attacker, wound, splash, weapon, type);
      }
    }
    // Piercing hits are excluded. Strength is damage over max(10, max health) times 0.7, so 10
    // damage on a victim with max health 20 gives 0.35.
    if (appliedDamage >= 5.0 && !pierce) {
      // Blood runs down the flank the strike came from.
      BloodBodyStains.coatOwn(victim, wound.method_1020(direction), class_3532.method_15350(appliedDamage / Math.max(10.0, victim.method_6063()) * 0.7, 0.08, 0.5), type);
    }
  }

  /**
   * Severity is bounded to 0..1. Example: bloodScale 1 and severity 1 give count round(320 * 1.0)
   * = 320 and power 1.5; severity 0 gives 160 and 0.85.
   */
  private static void blowApart(class_3218 world, class_1309 body, class_243 direction, float push, double severity) {
    double amount = class_3532.method_15350(severity, 0.0, 1.0);
    BloodThrows.landed(body);
    spawnExplosion(world, body, body.method_19538(), body.method_17681(), body.method_17682(), direction, push, (float) (0.85 + 0.65 * amount), (int) Math.round(320.0 * bloodScale(body) * (0.5 + 0.5 * amount)));
  }

  /**
   * At bloodScale 1 the count ranges from 38 (no overkill) to 128 (overkill equal to max health),
   * with power 0.45 to 0.8.
   */
  private static void bleedOut(class_3218 world, class_1309 body, class_243 direction, double overkill) {
    double amount = class_3532.method_15350(overkill, 0.0, 1.0);
    spawnExplosion(world, body, body.method_19538(), body.method_17681(), body.method_17682(), direction, 0.3F, (float) (0.45 + 0.35 * amount), (int) Math.round(320.0 * bloodScale(body) * (0.12 + 0.28 * amount)));
  }

  /**
   * Lethal crushes add 1.5 times the volume plus 60 * bloodScale before the 600 cap. The squeeze
   * takes 60%, the pool 25% and the lethal impact 15% of the amount.
   */
  private static void crush(class_3218 world, class_1309 victim, double volume, boolean killed) {
    BloodType type = BloodType.of(victim);
    double amount = Math.min(MAX_IMPACT_VOLUME, killed ? volume * 1.5 + 60.0 * bloodScale(victim) : volume);
    class_243 base = victim.method_19538();
    class_243 center = victim.method_5829().method_1005();
    double reach = victim.method_17682() * 0.5 + 1.0;
    emit(world, new BloodEmission(BloodEmission.Kind.SQUEEZE, base, UP, 0.0F, (float) class_3532.method_15350(0.3 + 0.05 * Math.sqrt(amount), 0.3, 0.9), victim.method_17681(), 0.0F, (float) (amount * 0.6), victim.method_5628(), world.field_9229.method_43055()));
    // A pool forms under the crushed body.
    placePool(world, center, reach, amount * 0.25, type);
    if (killed) {
      BloodThrows.landed(victim);
      placeImpact(world, center, reach, DOWN.method_1021(1.5), amount * 0.15, impactRadius(1.5, class_3532.method_15350(victim.method_17681() * victim.method_17682(), 0.3, 4.0)) * 1.3F, type);
    }
    BloodBodyStains.coatOwn(victim, center.method_1031(0, victim.method_17682(), 0), class_3532.method_15350(amount / 40.0, 0.2, 1.0), type);
    coatAround(world, victim, base.method_1031(0, 0.3, 0), 2.0, class_3532.method_15350(amount / 150.0, 0.05, 0.4));
    world.method_43128(null, base.field_1352, base.field_1351, base.field_1350, class_3417.field_15095, class_3419.field_15245, (float) class_3532.method_15350(0.4 + amount * 0.01, 0.4, 1.0), killed ? 0.5F : 0.7F);
  }

  /**
   * Only one pending cough per body and at most MAX_PENDING_COUGHS in total. The due time is 10
   * ticks plus a random offset from method_43048(30).
   */
  private static void coughLater(class_3218 world, class_1309 body) {
    if (body.method_6032() > body.method_6063() * COUGH_HEALTH || world.field_9229.method_43057() > COUGH_CHANCE) {
      return;
    }
    List<Cough> coughs = state(world).coughs;
    if (coughs.size() >= MAX_PENDING_COUGHS || coughs.stream().anyMatch(cough -> cough.body == body)) {
      return;
    }
    coughs.add(new Cough(body, world.method_8510() + 10L + world.field_9229.method_43048(30)));
  }

  /**
   * The origin is pushed forward from method_33571 by max(0.12, 0.28 * width) and lowered by
   * min(0.28, 0.12 * height); strength is capped at 0.45.
   */
  public static void cough(class_3218 world, class_1309 entity, int count, float strength) {
    class_243 direction = BloodBallistics.normalized(entity.method_5828(1.0F), new class_243(0.0, 0.0, 1.0));
    class_243 origin = entity.method_33571().method_1019(direction.method_1021(Math.max(0.12, entity.method_17681() * 0.28))).method_1031(0, -Math.min(0.28, entity.method_17682() * 0.12), 0);
    spawnMouthJet(world, entity, origin, direction, Math.min(strength, 0.45F), count);
  }

  /**
   * Example: width 0.6, height 1.8 and max health 20 give size 1.08 / 1.08 = 1 and scale sqrt(1 *
   * 20 / 20) = 1. Health below 1 counts as 1.
   */
  public static double bloodScale(class_1309 body) {
    double size = class_3532.method_15350(body.method_17681() * body.method_17682() / 1.08, 0.2, 3.0);
    return class_3532.method_15350(Math.sqrt(size * Math.max(1.0, body.method_6063()) / 20.0), 0.15, 4.0);
  }

  /**
   * Only living bodies pass the entity filter, and never the source. The falloff 1.25 - d / (0.75
   * * radius) is 1 at d = 0.1875 * radius and 0 at d = 0.9375 * radius. With radius 2 a body is
   * fully coated up to 0.375 and not at all beyond 1.875.
   */
  private static void coatAround(class_3218 world, class_1297 source, class_243 center, double radius, double strength) {
    for (class_1309 entity : world.method_8390(class_1309.class, new class_238(center, center).method_1014(radius), other -> other != source && other.method_5805() && !other.method_7325())) {
      class_243 body = entity.method_5829().method_1005();
      double distance = body.method_1022(center);
      // Only bodies in the open line from the center get coated.
      if (distance <= radius && BloodSurfaces.raycast(world, center, body).method_17783() != class_239.class_240.field_1332) {
        BloodBodyStains.coat(entity, center, strength * class_3532.method_15350(1.25 - distance / (radius * 0.75), 0.0, 1.0), BloodType.of(source));
      }
    }
  }

  /**
   * Removing the pending entry here means flushPendingImpacts will not resolve the same hit a
   * second time.
   */
  public static void onBodyImpact(class_3218 world, class_1309 body, class_243 position, class_243 motion) {
    if (body == null || !hasBlood(body) || motion.method_1027() < 1.0E-4) {
      return;
    }
    WorldState state = state(world);
    // The slammed set is cleared lazily, on the first slam of a new tick, rather than by
    // tickWorld.
    if (state.slammedAt != world.method_8510()) {
      state.slammed.clear();
      state.slammedAt = world.method_8510();
    }
    if (!state.slammed.add(body.method_5628())) {
      // Only the first slam of a body per tick counts.
      return;
    }
    BloodThrows.landed(body);
    PendingImpact pending = state.pendingImpacts.remove(body.method_5628());
    boolean killed = body.method_29504() || pending != null && pending.killed;
    // Takes the larger of the queued volume and the volume from impact speed. A queued lethal hit
    // already carries the kill factor, so it is resolved as flushPendingImpacts would.
    double volume = Math.max(pending == null ? 0 : pending.volume, speedVolume(body, motion.method_1033()));
    // Example: a body dying from the slam itself with speed volume 100 is resolved at 150. A
    // queued lethal hit of 150 is used as is, because onDamage already multiplied it.
    impact(world, body, position, motion, Math.min(MAX_IMPACT_VOLUME, killed && (pending == null || !pending.killed) ? volume * 1.5 : volume), killed);
  }

  /**
   * amount = damage / 16 with bounds 0.2 and 0.5. Each hand ChromewareCompat reports as striking
   * gets it; if none does, index 0 gets it. Index 0 maps to method_6068 and other indexes to its
   * method_5928.
   */
  private static float[] weapon(class_1309 attacker, double damage) {
    float amount = (float) class_3532.method_15350(damage / 16.0, 0.2, 0.5);
    float[] weapon = new float[BloodBodyCoatSnapshot.HANDS];
    boolean blades = false;
    for (int hand = 0; hand < weapon.length; hand++) {
      if (ChromewareCompat.striking(attacker, hand == 0 ? attacker.method_6068() : attacker.method_6068().method_5928())) {
        weapon[hand] = amount;
        blades = true;
      }
    }
    if (!blades) {
      weapon[0] = amount;
    }
    return weapon;
  }

  /**
   * Speeds at or below 0.3 give 0. Example: size 1.08 at speed 1.3 gives 26 * 1.08 * 1 = 28.08.
   */
  private static double speedVolume(class_1309 body, double speed) {
    double size = class_3532.method_15350(body.method_17681() * body.method_17682(), 0.3, 4.0);
    return 26.0 * size * Math.pow(Math.max(0.0, speed - 0.3), 1.3);
  }

  /**
   * velocityScale runs from 1/3 at strength 0.15 or less up to 1 at 0.45 or more. count is used
   * directly as the emission volume, in a 9 degree cone.
   */
  public static void spawnMouthJet(class_3218 world, class_1297 source, class_243 origin, class_243 rawDirection, float strength, int count) {
    float velocityScale = class_3532.method_15363(strength, 0.15F, 0.45F) / 0.45F;
    emit(world, new BloodEmission(BloodEmission.Kind.JET, origin, BloodBallistics.normalized(rawDirection, new class_243(0.0, 0.0, 1.0)), (float) Math.toRadians(9.0), 0.34F * velocityScale, 0, 0, count, entityId(source), world.field_9229.method_43055()));
  }

  /**
   * Bursts of 48 or more are large: the emission keeps 75% of the count, 25% goes to an impact
   * stain below, and nearby bodies are coated.
   */
  public static void spawnBodyBurst(class_3218 world, class_1297 source, class_243 base, float width, float height, float strength, int count) {
    boolean large = count >= 48;
    emit(world, new BloodEmission(BloodEmission.Kind.BURST, base, UP, 0.0F, strength, width, height, large ? count * 0.75F : count, entityId(source), world.field_9229.method_43055()));
    if (large) {
      // Large bursts also leave an impact stain below and coat nearby bodies.
      double burstSpeed = 1.2 + strength * 1.6;
      placeImpact(world, base.method_1031(0, Math.max(0.1, height * 0.5), 0), height * 0.5 + IMPACT_REACH, DOWN.method_1021(burstSpeed), count * 0.25, impactRadius(burstSpeed, class_3532.method_15350(width * height, 0.3, 4.0)), BloodType.of(source));
      coatAround(world, source, base.method_1031(0, height * 0.5, 0), GORE_COAT_RADIUS, 0.7);
    }
  }

  /**
   * Example: width 0.6, height 1.8, power 1.5, count 320. size = 1.08 / 1.17 = 0.923 and radius =
   * 7 * 0.961 = 6.73; share = 1, core = 2.35, and the impact stain gets 96.
   */
  public static void spawnExplosion(class_3218 world, class_1297 source, class_243 base, float width, float height, class_243 direction, float push, float power, int count) {
    class_243 center = base.method_1031(0, Math.max(0.1, height * 0.5), 0);
    double size = class_3532.method_15350(width * height / 1.17, 0.5, 3.0);
    float radius = (float) class_3532.method_15350((2.5 + power * 3.0) * Math.sqrt(size), 3.0, 11.0);
    double share = Math.min(1.0, count / (EXPLOSION_BLOOD * 80.0));
    // Smaller counts shrink the coat radius by sqrt(share) and the strength by share, so count 80
    // coats at 0.25 within half the radius.
    coatAround(world, source, center, radius * Math.sqrt(share), share);
    emit(world, new BloodEmission(BloodEmission.Kind.EXPLOSION, base, direction, push, power, width, height, count * 4.0F, entityId(source), world.field_9229.method_43055()));
    // The main stain lands below the body, shifted along the push direction.
    BloodType type = BloodType.of(source);
    double blast = 1.2 + power * 1.6;
    class_243 along = new class_243(direction.field_1352, 0.0, direction.field_1350);
    // Only the horizontal part of the direction is used; when it is nearly zero, along falls back
    // to class_243.field_1353.
    along = along.method_1027() < EPSILON ? class_243.field_1353 : along.method_1029();
    float core = (float) class_3532.method_15350((1.3 + 0.7 * power) * Math.sqrt(count / (EXPLOSION_BLOOD * 80.0)), 0.4, 3.0);
    placeImpact(world, center, height * 0.5 + IMPACT_REACH, DOWN.method_1021(blast).method_1019(along.method_1021(push * blast)), count * 0.3, core, type);

    splashSurroundings(world, center, along, push, blast, core, count, type);

    // In enclosed spaces blood jets out through the remaining openings.
    spurtFromOpenings(world, source, center, radius, power, count);
  }

  /**
   * reach = core * 3.5. With push 0.8, a ray along the push weighs 1.8 and the opposite ray 0.2;
   * near shrinks stains on distant walls.
   */
  private static void splashSurroundings(class_3218 world, class_243 center, class_243 along, float push, double blast, float core, int count, BloodType type) {
    double reach = core * 3.5;
    double turn = world.field_9229.method_43058() * Math.PI * 2.0;
    // A ring of rays around the center plus one straight up; each wall hit gets an impact stain.
    for (int index = 0; index <= SURROUNDING_SPLASHES; index++) {
      // The random turn rotates the ring per call, so repeated explosions do not stain the same
      // spots.
      double angle = turn + index * Math.PI * 2.0 / SURROUNDING_SPLASHES;
      class_243 way = index == SURROUNDING_SPLASHES ? UP : new class_243(Math.cos(angle), world.field_9229.method_43058() * 0.45 - 0.1, Math.sin(angle)).method_1029();
      class_3965 hit = BloodSurfaces.raycast(world, center, center.method_1019(way.method_1021(reach)));
      if (hit.method_17783() == class_239.class_240.field_1332) {
        double near = 1.0 - hit.method_17784().method_1022(center) / reach;
        double toward = 1.0 + push * way.method_1026(along);
        placeImpact(world, center, reach, way.method_1021(blast), count * 0.05 * toward * near, (float) (core * 0.6 * toward * (0.5 + 0.5 * near)), type);
      }
    }
  }

  /**
   * Casts evenly spread rays from the center; when most of them are blocked, blood jets out through the open ones.
   */
  private static void spurtFromOpenings(class_3218 world, class_1297 source, class_243 center, float radius, float power, int count) {
    List<class_243> openings = new ArrayList<>();
    // Golden-angle spiral: heights are evenly spaced from near 1 to near -1, and each ray turns by
    // the golden angle, spreading the 160 directions evenly.
    double golden = Math.PI * (3.0 - Math.sqrt(5));
    for (int index = 0; index < CONFINEMENT_RAYS; index++) {
      double y = 1.0 - 2.0 * (index + 0.5) / CONFINEMENT_RAYS;
      double ring = Math.sqrt(1.0 - y * y);
      class_243 direction = new class_243(Math.cos(golden * index) * ring, y, Math.sin(golden * index) * ring);
      class_3965 hit = BloodSurfaces.raycast(world, center, center.method_1019(direction.method_1021(radius)));
      if (hit.method_17783() != class_239.class_240.field_1332) {
        openings.add(direction);
      }
    }
    double open = openings.size() / (double) CONFINEMENT_RAYS;
    // No jets when nothing is open (fully sealed) or when 60% or more of the rays are open (the
    // blast is not confined).
    if (openings.isEmpty() || open >= 0.6) {
      return;
    }
    double confined = 1.0 - open;
    // Example: 40 of 160 rays open gives confined 0.75, 6 jets, speed power * 0.7375, and each jet
    // count * 0.5 * 0.75 / 6.
    int jets = Math.min(MAX_SPURT_JETS, openings.size());
    float speed = (float) (power * (0.55 + confined * 0.25));
    float volume = (float) (count * 0.5 * confined / jets);
    for (int jet = 0; jet < jets; jet++) {
      // Openings are drawn at random with repeats allowed, so several jets can share one opening.
      class_243 direction = openings.get(world.field_9229.method_43048(openings.size()));
      emit(world, new BloodEmission(BloodEmission.Kind.JET, center, direction, 0.22F, speed, 0, 0, volume, entityId(source), world.field_9229.method_43055()));
    }
  }

  /**
   * Places an impact stain directly, without a flying clump.
   */
  public static void spatter(class_3218 world, class_243 point, class_2350 face, class_243 travel, double value, float radius) {
    // Always stored as BloodType.RED, straight into the world store without going through
    // BloodStructures.
    state(world).stains.addImpact(face, point, travel, value, radius, BloodType.RED, world.method_8510());
  }

  /**
   * Ignores worlds without state instead of creating it.
   */
  public static void onBlockChanged(class_3218 world, class_2338 pos) {
    WorldState state = WORLD_STATES.get(world);
    if (state != null) {
      state.stains.blockChanged(pos);
    }
  }

  /**
   * The two box corners bound the stains washed over SPLASH_WASH_TICKS; body stains inside the box
   * are handled too.
   */
  public static void splash(class_3218 world, class_238 box) {
    WorldState state = state(world);
    long now = world.method_8510();
    state.stains.forEachWithin(new class_243(box.field_1323, box.field_1322, box.field_1321), new class_243(box.field_1320, box.field_1325, box.field_1324), stain -> state.stains.wash(stain, SPLASH_WASH_TICKS, now));
    BloodBodyStains.splash(world, box);
  }

  /**
   * Does nothing until the world has state, since no contraption stains can exist before that.
   */
  public static void onContraptionDisassemble(class_1297 contraption) {
    if (contraption.method_37908() instanceof class_3218 world) {
      WorldState worldState = WORLD_STATES.get(world);
      if (worldState != null) {
        worldState.structures.disassemble(contraption, worldState.stains, world.method_8510());
      }
    }
  }

  /**
   * Clears the collections first and then calls flushStains, so the sync step runs against the
   * emptied store at once rather than on the next tick.
   */
  public static void clear(class_3218 world) {
    WorldState state = WORLD_STATES.get(world);
    if (state != null) {
      state.clumps.clear();
      state.pendingImpacts.clear();
      state.coughs.clear();
      state.stains.clear();
      state.structures.clear();
      flushStains(world, state);
    }
    BloodSoak.clear(world);
    BloodBodyStains.clear(world);
  }

  /**
   * Null sources, disabled config, sources tagged class_8103.field_42246 and NO_BLOOD sources all
   * return false.
   */
  private static boolean generatesBlood(class_1282 source) {
    return source != null && HemodynamicsConfig.get().bleedFromDamage && !source.method_48789(class_8103.field_42246) && !source.method_48789(NO_BLOOD);
  }

  /**
   * Returns null for non-kinetic sources, which tells onDamage to spray directly.
   */
  private static class_243 kineticMotion(class_1309 victim, class_1282 source) {
    if (source.method_49708(class_8111.field_42345)) {
      // Downward motion scaled by the fall distance.
      double distance = victim.field_6017 > 0.0F ? victim.field_6017 : 3.0;
      return DOWN.method_1021(Math.min(3.9, Math.sqrt(0.16 * Math.max(distance, 3.0))));
    }
    // These four damage types always splash straight down, whatever the motions.
    if (source.method_49708(class_8111.field_42357) || source.method_49708(class_8111.field_42356) || source.method_49708(class_8111.field_42358) || source.method_49708(class_8111.field_42355)) {
      return DOWN;
    }
    if (!source.method_48789(KINETIC)) {
      return null;
    }
    class_243 motion = recentMotion(victim);
    class_1297 attacker = source.method_5529();
    // Priority: the attacker's motion if it is above the 0.09 threshold and faster than the
    // victim's, then the victim's own motion, then the line from attacker to victim, then DOWN.
    if (attacker != null) {
      class_243 attackerMotion = recentMotion(attacker);
      if (attackerMotion.method_1027() > Math.max(0.09, motion.method_1027())) {
        return attackerMotion;
      }
      if (motion.method_1027() > 0.09) {
        return motion;
      }
      class_243 away = victim.method_5829().method_1005().method_1020(attacker.method_5829().method_1005());
      return away.method_1027() > 1.0E-4 ? away.method_1029() : DOWN;
    }
    return motion.method_1027() > 0.09 ? motion : DOWN;
  }

  private static class_243 recentMotion(class_1297 entity) {
    // For players, the fastest recently tracked step wins over the current velocity.
    if (entity instanceof class_3222 player) {
      MotionTrack track = PLAYER_MOTION.get(player.method_5667());
      if (track != null) {
        class_243 fastest = track.fastest();
        // A player who stopped this tick still reports the fastest step of the window, so a sprint
        // that ends in the hit keeps its direction.
        return fastest.method_1027() > player.method_18798().method_1027() ? fastest : player.method_18798();
      }
    }
    return entity.method_18798();
  }

  /**
   * Runs at the top of tickWorldTimed, before the state check, so tracks build up even in worlds
   * with no blood yet.
   */
  private static void trackPlayerMotion(class_3218 world) {
    for (class_3222 player : world.method_18456()) {
      PLAYER_MOTION.computeIfAbsent(player.method_5667(), ignored -> new MotionTrack()).add(player.method_19538());
    }
  }

  /**
   * The landing search starts half a block behind origin so a surface already touching the body is
   * still found. It reaches half the larger body dimension plus IMPACT_REACH ahead.
   */
  private static void impact(class_3218 world, class_1309 victim, class_243 origin, class_243 motion, double volume, boolean killed) {
    class_243 direction = BloodBallistics.normalized(motion, DOWN);
    class_243 center = victim.method_5829().method_1005();
    double reach = Math.max(victim.method_17681(), victim.method_17682()) * 0.5 + IMPACT_REACH;
    BloodStructures.Landing landing = BloodStructures.land(world, origin.method_1020(direction.method_1021(0.5)), origin.method_1019(direction.method_1021(reach)));
    // A null landing means nothing was hit within reach, so the code returns before any sound or
    // stain is placed.
    if (landing == null) {
      // Nothing to hit within reach: spray freely and stain the body on the leading side.
      emit(world, new BloodEmission(BloodEmission.Kind.SPRAY, center, direction, 0.7F, (float) class_3532.method_15350(0.2 + 0.05 * Math.sqrt(volume), 0.2, 0.8), 0, 0, (float) volume, victim.method_5628(), world.field_9229.method_43055()));
      BloodBodyStains.wound(victim, center.method_1019(direction.method_1021(victim.method_17681() * 0.5)), direction.method_22882(), volume, BloodType.of(victim));
      return;
    }
    double speed = motion.method_1033();
    double size = class_3532.method_15350(victim.method_17681() * victim.method_17682(), 0.3, 4.0);
    class_243 hitPoint = landing.worldPoint();
    class_2350 face = class_2350.method_10142(landing.toWorldNormal().field_1352, landing.toWorldNormal().field_1351, landing.toWorldNormal().field_1350);
    world.method_43128(null, hitPoint.field_1352, hitPoint.field_1351, hitPoint.field_1350, class_3417.field_15095, class_3419.field_15245, (float) class_3532.method_15350(0.25 + volume * 0.02, 0.25, 1.0), killed ? 0.55F : 0.8F);
    // Example: speed 1.5 and size 1 give impactRadius 0.53; volume 25 keeps it, while volume 4
    // scales it by 0.4 to about 0.21.
    float radius = impactRadius(speed, size) * (float) class_3532.method_15350(Math.sqrt(volume / 25.0), 0.35, 1.0);
    WorldState worldState = state(world);
    // The surface gets 30% of the volume; lethal impacts stretch the stain with 1.25 times the
    // motion and 1.15 times the radius.
    worldState.structures.storeFor(landing, worldState.stains).addImpact(landing.face(), landing.point(), landing.toSurface(killed ? motion.method_1021(1.25) : motion), volume * 0.3, killed ? radius * 1.15F : radius, BloodType.of(victim), world.method_8510());

    emit(world, new BloodEmission(BloodEmission.Kind.RING, hitPoint, class_243.method_24954(face.method_10163()), 0.0F, (float) class_3532.method_15350(0.15 + 0.3 * speed, 0.2, 2.0), victim.method_17681(), 0.0F, (float) (volume * 0.5), victim.method_5628(), world.field_9229.method_43055(), motion));
    if (killed && speed > 1.0) {
      // Fast lethal impacts also burst outward from the surface.
      emit(world, new BloodEmission(BloodEmission.Kind.EXPLOSION, victim.method_19538(), class_243.method_24954(face.method_10163()), 0.5F, (float) class_3532.method_15350(0.25 * speed, 0.5, 1.6), victim.method_17681(), victim.method_17682(), (float) (volume * 0.5), victim.method_5628(), world.field_9229.method_43055()));
    }

    // The body stain sits where the box meets the line from the hit point to the center; the
    // center is used if there is no meeting point.
    class_243 contact = victim.method_5829().method_992(hitPoint, center).orElse(center);
    BloodBodyStains.wound(victim, contact, direction.method_22882(), volume * 0.5, BloodType.of(victim));
    BloodBodyStains.coatOwn(victim, hitPoint, class_3532.method_15350(volume / 60.0, 0.15, 0.8), BloodType.of(victim));
    coatAround(world, victim, hitPoint, 2.5, class_3532.method_15350(volume / 120.0, 0.1, 0.5));
  }

  /**
   * Example: speed 1 and size 2 give (0.42) * 1.414 = 0.59, with bounds 0.25 and 1.6.
   */
  public static float impactRadius(double speed, double size) {
    return (float) class_3532.method_15350((0.2 + 0.22 * speed) * Math.sqrt(size), 0.25, 1.6);
  }

  /**
   * Hits still queued here had no slam this tick and are resolved from the body center instead of
   * a slam position.
   */
  private static void flushPendingImpacts(class_3218 world, WorldState state) {
    if (state.pendingImpacts.isEmpty()) {
      return;
    }
    // Copying before clearing keeps each entry queued for at most one tick.
    List<PendingImpact> pending = new ArrayList<>(state.pendingImpacts.values());
    state.pendingImpacts.clear();
    for (PendingImpact impact : pending) {
      class_1309 victim = impact.victim;
      // Skip victims that were removed or left this world.
      if (victim.method_31481() || victim.method_37908() != world) {
        continue;
      }
      // No 1.5 kill factor is applied here, since onDamage already folded it into the volume of
      // lethal entries.
      double volume = Math.max(impact.volume, speedVolume(victim, impact.motion.method_1033()));
      impact(world, victim, victim.method_5829().method_1005(), impact.motion, Math.min(MAX_IMPACT_VOLUME, volume), impact.killed);
    }
  }

  /**
   * If the trace misses the box, the exit is placed one body width past the wound along the
   * direction.
   */
  private static class_243 exitPoint(class_1309 victim, class_243 wound, class_243 direction) {
    // Trace back from a point beyond the body to find where the hit leaves the bounding box.
    return victim.method_5829().method_992(wound.method_1019(direction.method_1021(BULLET_HOLE)), wound).orElse(wound.method_1019(direction.method_1021(victim.method_17681())));
  }

  /**
   * Searches straight down by reach and stores a pool with zero travel and the add flag set to
   * true, unlike clump stains, which pass false.
   */
  private static void placePool(class_3218 world, class_243 origin, double reach, double value, BloodType type) {
    BloodStructures.Landing landing = BloodStructures.land(world, origin, origin.method_1031(0, -reach, 0));
    if (landing != null) {
      WorldState worldState = state(world);
      worldState.structures.storeFor(landing, worldState.stains).add(landing.face(), landing.point(), class_243.field_1353, value, true, type, world.method_8510());
    }
  }

  /**
   * A travel vector too small to normalize is replaced by DOWN for the search, while the raw
   * travel is still given to toSurface.
   */
  private static void placeImpact(class_3218 world, class_243 origin, double reach, class_243 travel, double value, float radius, BloodType type) {
    class_243 direction = BloodBallistics.normalized(travel, DOWN);
    BloodStructures.Landing landing = BloodStructures.land(world, origin, origin.method_1019(direction.method_1021(reach)));
    if (landing != null) {
      WorldState worldState = state(world);
      worldState.structures.storeFor(landing, worldState.stains).addImpact(landing.face(), landing.point(), landing.toSurface(travel), value, radius, type, world.method_8510());
    }
  }

  /**
   * Volumes at or below EPSILON are dropped before anything is sent. The blood type is looked up
   * from the source entity id. Each clump gets an equal share of the volume times its weight.
   */
  public static void emit(class_3218 world, BloodEmission emission) {
    if (emission.volume() <= EPSILON) {
      return;
    }
    BloodType type = BloodType.of(world.method_8469(emission.sourceEntityId()));
    BloodNetworking.broadcastEmission(world, emission, type);
    WorldState state = state(world);
    List<BloodBallistics.Clump> clumps = BloodBallistics.clumps(emission);
    double value = emission.volume() / clumps.size();
    for (BloodBallistics.Clump clump : clumps) {
      state.clumps.add(new Clump(clump.launch().position(), clump.launch().velocity(), value * clump.weight(), emission.sourceEntityId(), type));
    }
    // Trimming from the front keeps the newest clumps when several large emissions arrive in one
    // tick.
    if (state.clumps.size() > MAX_CLUMPS_PER_WORLD) {
      state.clumps.subList(0, state.clumps.size() - MAX_CLUMPS_PER_WORLD).clear();
    }
  }

  private static int entityId(class_1297 entity) {
    return entity == null ? -1 : entity.method_5628();
  }

  /**
   * The first call for a world loads its stains through BloodStainSaveData; every later call
   * returns the same WorldState.
   */
  private static WorldState state(class_3218 world) {
    return WORLD_STATES.computeIfAbsent(world, WorldState::new);
  }

  /**
   * The finally block records the timing even when the tick throws.
   */
  private static void tickWorld(class_3218 world) {
    long start = System.nanoTime();
    try {
      tickWorldTimed(world);
    } finally {
      BloodPerf.SERVER_TICK.end(start);
    }
  }

  private static void tickWorldTimed(class_3218 world) {
    trackPlayerMotion(world);
    WorldState worldState = WORLD_STATES.get(world);
    // Ticking never creates state, so worlds without blood events skip everything but motion
    // tracking.
    if (worldState == null) {
      return;
    }
    // Pending impacts are flushed before clumps are stepped, so their emissions start moving in
    // this same tick.
    flushPendingImpacts(world, worldState);
    long now = world.method_8510();
    tickCoughs(world, worldState, now);
    // Footprints are pruned every 200 ticks.
    if (now % 200L == 0L) {
      BloodFootprints.prune(world);
    }
    worldState.stains.tick(world, now, rainWashTicks(), lifetimeTicks());
    tickClumps(world, worldState);
    BloodSoak.tick(world);
    // Stains are flushed after clumps and soak have added theirs, so new stains sync in the tick
    // they appear.
    flushStains(world, worldState);
    worldState.structures.tick(world, now, dryingTicks(), lifetimeTicks());
  }

  private static void flushStains(class_3218 world, WorldState worldState) {
    long now = world.method_8510();
    worldState.sync.flush(world, worldState.stains, now, dryingTicks());
    worldState.sync.tick(world, worldState.stains, now, dryingTicks());
  }

  /**
   * Coughs whose body died or left this world are dropped without coughing. Each cough gets 5 plus
   * method_43048(6) as its count.
   */
  private static void tickCoughs(class_3218 world, WorldState worldState, long now) {
    if (worldState.coughs.isEmpty()) {
      return;
    }
    List<Cough> due = new ArrayList<>();
    // The due list gets each cough whose time has come, and removeIf takes those same entries out
    // of the queue.
    worldState.coughs.removeIf(queued -> queued.at <= now && due.add(queued));
    for (Cough cough : due) {
      if (cough.body.method_5805() && cough.body.method_37908() == world) {
        cough(world, cough.body, 5 + world.field_9229.method_43048(6), 0.25F);
      }
    }
  }

  private static void tickClumps(class_3218 world, WorldState worldState) {
    if (worldState.clumps.isEmpty()) {
      return;
    }
    // One impact sound per block position per tick, capped in total.
    Map<class_2338, class_243> impactSounds = new LinkedHashMap<>();
    Iterator<Clump> iterator = worldState.clumps.iterator();
    while (iterator.hasNext()) {
      Clump clump = iterator.next();
      // Clumps below method_31607 of the world are also removed, so falls into the void do not
      // last the full lifetime.
      if (++clump.age > CLUMP_LIFETIME_TICKS || clump.position.field_1351 < world.method_31607()) {
        iterator.remove();
        continue;
      }
      class_243 start = clump.position;
      class_243 velocity = BloodBallistics.step(clump.velocity);
      class_243 end = start.method_1019(velocity);
      // A step that ends in water removes the clump with no stain.
      if (world.method_8316(class_2338.method_49638(end)).method_15767(class_3486.field_15517)) {
        iterator.remove();
        continue;
      }
      BloodStructures.Landing landing = BloodStructures.land(world, start, end);
      // Coating happens at most once per clump, along the path up to the block landing if there is
      // one.
      if (!clump.coated) {
        class_3965 plant = BloodSurfaces.coatRaycast(world, start, landing == null ? end : landing.worldPoint());
        if (plant.method_17783() == class_239.class_240.field_1332) {
          clump.coated = true;
          worldState.stains.addCoat(plant.method_17777(), clump.value * COAT_SHARE, clump.type, world.method_8510());
          clump.value *= COAT_SHARE;
        }
      }

      boolean hitBlock = landing != null;
      // The block hit distance becomes the bar an entity must beat, so the closer of a block and
      // an entity wins.
      double reachSquared = (hitBlock ? landing.worldPoint() : end).method_1025(start);
      class_1309 hitEntity = null;
      class_243 entityPoint = null;
      for (class_1309 candidate : world.method_8390(class_1309.class, new class_238(start, end).method_1014(0.25), entity -> entity.method_5805() && !entity.method_7325() && (clump.age > SOURCE_GRACE_TICKS || entity.method_5628() != clump.sourceEntityId))) {
        Optional<class_243> hit = candidate.method_5829().method_992(start, end);
        if (hit.isPresent() && hit.get().method_1025(start) < reachSquared) {
          reachSquared = hit.get().method_1025(start);
          hitEntity = candidate;
          entityPoint = hit.get();
        }
      }
      // An entity hit stains the body with the whole remaining value; a block hit stores it on the
      // surface; a miss moves the clump on.
      if (hitEntity != null) {
        BloodBodyStains.add(hitEntity, entityPoint, velocity, clump.value, clump.type);
        iterator.remove();
      } else if (hitBlock) {
        worldState.structures.storeFor(landing, worldState.stains).add(landing.face(), landing.point(), landing.toSurface(velocity), clump.value, false, clump.type, world.method_8510());
        // Sounds are keyed by block position, so several clumps landing in one block play once; at
        // most 12 play per tick.
        if (impactSounds.size() < MAX_IMPACT_SOUNDS_PER_TICK) {
          impactSounds.putIfAbsent(class_2338.method_49638(landing.worldPoint()), landing.worldPoint());
        }
        iterator.remove();
      } else {
        clump.position = end;
        clump.velocity = velocity;
      }
    }
    for (class_243 impact : impactSounds.values()) {
      world.method_43128(null, impact.field_1352, impact.field_1351, impact.field_1350, class_3417.field_15148, class_3419.field_15245, 0.22F, 0.56F + world.field_9229.method_43057() * 0.24F);
    }
  }

  /**
   * Ring buffer of recent per-tick position steps for one player; next wraps to overwrite the
   * oldest step.
   */
  private static final class MotionTrack {
    private final class_243[] steps = new class_243[MOTION_MEMORY_TICKS];
    private class_243 last;
    private int next;

    private void add(class_243 position) {
      // The first add has no earlier position and records class_243.field_1353 as its step.
      class_243 step = last == null ? class_243.field_1353 : position.method_1020(last);
      steps[next] = step.method_1027() > MAX_TRACKED_STEP * MAX_TRACKED_STEP ? class_243.field_1353 /* more than 8 blocks a tick is a teleport, not a throw */ : step;
      next = (next + 1) % steps.length;
      last = position;
    }

    /**
     * The fastest remembered step inside the window.
     */
    private class_243 fastest() {
      // Unfilled slots are still null and are skipped.
      class_243 best = class_243.field_1353;
      for (class_243 step : steps) {
        if (step != null && step.method_1027() > best.method_1027()) {
          best = step;
        }
      }
      return best;
    }
  }

  /**
   * A kinetic hit waiting for the slam or flush step; volume already includes the kill factor when
   * killed is set.
   */
  private record PendingImpact(class_1309 victim, class_243 motion, double volume, boolean killed) {

    /**
     * Keeps the first victim and the stronger motion, sums the volumes, and counts the hit as
     * lethal if either part was.
     */
    private static PendingImpact combine(PendingImpact first, PendingImpact second) {
      return new PendingImpact(first.victim, first.motion.method_1027() >= second.motion.method_1027() ? first.motion : second.motion, first.volume + second.volume, first.killed || second.killed);
    }
  }

  /**
   * Only stains come from save data; clumps, pending impacts, coughs and slam records exist only
   * while the world has state.
   */
  private static final class WorldState {
    private final BloodStainStore stains;
    private final BloodStainSync sync = new BloodStainSync();
    private final BloodStructures structures = new BloodStructures();
    private final List<Clump> clumps = new ArrayList<>();
    private final Map<Integer, PendingImpact> pendingImpacts = new LinkedHashMap<>();
    private final List<Cough> coughs = new ArrayList<>();
    // Entity ids that already slammed in the tick recorded by slammedAt.
    private final Set<Integer> slammed = new HashSet<>();
    private long slammedAt;

    private WorldState(class_3218 world) {
      this.stains = BloodStainSaveData.store(world);
    }
  }

  /**
   * A cough queued for a badly hurt body, due at the given game time.
   */
  private record Cough(class_1309 body, long at) {
  }

  /**
   * value shrinks when the clump coats a surface; position, velocity and age change as tickClumps
   * steps the clump.
   */
  private static final class Clump {
    private double value;
    private boolean coated;
    private final int sourceEntityId;
    private final BloodType type;
    private class_243 position;
    private class_243 velocity;
    private int age;

    private Clump(class_243 position, class_243 velocity, double value, int sourceEntityId, BloodType type) {
      this.position = position;
      this.velocity = velocity;
      this.value = value;
      this.sourceEntityId = sourceEntityId;
      this.type = type;
    }
  }
}
