/*
 * Describes one blood mark on a block face as an immutable record, and builds it from the event
 * that made it. landing turns a drop's travel vector into a round, stretched or spiked shape, and
 * impact, print and coat make the other kinds. The impact, print and coat flags pick which branch
 * reach uses. write and read pack every field into a fixed layout whose order must match on both
 * sides.
 */
package lorvalin.hemodynamics.blood;

import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_3532;

/** A single blood splat on a block face, in face-local coordinates. */
public record BloodBlob(float offsetU, float offsetV, float radius, float angle, float elongation, int satellites,
		boolean pool, int seed, boolean impact, float energy, boolean print, boolean coat) {

	public static final float MAX_ELONGATION = 5.0F;
	public static final float MAX_SPINE_LENGTH = 6.0F;
	private static final float MAX_SPLAT_RADIUS = 1.8F;
	private static final float MAX_POOL_RADIUS = 3.2F;
	private static final double FAST_SPLATTER_SPEED = 0.6;
	private static final float MIN_SPLATTER_RADIUS = 0.15F;

	public BloodBlob(float offsetU, float offsetV, float radius, float angle, float elongation, int satellites,
			boolean pool, int seed) {
		// Eight-argument form for plain splats and pools: impact, print and coat are off and
		// energy is zero.
		this(offsetU, offsetV, radius, angle, elongation, satellites, pool, seed, false, 0.0F, false, false);
	}

	/** Same shape with a new offset and rotation. */
	public BloodBlob placed(float newOffsetU, float newOffsetV, float newAngle) {
		return new BloodBlob(newOffsetU, newOffsetV, this.radius, newAngle, this.elongation, this.satellites, this.pool,
				this.seed, this.impact, this.energy, this.print, this.coat);
	}

	/** Same shape with a new offset. */
	public BloodBlob at(float newOffsetU, float newOffsetV) {
		return new BloodBlob(newOffsetU, newOffsetV, this.radius, this.angle, this.elongation, this.satellites,
				this.pool, this.seed, this.impact, this.energy, this.print, this.coat);
	}

	/**
	 * A coat blob uses the radius slot to carry the cover fraction, bounded to 0..1, and reach
	 * ignores that value.
	 */
	public static BloodBlob coat(float cover, int seed) {
		return new BloodBlob(0.0F, 0.0F,
				class_3532.method_15363(cover, 0.0F, 1.0F), 0.0F, 1.0F,
				0, false, seed, false, 0.0F, false, true);
	}

	/**
	 * Radius is half the length and elongation is the length-to-width ratio, with width floored at
	 * 0.01 and elongation at 1; length 1 and width 0.25 give radius 0.5 and elongation 4. The
	 * amount, bounded to 0..1, goes into energy.
	 */
	public static BloodBlob print(float length, float width, float angle, float amount, int seed) {
		return new BloodBlob(0.0F, 0.0F, length * 0.5F, angle,
				Math.max(1.0F, length / Math.max(0.01F, width)), 0, false, seed, false,
				class_3532.method_15363(amount, 0.0F, 1.0F), true, false);
	}

	public static BloodBlob impact(class_2350 face, class_243 travel, float radius, int seed) {
		class_243 normal = class_243.method_24954(face.method_10163());
		double speed = travel.method_1033();
		// Subtracting the normal component leaves the part of travel that slides along the face;
		// its share of speed sets both the angle and the stretch, which runs from 1 to 3.
		class_243 slide = travel.method_1020(normal.method_1021(travel.method_1026(normal)));
		double tangential = speed < 1.0E-6 ? 0.0 : class_3532.method_15350(slide.method_1033() / speed, 0.0, 1.0);
		// Below 5% sideways travel the direction has no clear heading, so the angle stays 0.
		float angle = tangential < 0.05 ? 0.0F : (float) Math.atan2(slide.method_1026(BloodSurfaces.tangentV(face)),
				slide.method_1026(BloodSurfaces.tangentU(face)));
		// Spine count; for example, speed 1 gives 5 + round(2.5) = 8. The cap of 15 fits the four
		// satellite bits that write keeps.
		int spines = class_3532.method_15340(5 + (int) Math.round(speed * 2.5), 5, 15);
		return new BloodBlob(0.0F, 0.0F, radius, angle, (float) (1.0 + 2.0 * tangential), spines, false, seed,
				true, (float) Math.min(MAX_SPINE_LENGTH, speed), false, false);
	}

	/** Radius grows with the square root of the amount, capped separately for pools and splats. */
	public static float radiusFor(double value, boolean pool) {
		double amount = Math.max(0.0, value);
		return pool
				? (float) Math.min(MAX_POOL_RADIUS, 0.35 + 0.17 * Math.sqrt(amount))
				: (float) class_3532.method_15350(0.06 + 0.075 * Math.sqrt(amount), 0.06, MAX_SPLAT_RADIUS);
	}

	/** Shapes a landing drop from its travel: round when slow or pooled, elongated when oblique, a spiked impact when fast. */
	public static BloodBlob landing(class_2350 face, class_243 travel, double value, boolean pool, int seed) {
		double speed = travel.method_1033();
		// Splats grow with speed by a factor bounded to 0.8..1.8; speed 0.5 gives 0.975.
		float radius = radiusFor(value, pool)
				* (pool ? 1.0F : (float) class_3532.method_15350(0.8 + 0.35 * speed, 0.8, 1.8));
		if (pool || speed < 1.0E-4) {
			return new BloodBlob(0.0F, 0.0F, radius, 0.0F, 1.0F, pool ? 4 : 0, pool, seed);
		}
		// Drops that are both fast and large enough become spiked impacts at 85% radius; small
		// fast drops fall through to the elongated path.
		if (speed >= FAST_SPLATTER_SPEED && radius >= MIN_SPLATTER_RADIUS) {
			return impact(face, travel, radius * 0.85F, seed);
		}
		double alongU = travel.method_1026(BloodSurfaces.tangentU(face));
		double alongV = travel.method_1026(BloodSurfaces.tangentV(face));
		double tangential = Math.sqrt(alongU * alongU + alongV * alongV);
		// Sine of the hit angle, floored at 0.18 so grazing hits cannot drive 1/sine toward
		// infinity; speed is at least 1e-4 here. Sine 0.5 gives elongation 1 + (2 - 1) * 0.6 =
		// 1.6.
		double sine = class_3532.method_15350(
				Math.abs(travel.method_1026(class_243.method_24954(face.method_10163()))) / speed, 0.18, 1.0);
		float elongation = tangential < 1.0E-4 ? 1.0F
				: (float) Math.min(MAX_ELONGATION, 1.0 + (1.0 / sine - 1.0) * 0.6);
		// Dividing by the square root keeps radius squared times elongation equal to the
		// unstretched radius squared.
		float adjustedRadius = radius / (float) Math.sqrt(elongation);
		// Speed 0.5 and value 4 give round(4.5 + 1.2) = 6 satellites.
		int satellites = class_3532.method_15340((int) Math.round(speed * 9.0 + Math.sqrt(value) * 0.6), 0, 12);
		return new BloodBlob(0.0F, 0.0F, adjustedRadius, (float) Math.atan2(alongV, alongU), elongation, satellites,
				false, seed);
	}

	public BloodBlob withRadius(float newRadius) {
		return new BloodBlob(this.offsetU, this.offsetV, newRadius, this.angle, this.elongation, this.satellites,
				this.pool, this.seed, this.impact, this.energy, this.print, this.coat);
	}

	/**
	 * How far the mark can extend from its centre, chosen by kind. A splat with radius 0.2,
	 * elongation 1.6 and 6 satellites reaches 0.2 * 1.6 * 1.4125 + 0.08 ≈ 0.53.
	 */
	public float reach() {
		if (this.impact) {
			return this.radius * 6.8F + 0.08F;
		}
		
		if (this.print) {
			return this.radius * 1.42F + 0.08F;
		}
		
		if (this.coat) {
			return 0.5F;
		}
		
		float spread = this.pool ? 1.25F : 1.15F + 0.35F * Math.min(this.satellites, 8) / 8.0F;
		
		return this.radius * this.elongation * spread + 0.08F;
	}

	public void write(class_2540 buffer) {
		buffer.method_52941(this.offsetU);
		buffer.method_52941(this.offsetV);
		buffer.method_52941(this.radius);
		// Angle is quantised to 256 steps of about 0.025 rad. Elongation uses steps of 0.02, so 5
		// maps to 200. Energy uses steps of 0.025, up to 6.375.
		buffer.method_52997(Math.round(normalizedAngle(this.angle) / 6.2831855F * 255.0F));
		buffer.method_52997(Math.round((Math.min(MAX_ELONGATION, Math.max(1.0F, this.elongation)) - 1.0F) * 50.0F));
		// The flags share a byte with the satellite count, which is capped at 15 to stay in the
		// low four bits; read masks them apart again.
		buffer.method_52997(Math.min(15, Math.max(0, this.satellites)) | (this.pool ? 0x80 : 0) | (this.impact ? 0x40 : 0)
				| (this.print ? 0x20 : 0) | (this.coat ? 0x10 : 0));
		buffer.method_52997(Math.min(255, Math.max(0, Math.round(this.energy * 40.0F))));
		buffer.method_53002(this.seed);
	}

	public static BloodBlob read(class_2540 buffer) {
		float u = buffer.readFloat();
		float v = buffer.readFloat();
		float radius = buffer.readFloat();
		// Fields are decoded in the order write emitted them, so a new field must go in the same
		// position in both methods.
		float angle = buffer.readUnsignedByte() / 255.0F * 6.2831855F;
		float elongation = 1.0F + buffer.readUnsignedByte() / 50.0F;
		int flags = buffer.readUnsignedByte();
		float energy = buffer.readUnsignedByte() / 40.0F;
		return new BloodBlob(u, v, radius, angle, elongation, flags & 0x0F, (flags & 0x80) != 0, buffer.readInt(),
				(flags & 0x40) != 0, energy, (flags & 0x20) != 0, (flags & 0x10) != 0);
	}

	/**
	 * Java's % keeps the sign of the dividend, so negative angles are shifted up by a full turn:
	 * -π/2 becomes 3π/2.
	 */
	private static float normalizedAngle(float angle) {
		float full = 6.2831855F;
		
		angle %= full;
		return angle < 0 ? angle + full : angle;
	}
}
