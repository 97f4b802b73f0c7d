package lorvalin.hemodynamics.blood;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.class_243;
import net.minecraft.class_3532;

/**
 * Launch math for blood emissions, seeded so the same emission always gives the same clumps.
 */
public final class BloodBallistics {
	public static final double GRAVITY = 0.045D;
	public static final double DRAG = 0.98D;

	private static final class_243 UP = new class_243(0.0D, 1.0D, 0.0D);
	private static final class_243[] NO_SHEETS = new class_243[0];

	/** Share of explosion clumps that ignore the sheet fans. */
	private static final double LOOSE = 0.25D;
	private static final double SHEET_SPREAD = 0.16D;

	private BloodBallistics() {}

	/** Where a clump starts and how fast it moves. */
	public record Launch(class_243 position, class_243 velocity) {}

	/** A single clump: its launch and its relative share of the emission's mass. */
	public record Clump(Launch launch, double weight) {}

	/**
	 * The clumps an emission breaks into.
	 */
	public static List<Clump> clumps(BloodEmission emission) {
		int count = clumpCount(emission.kind(), emission.volume());
		// The two seed masks differ, so clump draws and sheet draws are separate streams from one
		// seed.
		Random random = new Random(emission.seed() ^ 0x5DEECE66DL);
		// Sheets use their own Random, so the fan normals do not depend on how many clumps are
		// drawn.
		class_243[] sheets = sheets(emission);

		List<Clump> clumps = new ArrayList<>(count);
		double total = 0.0D;
		// Each clump draws its weight, then its launch. Reordering these draws changes every clump
		// for a given seed.
		for (int i = 0; i < count; i++) {
			double weight = weight(random);
			clumps.add(new Clump(launch(emission, sheets, random, weight), weight));
			total += weight;
		}
		// Normalize so the weights average to one: they redistribute the mass, they do not
		// change how much there is.
		for (int i = 0; i < count; i++) {
			Clump clump = clumps.get(i);
			// Weights 1 and 3 give total 4 with count 2, so they become 0.5 and 1.5. The total is
			// never zero, because count is at least 1 and each weight is at least 0.15.
			clumps.set(i, new Clump(clump.launch(), clump.weight() * count / total));
		}
		return clumps;
	}

	/** How many clumps a volume of this kind and size becomes, clamped per kind. */
	public static int clumpCount(BloodEmission.Kind kind, double volume) {
		// A negative volume counts as zero. Each kind still yields its minimum, so SPRAY with
		// volume 0 gives 1 clump. SPRAY with volume 10 gives 8, and EXPLOSION with volume 100
		// gives 25.
		double v = Math.max(0.0D, volume);
		return switch (kind) {
			case SPRAY -> class_3532.method_15340((int) Math.round(v * 0.80D), 1, 64);
			case JET -> class_3532.method_15340((int) Math.round(v * 0.50D), 1, 32);
			case SHATTER -> class_3532.method_15340((int) Math.round(v * 0.50D), 1, 24);
			case BURST -> class_3532.method_15340((int) Math.round(v * 0.60D), 3, 160);
			case RING -> class_3532.method_15340((int) Math.round(v * 0.90D), 3, 260);
			case EXPLOSION -> class_3532.method_15340((int) Math.round(v * 0.25D), 8, 520);
			case SQUEEZE -> class_3532.method_15340((int) Math.round(v * 0.80D), 4, 200);
			case CASTOFF -> class_3532.method_15340((int) Math.round(v * 1.20D), 4, 48);
		};
	}

	/**
	 * How much of the emission's mass this clump carries — log-normal, clamped.
	 */
	public static double weight(Random random) {
		// The median is exp(0) = 1. The clamp keeps any single clump between 0.15 and 6 before
		// normalization.
		return class_3532.method_15350(Math.exp(random.nextGaussian() * 0.85D), 0.15D, 6.0D);
	}

	/**
	 * The rupture's sheet fans, derived from the emission's seed so the same emission always
	 * gives the same normals. Empty for other kinds.
	 */
	public static class_243[] sheets(BloodEmission emission) {
		if (emission.kind() != BloodEmission.Kind.EXPLOSION) return NO_SHEETS;
		Random random = new Random(emission.seed() ^ 0x2545F4914F6CDD1DL);
		// Volume 100 gives round(4 + 10 * 0.30) = 7 sheets. Volume 0 gives 4, which is raised to
		// the minimum of 6.
		class_243[] sheets = new class_243[class_3532.method_15340((int) Math.round(4.0D + Math.sqrt(emission.volume()) * 0.30D), 6, 18)];
		for (int i = 0; i < sheets.length; i++) sheets[i] = outward(emission, random);
		return sheets;
	}

