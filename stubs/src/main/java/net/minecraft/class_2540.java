package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;

/**
 * Stand-in for Minecraft's PacketByteBuf (intermediary class_2540): a ByteBuf that delegates to
 * the one it wraps (same bytes and indices), plus var-length numbers and writers returning itself.
 */
public class class_2540 extends WrappedByteBuf {
    public class_2540(ByteBuf parent) {
        super(parent);
    }

    /** writeVarInt: 7 bits a byte, low bits first, high bit set while more follow (1-5 bytes). */
    public class_2540 method_10804(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    /** readVarInt */
    public int method_10816() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new RuntimeException("VarInt too big");
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    /** writeVarLong: as writeVarInt, 1-10 bytes. */
    public class_2540 method_10791(long value) {
        while ((value & ~0x7FL) != 0) {
            writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte((int) value);
        return this;
    }

    /** readVarLong */
    public long method_10792() {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new RuntimeException("VarLong too big");
            byte b = readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    /** writeBoolean */
    public class_2540 method_52964(boolean value) { writeBoolean(value); return this; }

    /** writeByte (low 8 bits) */
    public class_2540 method_52997(int value) { writeByte(value); return this; }

    /** writeShort (low 16 bits) */
    public class_2540 method_52998(int value) { writeShort(value); return this; }

    /** writeInt */
    public class_2540 method_53002(int value) { writeInt(value); return this; }

    /** writeLong */
    public class_2540 method_52974(long value) { writeLong(value); return this; }

    /** writeFloat */
    public class_2540 method_52941(float value) { writeFloat(value); return this; }

    /** writeDouble */
    public class_2540 method_52940(double value) { writeDouble(value); return this; }

    /** readBytes: fills the array from the readable bytes. */
    public class_2540 method_52979(byte[] into) { readBytes(into); return this; }
}
