/*
 * Keeps one palette per blood type in an array indexed by ordinal, filled once by the static
 * block, and answers all appearance queries from it. Surface colors blend in two stages across
 * dryness, droplet and cloud colors come straight from the palette, and glow is a per-type flag
 * limited to fresh blood. A separate integer hash drives a smoothed value noise for stain grain.
 */
package lorvalin.hemodynamics.client.blood;

import lorvalin.hemodynamics.blood.BloodType;

import net.minecraft.class_3532;

/**
 * Shared blood appearance: per-type palettes for fresh, darkening and dried surface blood, droplet
 * and water-cloud colors, whether the type glows, and the noise used for stain grain.
 */
public final class BloodColors {
	/** Full sky and block light for glowing blood. */
	public static final int GLOW_LIGHT = 15 << 20 | 15 << 4;

	private record Palette(float[] fresh, float[] dark, float[] dried, float[] droplet, int[] cloud, boolean glows) {
	}

	/**
	 * Sized by the enum's value count; a type with no palette() call in the static block keeps a
	 * null slot, and every lookup for it throws.
	 */
	private static final Palette[] PALETTES = new Palette[BloodType.values().length];

	private static void palette(BloodType type, float[] fresh, float[] dark, float[] dried, float[] droplet,
			int[] cloud, boolean glows) {
		// A second call for the same type replaces the first palette.
		PALETTES[type.ordinal()] = new Palette(fresh, dark, dried, droplet, cloud, glows);
	}

	static {
		palette(BloodType.RED, new float[]{0.92F, 0.30F, 0.27F, 0.70F, 0.03F, 0.03F, 0.22F},
				new float[]{0.80F, 0.24F, 0.21F, 0.45F, 0.03F, 0.03F, 0.15F},
				new float[]{0.62F, 0.34F, 0.28F, 0.30F, 0.08F, 0.05F, 0.08F},
				new float[]{0.62F, 0.03F, 0.03F}, new int[]{118, 6, 10}, false);

		palette(BloodType.SLIME, new float[]{0.50F, 0.95F, 0.38F, 0.30F, 0.80F, 0.12F, 0.30F},
				new float[]{0.52F, 0.86F, 0.42F, 0.22F, 0.62F, 0.10F, 0.22F},
				new float[]{0.66F, 0.76F, 0.55F, 0.22F, 0.40F, 0.12F, 0.10F},
				new float[]{0.40F, 0.86F, 0.28F}, new int[]{70, 150, 50}, false);

		palette(BloodType.MAGMA, new float[]{1.00F, 0.62F, 0.22F, 1.00F, 0.42F, 0.04F, 0.50F},
				new float[]{0.82F, 0.40F, 0.18F, 0.75F, 0.20F, 0.02F, 0.30F},
				new float[]{0.40F, 0.33F, 0.30F, 0.12F, 0.08F, 0.06F, 0.06F},
				new float[]{1.00F, 0.52F, 0.10F}, new int[]{150, 60, 10}, true);

		palette(BloodType.ENDER, new float[]{0.72F, 0.38F, 0.95F, 0.48F, 0.06F, 0.62F, 0.25F},
				new float[]{0.58F, 0.32F, 0.78F, 0.32F, 0.05F, 0.46F, 0.18F},
				new float[]{0.58F, 0.48F, 0.64F, 0.20F, 0.10F, 0.24F, 0.08F},
				new float[]{0.56F, 0.14F, 0.80F}, new int[]{80, 20, 110}, false);

		palette(BloodType.INSECT, new float[]{0.82F, 0.92F, 0.36F, 0.50F, 0.62F, 0.05F, 0.22F},
				new float[]{0.72F, 0.78F, 0.36F, 0.36F, 0.46F, 0.05F, 0.15F},
				new float[]{0.66F, 0.63F, 0.44F, 0.24F, 0.24F, 0.10F, 0.08F},
				new float[]{0.60F, 0.70F, 0.10F}, new int[]{100, 110, 20}, false);

		palette(BloodType.SCULK, new float[]{0.20F, 0.56F, 0.66F, 0.02F, 0.42F, 0.52F, 0.26F},
				new float[]{0.16F, 0.44F, 0.54F, 0.02F, 0.28F, 0.36F, 0.18F},
				new float[]{0.34F, 0.42F, 0.47F, 0.04F, 0.13F, 0.17F, 0.08F},
				new float[]{0.04F, 0.38F, 0.48F}, new int[]{8, 62, 78}, false);
	}

