/*
 * Carries one entity's blood coating across the network. write packs the direction, intensity,
 * drying and washing state, and the fixed per-slot arrays into compact integers, and read rebuilds
 * them in the same order. dryness and washAt project drying and washing forward by a fractional
 * tick count between updates.
 */
package lorvalin.hemodynamics.blood;

import net.minecraft.class_2540;
import net.minecraft.class_3532;

/** Network snapshot of blood coating an entity's armor, hands and held weapons. */
public record BloodBodyCoatSnapshot(int id, BloodType type, float directionX, float directionY, float directionZ,
		float intensity, int seed, int age, int dryingTicks, float wash, float washRate, int[] armor,
		int[] hands, float[] weapon) {

	public static final int ARMOR_SLOTS = 4;
	public static final int HANDS = 2;
	public static final int REMOVED = -1;
	public static final int BLADE = -2;

	/**
	 * Gives the fraction dried after age plus ticks, bounded to 0..1, and 0 when dryingTicks is
	 * not positive. For example, age 50, ticks 0.5 and dryingTicks 200 give 0.2525.
	 */
	public float dryness(float ticks) {
		return this.dryingTicks <= 0 ? 0.0F
				: class_3532.method_15363((this.age + ticks) / this.dryingTicks, 0.0F, 1.0F);
	}

	/**
	 * Washing advances linearly from the snapshot value at washRate per tick, bounded to 0..1.
	 */
	public float washAt(float ticks) {
		return class_3532.method_15363(this.wash + this.washRate * ticks, 0.0F, 1.0F);
	}

	public void write(class_2540 buffer) {
		buffer.method_10804(this.id);
		buffer.method_52997(this.type.id());
		
		// Each direction component is stored as a signed byte over -127..127 and read back divided
		// by 127, so 0.5 returns as 64/127 ≈ 0.504.
		buffer.method_52997(pack(this.directionX));
		buffer.method_52997(pack(this.directionY));
		buffer.method_52997(pack(this.directionZ));
		
		buffer.method_52997(Math.round(class_3532.method_15363(this.intensity, 0.0F, 1.0F) * 255.0F));
		buffer.method_53002(this.seed);
		buffer.method_10804(Math.max(0, this.age));
		buffer.method_10804(Math.max(0, this.dryingTicks));
		
		// Wash gets 16 bits, giving finer steps than the 8-bit intensity.
		buffer.method_52998(Math.round(class_3532.method_15363(this.wash, 0.0F, 1.0F) * 65535.0F));
		buffer.method_52941(Math.max(0.0F, this.washRate));
		
		// Exactly ARMOR_SLOTS values are written whatever the array length: a shorter array is
		// padded with 0 and extra entries are dropped, which matches the fixed-size arrays read
		// builds.
		for (int slot = 0; slot < ARMOR_SLOTS; slot++) {
			buffer.method_10804(slot < this.armor.length ? this.armor[slot] : 0);
		}
		
		// Each hand's value and its weapon amount are interleaved, so read must take them in that
		// pairing.
		for (int hand = 0; hand < HANDS; hand++) {
			buffer.method_10804(hand < this.hands.length ? this.hands[hand] : 0);
			buffer.method_52997(Math.round(class_3532.method_15363(
					hand < this.weapon.length ? this.weapon[hand] : 0.0F, 0.0F, 1.0F) * 255.0F));
		}
	}

	public static BloodBodyCoatSnapshot read(class_2540 buffer) {
		int id = buffer.method_10816();
		BloodType type = BloodType.byId(buffer.readUnsignedByte());
		
		float x = buffer.readByte() / 127.0F;
		float y = buffer.readByte() / 127.0F;
		float z = buffer.readByte() / 127.0F;
		
		float intensity = buffer.readUnsignedByte() / 255.0F;
		int seed = buffer.readInt();
		
		int age = buffer.method_10816();
		int dryingTicks = buffer.method_10816();
		float wash = buffer.readUnsignedShort() / 65535.0F;
		float washRate = buffer.readFloat();
		
		int[] armor = new int[ARMOR_SLOTS];
		for (int slot = 0; slot < ARMOR_SLOTS; slot++) {
			armor[slot] = buffer.method_10816();
		}
		
		int[] hands = new int[HANDS];
		float[] weapon = new float[HANDS];
		for (int hand = 0; hand < HANDS; hand++) {
			hands[hand] = buffer.method_10816();
			weapon[hand] = buffer.readUnsignedByte() / 255.0F;
		}
		
		return new BloodBodyCoatSnapshot(id, type, x, y, z, intensity, seed, age, dryingTicks, wash, washRate,
				armor, hands, weapon);
	}

	private static int pack(float value) {
		return Math.round(class_3532.method_15363(value, -1.0F, 1.0F) * 127.0F);
	}
}
