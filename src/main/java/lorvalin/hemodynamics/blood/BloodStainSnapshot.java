/*
 * A stain's state as sent to clients, with a binary write and a matching read, plus helpers that
 * work out its chunk and its drying and washing at a point between ticks. write and read must
 * handle the same fields in the same order.
 */
package lorvalin.hemodynamics.blood;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_3532;

/** Stored stain state, as sent to clients. */
public record BloodStainSnapshot(
        long id,
        class_2350 face,
        class_243 origin,
        int age,
        int dryingTicks,
        int fadeTicks,
        float wash,
        float washRate,
        List<BloodBlob> blobs,
        BloodType type
) {
    /**
     * Caps the blobs per stain on both sides: write sends only the first 24, and read never builds
     * more than 24.
     */
    public static final int MAX_BLOBS = 24;

    /**
     * Shifting block coordinates right by 4 floors them to chunk coordinates, so block x 17 gives
     * chunk 1 and block x -2 gives chunk -1.
     */
    public long chunk() {
        class_2338 pos = class_2338.method_49638(origin);
        return class_1923.method_8331(pos.method_10263() >> 4, pos.method_10260() >> 4);
    }

    /**
     * The share of drying time elapsed, clamped to 0..1. For example, age 50 plus partialTick 0.5
     * over 101 drying ticks gives 0.5. Zero or negative dryingTicks gives 0 and avoids dividing by
     * zero.
     */
    public float dryness(float partialTick) {
        return dryingTicks <= 0 ? 0F : class_3532.method_15363((age + partialTick) / dryingTicks, 0F, 1F);
    }

    /** Wash amount at a given time - the wash advanced by its rate, or the fade past drying, whichever is larger. */
    public float washAt(float partialTick) {
        // Negative until drying ends, which the clamp turns into 0. For example, age 150 with 100
        // drying and 200 fade ticks gives 0.25.
        float aged = dryingTicks <= 0 || fadeTicks <= 0
                ? 0F
                : (age + partialTick - dryingTicks) / fadeTicks;
        return class_3532.method_15363(Math.max(wash + washRate * partialTick, aged), 0F, 1F);
    }

    public void write(class_2540 buf) {
        buf.method_10791(id);
        buf.method_52997(face.method_10146());
        buf.method_52940(origin.field_1352);
        buf.method_52940(origin.field_1351);
        buf.method_52940(origin.field_1350);
        // Tick counts are floored at zero, so clients never read a negative age or duration.
        buf.method_10804(Math.max(0, age));
        buf.method_10804(Math.max(0, dryingTicks));
        buf.method_10804(Math.max(0, fadeTicks));
        // Wash is packed into 16 bits: it is clamped, then scaled by 65535, so 0.5 becomes 32768
        // and reads back as about 0.50001.
        buf.method_52998(Math.round(class_3532.method_15363(wash, 0F, 1F) * 65535F));
        buf.method_52941(Math.max(0F, washRate));
        buf.method_52997(type.id());
        int count = Math.min(MAX_BLOBS, blobs.size());
        buf.method_52997(count);
        for (int i = 0; i < count; i++) blobs.get(i).write(buf);
    }

    /**
     * Mirrors write field by field, and freezes the blobs into an unmodifiable list.
     */
    public static BloodStainSnapshot read(class_2540 buf) {
        long id = buf.method_10792();
        class_2350 face = class_2350.method_10143(buf.readUnsignedByte());
        class_243 origin = new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
        int age = buf.method_10816();
        int dryingTicks = buf.method_10816();
        int fadeTicks = buf.method_10816();
        float wash = buf.readUnsignedShort() / 65535F;
        float washRate = buf.readFloat();
        BloodType type = BloodType.byId(buf.readUnsignedByte());
        int count = Math.min(MAX_BLOBS, buf.readUnsignedByte());
        List<BloodBlob> blobs = new ArrayList<>(count);
        for (int i = 0; i < count; i++) blobs.add(BloodBlob.read(buf));
        return new BloodStainSnapshot(id, face, origin, age, dryingTicks, fadeTicks, wash, washRate, List.copyOf(blobs), type);
    }
}
