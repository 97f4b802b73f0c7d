package lorvalin.hemodynamics.api;

import lorvalin.hemodynamics.blood.BloodBodyStains;
import lorvalin.hemodynamics.blood.BloodEmission;
import lorvalin.hemodynamics.blood.BloodSoak;
import lorvalin.hemodynamics.blood.BloodSpillManager;
import lorvalin.hemodynamics.blood.BloodType;

import java.util.function.ObjDoubleConsumer;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_3218;

/**
 * The supported entry point for other mods to spill and inspect blood.
 *
 * <p>All entities may be either players or mobs.
 */
public final class HemodynamicsAPI {
	private HemodynamicsAPI() {}

	/**
	 * @param entity any living entity
	 * @return whether this entity bleeds under Hemodynamics' own rules
	 */
	public static boolean hasBlood(class_1309 entity) {
		return BloodSpillManager.hasBlood(entity);
	}

	/**
	 * Spills blood for any damage, using the mod's bleeding model.
	 *
	 * @param victim the bleeding entity
	 * @param source the damage that caused the bleeding
	 * @param appliedDamage the damage applied
	 * @param rawDamage the unreduced damage
	 */
	public static void bleed(class_1309 victim, class_1282 source, double appliedDamage, double rawDamage) {
		BloodSpillManager.onDamage(victim, source, appliedDamage, rawDamage);
	}

	/**
	 * A body impact, scaled by the entity and how hard it hit.
	 *
	 * @param world the world it happens in
	 * @param body the entity that hit (player or mob)
	 * @param position its impact position
	 * @param motion its impact velocity
	 */
	public static void bodyImpact(class_3218 world, class_1309 body, class_243 position, class_243 motion) {
		BloodSpillManager.onBodyImpact(world, body, position, motion);
	}

	/**
	 * A coughing jet from the mouth.
	 *
	 * @param world the world it happens in
	 * @param entity the coughing entity (player or mob)
	 * @param count the number of slugs in the jet
	 * @param strength scales jet velocity
	 */
	public static void mouthJet(class_3218 world, class_1309 entity, int count, float strength) {
		BloodSpillManager.cough(world, entity, count, strength);
	}

	/**
	 * A close-range gore burst anywhere on the entity.
	 *
	 * @param world the world it happens in
	 * @param entity the ruptured entity (player or mob)
	 * @param heavy {@code true} for the stronger, bigger burst
	 */
	public static void goreBurst(class_3218 world, class_1309 entity, boolean heavy) {
		// Heavy uses strength 1.25 and base 640, light uses 1.0 and 320. Both counts are scaled by
		// bloodScale and rounded, so heavy at scale 0.5 gives 320.
		BloodSpillManager.spawnBodyBurst(
			world, entity, entity.method_19538(), entity.method_17681(), entity.method_17682(),
			heavy ? 1.25F : 1.0F, (int) Math.round((heavy ? 640.0D : 320.0D)
			* BloodSpillManager.bloodScale(entity)));
	}

	/**
	 * A small full-body burst.
	 *
	 * @param world the world it happens in
	 * @param entity the rupturing entity (player or mob)
	 */
	public static void rupture(class_3218 world, class_1309 entity) {
		// Unlike goreBurst, this count is a fixed 72 and is not scaled by bloodScale.
		BloodSpillManager.spawnBodyBurst(
			world, entity, entity.method_19538(), entity.method_17681(), entity.method_17682(), 1.0F,
			72);
	}

	/**
	 * An explosion of blood around the entity.
	 *
	 * @param world the world it happens in
	 * @param entity the entity it happens at (player or mob)
	 * @param heavy {@code true} for the bigger blast
	 */
	public static void explode(class_3218 world, class_1309 entity, boolean heavy) {
		// The zero vector counts as unaimed, so the blast gets no directional bias.
		explode(world, entity, heavy, class_243.field_1353);
	}