	private BloodColors() {
	}

	/** Red surface colors for a dryness of 0 (fresh) to 1 (fully dried). */
	static float[] surface(float dryness) {
		return surface(dryness, BloodType.RED);
	}

	/** Surface colors for a dryness of 0 (fresh) to 1 (fully dried) in the type's palette. */
	public static float[] surface(float dryness, BloodType type) {
		Palette palette = PALETTES[type.ordinal()];
		// Two stages: dryness 0.1 sits 0.4 of the way from fresh to dark, while 0.625 gives (0.625
		// - 0.25) / 0.75 = 0.5 between dark and dried; the clamps make values below 0 fresh and
		// above 1 fully dried.
		if (dryness <= 0.25F) {
			return lerp(palette.fresh(), palette.dark(),
					class_3532.method_15363(dryness / 0.25F, 0.0F, 1.0F));
		}
		return lerp(palette.dark(), palette.dried(),
				class_3532.method_15363((dryness - 0.25F) / 0.75F, 0.0F, 1.0F));
	}

	/** RGB for airborne droplets of the type. */
	static float[] droplet(BloodType type) {
		// Returns the palette's own array rather than a copy, so a caller that writes to it
		// changes the color for every later droplet of that type.
		return PALETTES[type.ordinal()].droplet();
	}

	/** RGB for the type's water clouds. */
	static int[] cloud(BloodType type) {
		return PALETTES[type.ordinal()].cloud();
	}

	/** Whether blood of this type should render self-lit at this dryness. */
	public static boolean glows(BloodType type, float dryness) {
		// The cutoff of 0.34 lies just past the 0.25 point where the blend leaves the
		// fresh-to-dark stage.
		return PALETTES[type.ordinal()].glows() && dryness < 0.34F;
	}

	private static float[] lerp(float[] from, float[] to, float amount) {
		// The output takes the length of from, so to must be at least as long.
		float[] result = new float[from.length];
		for (int index = 0; index < from.length; index++) {
			result[index] = class_3532.method_16439(amount, from[index], to[index]);
		}
		return result;
	}

	public static int hash(int value) {
		// Integer multiplication wraps on overflow; the shifts and xors fold the high bits back
		// into the low bits.
		int mixed = value * 0x9E3779B1;
		mixed ^= mixed >>> 15;
		mixed *= 0x85EBCA77;
		mixed ^= mixed >>> 13;
		return mixed;
	}

	/** Trilinear value noise in 0..1 on a lattice of 5 blocks. */
	public static double valueNoise(int x, int y, int z, int seed) {
		final double scale = 5.0;
		// Lattice spacing is 5 blocks: x = 7 gives fx = 1.4, cell x0 = 1 and fraction 0.4, which
		// smooth() turns into 0.352.
		double fx = x / scale;
		double fy = y / scale;
		double fz = z / scale;

		// Floor, not a cast, so x = -3 (fx = -0.6) falls in cell -1 with fraction 0.4.
		int x0 = class_3532.method_15357(fx);
		int y0 = class_3532.method_15357(fy);
		int z0 = class_3532.method_15357(fz);

		double tx = smooth(fx - x0);
		double ty = smooth(fy - y0);
		double tz = smooth(fz - z0);

		double result = 0.0;
		// Bits 0, 1 and 2 of the corner index choose the x, y and z neighbor; the eight weights
		// sum to 1, so the result stays in 0..1.
		for (int corner = 0; corner < 8; corner++) {
			int cx = x0 + (corner & 1);
			int cy = y0 + ((corner >> 1) & 1);
			int cz = z0 + ((corner >> 2) & 1);

			double weight = ((corner & 1) == 0 ? 1.0 - tx : tx)
					* (((corner >> 1) & 1) == 0 ? 1.0 - ty : ty)
					* (((corner >> 2) & 1) == 0 ? 1.0 - tz : tz);
			// The same corner and seed always give the same sample, so neighboring cells share
			// corner values and the noise is continuous across cell borders.
			double sample = (hash(cx * 73856093 ^ cy * 19349663 ^ cz * 83492791 ^ seed) & 0xFFFF) / 65535.0;

			result += weight * sample;
		}

		return result;
	}

	private static double smooth(double value) {
		// Smoothstep: maps 0 to 0 and 1 to 1 with zero slope at both ends, hiding the lattice
		// lines.
		return value * value * (3.0 - 2.0 * value);
	}
}