	/**
	 * The launch of one clump. {@code sheets} is the rupture's fan table (see
	 * {@link #sheets}), empty for other kinds; {@code weight} comes from {@link #weight}.
	 */
	public static Launch launch(BloodEmission emission, class_243[] sheets, Random random, double weight) {
		return switch (emission.kind()) {
			case SPRAY -> cone(emission, random, 0.040D, 0.45D, 1.10D, 0.060D);
			case JET -> cone(emission, random, 0.018D, 0.55D, 1.00D, 0.0D);
			case SHATTER -> shatter(emission, random);
			case BURST -> burst(emission, random);
			case RING -> ring(emission, random);
			case EXPLOSION -> explosion(emission, sheets, random, weight);
			case SQUEEZE -> squeeze(emission, random);
			case CASTOFF -> castOff(emission, random);
		};
	}

	/**
	 * One simulation tick: gravity, then drag.
	 */
	public static class_243 step(class_243 velocity) {
		// Gravity is added before drag, so a resting clump falls at -0.045 * 0.98 = -0.0441 after
		// one tick.
		return velocity.method_1031(0.0D, -GRAVITY, 0.0D).method_1021(DRAG);
	}

	private static Launch cone(BloodEmission emission, Random random,
						double origin, double minSpeed, double maxSpeed, double lift) {
		class_243 forward = normalized(emission.direction(), UP);
		// When forward is parallel to UP, the cross product vanishes and the X axis is used
		// instead.
		class_243 right = normalized(forward.method_1036(UP), new class_243(1.0D, 0.0D, 0.0D));
		class_243 up = normalized(right.method_1036(forward), UP);

		double azimuth = random.nextDouble() * Math.PI * 2.0D;
		// Uniform disk sampling: the square root spreads the tilt so the paths fill the cone
		// instead of crowding its axis.
		double tilt = Math.sqrt(random.nextDouble()) * Math.tan(Math.min(1.4D, emission.spread()));
		class_243 direction = normalized(forward
			.method_1019(right.method_1021(Math.cos(azimuth) * tilt))
			.method_1019(up.method_1021(Math.sin(azimuth) * tilt)), forward);

		double speed = emission.speed() * lerp(minSpeed, maxSpeed, random.nextDouble());
		class_243 position = emission.origin().method_1031(
			random.nextGaussian() * origin,
			random.nextGaussian() * origin,
			random.nextGaussian() * origin);
		return new Launch(position, direction
			.method_1021(speed)
			.method_1031(0.0D, lift * random.nextDouble(), 0.0D));
	}

	private static Launch castOff(BloodEmission emission, Random random) {
		class_243 forward = normalized(emission.direction(), UP);
		// Side is the part of travel perpendicular to forward. It is UP when travel is zero or
		// parallel to forward.
		class_243 side = normalized(emission.travel().method_1020(forward.method_1021(emission.travel().method_1026(forward))), UP);
		class_243 normal = normalized(forward.method_1036(side), UP);
		// The swing angle is uniform across [-spread, spread] within the forward-side plane.
		double angle = lerp(-emission.spread(), emission.spread(), random.nextDouble());
		class_243 direction = normalized(forward.method_1021(Math.cos(angle))
			.method_1019(side.method_1021(Math.sin(angle)))
			.method_1019(normal.method_1021(random.nextGaussian() * 0.040D)), forward);
		double speed = emission.speed() * lerp(0.45D, 1.10D, random.nextDouble());
		class_243 position = emission.origin().method_1031(
			random.nextGaussian() * 0.04D,
			random.nextGaussian() * 0.04D,
			random.nextGaussian() * 0.04D);
		return new Launch(position, direction.method_1021(speed));
	}