	/**
	 * @param world the world it happens in
	 * @param entity the entity it happens at (player or mob)
	 * @param heavy {@code true} for the bigger blast
	 * @param toward direction to bias the blast toward; zero for none
	 */
	public static void explode(class_3218 world, class_1309 entity, boolean heavy, class_243 toward) {
		// A squared length of 1.0E-8 means any direction shorter than 1.0E-4 is treated as
		// unaimed.
		boolean aimed = toward.method_1027() > 1.0E-8D;
		// Unaimed blasts use straight up with a bias of 0. Aimed ones use the normalized direction
		// with a bias of 0.8. The count scales like goreBurst: 640 or 320 times bloodScale.
		BloodSpillManager.spawnExplosion(
			world, entity, entity.method_19538(), entity.method_17681(), entity.method_17682(),
			aimed ? toward.method_1029() : new class_243(0.0D, 1.0D, 0.0D),
			aimed ? 0.8F : 0.0F, heavy ? 1.7F : 1.05F,
			(int) Math.round((heavy ? 640.0D : 320.0D) * BloodSpillManager.bloodScale(entity)));
	}

	/**
	 * Block spatter from a hit against a surface.
	 *
	 * @param world the world it happens in
	 * @param point the point that was struck
	 * @param face the face that was hit
	 * @param travel the direction of travel
	 * @param amount the amount of blood
	 * @param radius the spatter radius
	 */
	public static void spatter(class_3218 world, class_243 point, class_2350 face, class_243 travel, double amount, float radius) {
		BloodSpillManager.spatter(world, point, face, travel, amount, radius);
	}

	/**
	 * A wet mark on the entity's surface.
	 *
	 * @param entity the stained entity (player or mob)
	 * @param point the struck point
	 * @param travel the travel direction
	 * @param amount the blood deposited
	 */
	public static void stain(class_1309 entity, class_243 point, class_243 travel, double amount) {
		// The blood type is always RED here, whatever the entity.
		BloodBodyStains.add(entity, point, travel, amount, BloodType.RED);
	}

	/**
	 * Coats the entity in blood coming from a point.
	 *
	 * @param entity the coated entity
	 * @param from where the blood comes from
	 * @param intensity how heavy the coat is
	 */
	public static void coat(class_1309 entity, class_243 from, double intensity) {
		// The blood type is always RED here, whatever the entity.
		BloodBodyStains.coat(entity, from, intensity, BloodType.RED);
	}

	/**
	 * Replicates a fully described blood event.
	 *
	 * @param world the world the blood appears in
	 * @param emission everything the blood does
	 */
	public static void emit(class_3218 world, BloodEmission emission) {
		BloodSpillManager.emit(world, emission);
	}

	/**
	 * Clears the blood in the world.
	 *
	 * @param world the world to clear
	 */
	public static void clear(class_3218 world) {
		BloodSpillManager.clear(world);
	}

	/**
	 * How much blood around a point could be soaked up right now. Zero outside a server world.
	 *
	 * @param collector the entity collecting
	 * @param origin the center, or {@code null} for the collector's own point
	 * @param radius positions considered
	 * @return available blood
	 */
	public static double availableBlood(class_1309 collector, class_243 origin, double radius) {
		// Non-server worlds always report zero. A null origin falls back to the collector's own
		// point.
		return collector.method_37908() instanceof class_3218 world
			? BloodSoak.soakable(world, origin == null ? BloodSoak.point(collector) : origin, radius) : 0.0D;
	}

	/**
	 * Soaks blood around a point toward the collector. Zero outside a server world.
	 *
	 * @param collector the entity collecting
	 * @param origin the center, or {@code null} for the collector's own point
	 * @param radius positions considered
	 * @param amount how much blood to soak
	 * @return the blood actually absorbed
	 */
	public static double soak(class_1309 collector, class_243 origin, double radius, double amount) {
		if (collector.method_37908() instanceof class_3218 world) {
			class_243 destination = origin == null ? BloodSoak.point(collector) : origin;
			// The same point is both the centre searched and the destination, so blood is drawn
			// toward where it is gathered.
			return BloodSoak.soak(world, destination, radius, amount, destination);
		}
		return 0.0D;
	}

	/**
	 * Registers a custom collector.
	 *
	 * @param range how far the collector reaches
	 * @param collects whether an entity collects
	 * @param room how much blood it would accept
	 * @param receive do something with the blood
	 */
	public static void registerCollector(double range, Predicate<class_1309> collects, ToDoubleFunction<class_1309> room, ObjDoubleConsumer<class_1309> receive) {
		BloodSoak.registerCollector(range, collects, room, receive);
	}
}
