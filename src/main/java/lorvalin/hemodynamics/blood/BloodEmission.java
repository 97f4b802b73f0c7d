/*
 * Describes one burst of blood, with its kind, origin, direction, shape, volume, source entity,
 * random seed and travel vector, and its binary form on a network buffer. write and read handle
 * the fields in the same fixed order, so any change to one must be made to the other.
 */
package lorvalin.hemodynamics.blood;

import net.minecraft.class_243;
import net.minecraft.class_2540;

/**
 * One burst of blood emitted from an origin, as written to and read from a network buffer.
 */
public record BloodEmission(
        Kind kind,
        class_243 origin,
        class_243 direction,
        float spread,
        float speed,
        float width,
        float height,
        float volume,
        int sourceEntityId,
        long seed,
        class_243 travel) {

    /** Without a travel vector, the emission gets a zero one. */
    public BloodEmission(Kind kind, class_243 origin, class_243 direction, float spread, float speed, float width,
                         float height, float volume, int sourceEntityId, long seed) {
        // The travel vector defaults to the zero vector.
        this(kind, origin, direction, spread, speed, width, height, volume, sourceEntityId, seed, class_243.field_1353);
    }

    public enum Kind { SPRAY, BURST, JET, SHATTER, RING, EXPLOSION, SQUEEZE, CASTOFF }

    public void write(class_2540 buffer) {
        // The ordinal is read back as one unsigned byte, so its value must stay below 256.
        buffer.method_52997(kind.ordinal());
        writeVec(buffer, origin);
        writeVec(buffer, direction);
        buffer.method_52941(spread);
        buffer.method_52941(speed);
        buffer.method_52941(width);
        buffer.method_52941(height);
        buffer.method_52941(volume);
        // The source entity id is read back as an int and the seed as a long.
        buffer.method_53002(sourceEntityId);
        buffer.method_52974(seed);
        // Travel comes last, after the seed, in both write and read.
        writeVec(buffer, travel);
    }

    public static BloodEmission read(class_2540 buffer) {
        int ordinal = buffer.readUnsignedByte();
        // An unknown kind falls back to SPRAY instead of failing the read.
        Kind kind = ordinal < Kind.values().length ? Kind.values()[ordinal] : Kind.SPRAY;
        return new BloodEmission(
                kind,
                readVec(buffer),
                readVec(buffer),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readInt(),
                buffer.readLong(),
                readVec(buffer));
    }

    private static void writeVec(class_2540 buffer, class_243 value) {
        // Each vector is written as three doubles in x, y, z order, which is the order readVec
        // reads them back.
        buffer.method_52940(value.field_1352);
        buffer.method_52940(value.field_1351);
        buffer.method_52940(value.field_1350);
    }

    private static class_243 readVec(class_2540 buffer) {
        return new class_243(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }
}
