package lorvalin.hemodynamics.client.api;

import lorvalin.hemodynamics.blood.BloodType;
import lorvalin.hemodynamics.client.blood.BloodDroplets;
import lorvalin.hemodynamics.client.body.BloodBodyDraw;

import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_243;

/**
 * Client rendering hooks for addon-owned player renderers.
 *
 * <p>Addons that draw their own arm hardware bracket that drawing with {@code beginArmHardware} and
 * {@code endArmHardware}, so the core body-stain drawing can apply to it.
 */
public final class HemodynamicsClientAPI {
	private HemodynamicsClientAPI() {
	}

	/**
	 * Begins drawing hardware on one arm of the entity.
	 *
	 * @param arm the arm being drawn
	 * @param blade whether the piece is a blade
	 */
	public static void beginArmHardware(class_1309 entity, class_1306 arm, boolean blade) {
		// field_6183 maps to arm index 0, and every other arm value maps to 1.
		BloodBodyDraw.beginArmHardware(entity, arm == class_1306.field_6183 ? 0 : 1, blade);
	}

	/** Ends drawing arm hardware; pairs with beginArmHardware. */
	public static void endArmHardware(class_1309 entity) {
		BloodBodyDraw.endArmHardware(entity);
	}

	/**
	 * Spawns a single red blood droplet. No-op while blood rendering is disabled or droplets are Off.
	 *
	 * @param position world point the droplet starts from
	 * @param velocity initial velocity in blocks per tick
	 * @param size droplet size in blocks
	 * @param gravity gravity multiplier, 0 for a droplet that does not fall
	 * @param lifetime ticks before the droplet expires
	 */
	public static void droplet(class_243 position, class_243 velocity, float size, float gravity, int lifetime) {
		// Droplets spawned here always use the red palette and carry source id -1, so no entity is
		// skipped during the source grace ticks. A lifetime of 0 is removed on its first tick.
		BloodDroplets.spawn(position, velocity, size, gravity, lifetime, BloodType.RED);
	}
}