	private static Launch burst(BloodEmission emission, Random random) {
		double speed = emission.speed();
		// Minimums keep a zero-sized body from collapsing every clump onto one point.
		double radius = Math.max(0.05D, emission.width() * 0.46D);
		double height = Math.max(0.10D, emission.height());
		double x = lerp(-radius, radius, random.nextDouble());
		double z = lerp(-radius, radius, random.nextDouble());
		double y = lerp(height * 0.03D, height * 0.97D, random.nextDouble());
		// A clump sampled exactly at the centre has no outward offset, so it takes a random
		// horizontal direction.
		class_243 direction = normalized(new class_243(x, 0.0D, z), horizontal(random));

		double profile = random.nextDouble();
		class_243 velocity;
		// About 45% of clumps fly low and wide, 40% mostly upward, and 15% in between.
		if (profile < 0.45D) {
			velocity = direction.method_1021(lerp(0.34D, 0.72D, random.nextDouble()) * speed)
				.method_1031(0.0D, lerp(0.10D, 0.28D, random.nextDouble()) * speed, 0.0D);
		} else if (profile < 0.85D) {
			velocity = direction.method_1021(lerp(0.10D, 0.34D, random.nextDouble()) * speed)
				.method_1031(0.0D, lerp(0.45D, 0.88D, random.nextDouble()) * speed, 0.0D);
		} else {
			velocity = direction.method_1021(lerp(0.28D, 0.58D, random.nextDouble()) * speed)
				.method_1031(0.0D, lerp(0.18D, 0.46D, random.nextDouble()) * speed, 0.0D);
		}
		return new Launch(emission.origin().method_1031(x, y, z), velocity);
	}

	private static Launch shatter(BloodEmission emission, Random random) {
		class_243 direction = emission.direction();
		// Directional shatter spreads starts along the direction vector itself, without
		// normalizing. Its length therefore sets how long the streak is.
		if (direction.method_1027() > 1.0E-4D) {
			class_243 position = emission.origin()
				.method_1019(direction.method_1021(random.nextDouble()))
				.method_1031(random.nextGaussian() * 0.025D, random.nextGaussian() * 0.025D, random.nextGaussian() * 0.025D);
			class_243 velocity = horizontal(random).method_1021(lerp(0.06D, 0.20D, random.nextDouble()))
				.method_1031(0.0D, lerp(-0.04D, 0.20D, random.nextDouble()), 0.0D);
			return new Launch(position, velocity);
		}

		// Y ranges from -0.2 to 1.2 before normalizing, which biases the fallback upward.
		class_243 fallback = normalized(new class_243(
			random.nextDouble() * 2.0D - 1.0D,
			random.nextDouble() * 1.4D - 0.2D,
			random.nextDouble() * 2.0D - 1.0D), UP);
		class_243 position = emission.origin().method_1031(
			random.nextGaussian() * 0.035D,
			random.nextGaussian() * 0.035D,
			random.nextGaussian() * 0.035D);
		return new Launch(position, fallback.method_1021(lerp(0.10D, 0.30D, random.nextDouble())));
	}

	/**
	 * A rupture: most clumps fly along the sheet fans, a loose share flies outward in any
	 * direction.
	 */
	private static Launch explosion(BloodEmission emission, class_243[] sheets, Random random, double weight) {
		double radius = Math.max(0.05D, emission.width() * 0.40D);
		double height = Math.max(0.10D, emission.height());
		// Clumps start anywhere inside the body's volume.
		class_243 origin = emission.origin().method_1031(
			lerp(-radius, radius, random.nextDouble()),
			lerp(height * 0.15D, height * 0.85D, random.nextDouble()),
			lerp(-radius, radius, random.nextDouble()));
		// Most clumps follow a sheet fan; the loose share flies outward.
		class_243 direction = sheets.length == 0 || random.nextDouble() < LOOSE
			? outward(emission, random)
			: stray(sheets[random.nextInt(sheets.length)], random);

		// Speed skewed slow.
		double draw = random.nextDouble();
		// The fraction runs from 0.10 to 1.15. A draw of 0.5 gives about 0.10 + 1.05 * 0.354 =
		// 0.47.
		double fraction = 0.10D + 1.05D * Math.pow(draw, 1.5D);
		// Heavier clumps fly slower, lighter ones faster.
		double light = class_3532.method_15350(1.0D / Math.sqrt(weight), 0.5D, 1.6D);
		return new Launch(origin, direction.method_1021(emission.speed() * fraction * light));
	}

	/**
	 * A unit direction spread around the sphere, flattened and lifted slightly, then tilted
	 * toward the emission's direction by its spread.
	 */
	private static class_243 outward(BloodEmission emission, Random random) {
		double y = random.nextDouble() * 2.0D - 1.0D;
		double azimuth = random.nextDouble() * Math.PI * 2.0D;
		// A uniform y and azimuth give directions uniform over the sphere. The y is then squashed
		// by 0.75 and lifted by 0.12.
		double ring = Math.sqrt(1.0D - y * y);
		class_243 direction = new class_243(ring * Math.cos(azimuth), y * 0.75D + 0.12D, ring * Math.sin(azimuth)).method_1029();
		// The bias is spread * 0.75 along the emission direction, so zero spread leaves the
		// direction unbiased.
		return normalized(direction.method_1019(
			normalized(emission.direction(), UP).method_1021(emission.spread() * 0.75D)), direction);
	}

