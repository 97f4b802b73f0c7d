/*
 * Sends one body stain as a position, a packed surface normal, and drying and washing state.
 * dryness and washAt use the same formulas as the coat snapshot.
 */
package lorvalin.hemodynamics.blood;

import net.minecraft.class_2540;
import net.minecraft.class_3532;

/** Network snapshot of a blood stain anchored to an entity's body. */
public record BloodBodyStainSnapshot(int id, BloodType type, float x, float y, float z, float normalX, float normalY,
		float normalZ, int size, int armorSlot, int seed, int age, int dryingTicks, float wash, float washRate) {

	public float dryness(float ticks) {
		return this.dryingTicks <= 0 ? 0.0F
				: class_3532.method_15363((this.age + ticks) / this.dryingTicks, 0.0F, 1.0F);
	}

	public float washAt(float ticks) {
		return class_3532.method_15363(this.wash + this.washRate * ticks, 0.0F, 1.0F);
	}

	public void write(class_2540 buffer) {
		buffer.method_10804(this.id);
		buffer.method_52997(this.type.id());
		buffer.method_52941(this.x);
		buffer.method_52941(this.y);
		buffer.method_52941(this.z);
		buffer.method_52997(packNormal(this.normalX));
		buffer.method_52997(packNormal(this.normalY));
		buffer.method_52997(packNormal(this.normalZ));
		// Size is read back as an unsigned byte (0..255), while armorSlot is read as a signed
		// byte, so a negative slot such as -1 survives the round trip.
		buffer.method_52997(this.size);
		buffer.method_52997(this.armorSlot);
		buffer.method_53002(this.seed);
		buffer.method_10804(Math.max(0, this.age));
		buffer.method_10804(Math.max(0, this.dryingTicks));
		buffer.method_52998(Math.round(class_3532.method_15363(this.wash, 0.0F, 1.0F) * 65535.0F));
		buffer.method_52941(Math.max(0.0F, this.washRate));
	}

	public static BloodBodyStainSnapshot read(class_2540 buffer) {
		// Java evaluates these arguments left to right, which lets one expression read the fields
		// in the order write emitted them.
		return new BloodBodyStainSnapshot(buffer.method_10816(), BloodType.byId(buffer.readUnsignedByte()), buffer.readFloat(),
				buffer.readFloat(), buffer.readFloat(), buffer.readByte() / 127.0F, buffer.readByte() / 127.0F,
				buffer.readByte() / 127.0F, buffer.readUnsignedByte(), buffer.readByte(), buffer.readInt(),
				buffer.method_10816(), buffer.method_10816(), buffer.readUnsignedShort() / 65535.0F, buffer.readFloat());
	}

	/**
	 * Maps -1..1 onto a signed byte by scaling by 127; values outside that range are bounded
	 * first.
	 */
	private static int packNormal(float value) {
		return Math.round(class_3532.method_15363(value, -1.0F, 1.0F) * 127.0F);
	}
}