	/**
	 * Rotates a fan normal by a small random tilt toward a random side.
	 */
	private static class_243 stray(class_243 direction, Random random) {
		// Crossing with a random vector gives a random axis perpendicular to the fan normal.
		class_243 axis = direction.method_1036(new class_243(random.nextGaussian(), random.nextGaussian(), random.nextGaussian()));
		// If the random cross product degenerates, the code falls back to the axis perpendicular
		// to the normal and UP.
		class_243 side = normalized(axis, normalized(direction.method_1036(UP), new class_243(1.0D, 0.0D, 0.0D)));
		// The tilt is never negative and is typically around 0.16 radians. Because side is a unit
		// vector perpendicular to direction, the result keeps the length of direction.
		double tilt = Math.abs(random.nextGaussian() * SHEET_SPREAD);
		return direction.method_1021(Math.cos(tilt)).method_1019(side.method_1021(Math.sin(tilt)));
	}

	private static Launch squeeze(BloodEmission emission, Random random) {
		class_243 radial = horizontal(random);
		double radius = Math.max(0.10D, emission.width() * 0.5D);
		// Clumps start 0.25 to 0.40 beyond half the body width, with a small lift.
		class_243 position = emission.origin()
			.method_1019(radial.method_1021(radius + lerp(0.25D, 0.40D, random.nextDouble())))
			.method_1031(0.0D, lerp(0.05D, 0.25D, random.nextDouble()), 0.0D);
		class_243 velocity = radial.method_1021(emission.speed() * lerp(0.35D, 1.20D, random.nextDouble()))
			.method_1031(0.0D, emission.speed() * lerp(0.0D, 0.12D, random.nextDouble()), 0.0D);
		return new Launch(position, velocity);
	}

	private static Launch ring(BloodEmission emission, Random random) {
		class_243 normal = normalized(emission.direction(), UP);
		// A nearly vertical normal would make the cross product with UP tiny, so the X axis is
		// used instead.
		class_243 fallback = Math.abs(normal.field_1351) > 0.90D ? new class_243(1.0D, 0.0D, 0.0D) : UP;
		class_243 tangent = normalized(normal.method_1036(fallback), new class_243(1.0D, 0.0D, 0.0D));
		class_243 bitangent = normal.method_1036(tangent);
		double angle = random.nextDouble() * Math.PI * 2.0D;
		class_243 radial = tangent.method_1021(Math.cos(angle)).method_1019(bitangent.method_1021(Math.sin(angle)));

		double speed = emission.speed();
		// Lateral is the part of travel lying in the ring's plane.
		class_243 lateral = emission.travel().method_1020(normal.method_1021(emission.travel().method_1026(normal)));
		double lateralSpeed = lateral.method_1033();
		if (lateralSpeed > 0.05D) {
			// Shear is capped at 2.5. With a lateral speed of 1, radial is pushed 1.5 units along
			// the travel direction.
			double shear = Math.min(2.5D, lateralSpeed * 1.5D);
			radial = normalized(radial.method_1019(lateral.method_1021(shear / lateralSpeed)), radial);
			double aligned = Math.max(0.0D, radial.method_1026(lateral) / lateralSpeed);
			// Clumps aligned with travel gain up to double speed. A lateral speed of 1 gives at
			// most a factor of 1.4.
			speed *= 1.0D + Math.min(1.0D, lateralSpeed * 0.4D) * aligned;
		}

		class_243 position = emission.origin()
			.method_1019(normal.method_1021(0.06D))
			.method_1019(radial.method_1021(random.nextDouble() * Math.max(0.1D, emission.width()) * 0.5D));
		class_243 velocity = radial.method_1021(speed * lerp(0.45D, 1.20D, random.nextDouble()))
			.method_1019(normal.method_1021(speed * lerp(0.12D, 0.55D, random.nextDouble())));
		return new Launch(position, velocity);
	}

	private static class_243 horizontal(Random random) {
		double angle = random.nextDouble() * Math.PI * 2.0D;
		return new class_243(Math.cos(angle), 0.0D, Math.sin(angle));
	}

	static class_243 normalized(class_243 value, class_243 fallback) {
		// Vectors shorter than 1.0E-4 return the fallback instead of being normalized from near
		// zero.
		return value.method_1027() < 1.0E-8D ? fallback : value.method_1029();
	}

	private static double lerp(double from, double to, double progress) {
		return from + (to - from) * progress;
	}
}
