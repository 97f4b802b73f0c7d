package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for Minecraft's NbtCompound (intermediary class_2487): named NBT values. Getters give
 * 0, an empty array, "" or an empty compound/list when the key is missing or of another type;
 * numeric getters read any numeric type.
 */
public class class_2487 implements class_2520 {
    private final Map<String, class_2520> entries = new LinkedHashMap<>();

    /** A primitive, string or array value, tagged with its type id. */
    record Value(byte type, Object value) implements class_2520 {
        @Override
        public byte getType() { return type; }
    }

    @Override
    public byte getType() { return 10; }

    /** put: stores an element, giving the one it replaces. */
    @Nullable
    public class_2520 method_10566(String key, class_2520 element) { return entries.put(key, element); }

    private void put(String key, int type, Object value) { entries.put(key, new Value((byte) type, value)); }

    /** putByte */
    public void method_10567(String key, byte value) { put(key, 1, value); }

    /** putInt */
    public void method_10569(String key, int value) { put(key, 3, value); }

    /** putLong */
    public void method_10544(String key, long value) { put(key, 4, value); }

    /** putFloat */
    public void method_10548(String key, float value) { put(key, 5, value); }

    /** putDouble */
    public void method_10549(String key, double value) { put(key, 6, value); }

    /** putByteArray */
    public void method_10570(String key, byte[] value) { put(key, 7, value); }

    /** contains: any value under key. */
    public boolean method_10545(String key) { return entries.containsKey(key); }

    private Object value(String key, int type) {
        return entries.get(key) instanceof Value v && (v.type == type || type == 99 && v.value instanceof Number) ? v.value : null;
    }

    private Number number(String key) {
        return value(key, 99) instanceof Number n ? n : 0;
    }

    /** getByte */
    public byte method_10571(String key) { return number(key).byteValue(); }

    /** getInt */
    public int method_10550(String key) { return number(key).intValue(); }

    /** getLong */
    public long method_10537(String key) { return number(key).longValue(); }

    /** getFloat */
    public float method_10583(String key) { return number(key).floatValue(); }

    /** getDouble */
    public double method_10574(String key) { return number(key).doubleValue(); }

    /** getByteArray */
    public byte[] method_10547(String key) { return value(key, 7) instanceof byte[] a ? a : new byte[0]; }

    public class_2487 getCompound(String key) { return entries.get(key) instanceof class_2487 c ? c : new class_2487(); }

    /** getList: the list under key when its elements have the type id (or it is empty), else a new empty list. */
    public class_2499 method_10554(String key, int type) {
        return entries.get(key) instanceof class_2499 l && (l.isEmpty() || l.getElementType() == type) ? l : new class_2499();
    }

    /**
     * Array values compare by identity through the Value record, so compounds holding equal but
     * distinct arrays differ; Minecraft's array tags compare contents.
     */
    @Override
    public boolean equals(Object o) { return o instanceof class_2487 c && c.entries.equals(entries); }

    @Override
    public int hashCode() { return entries.hashCode(); }

    /**
     * Prints the backing map, with entries shown as Value records, not the SNBT text that
     * Minecraft's NbtCompound prints.
     */
    @Override
    public String toString() { return entries.toString(); }

    /** Writes this compound as a named root tag (empty name), in the NBT binary format. */
    public void write(DataOutput out) throws IOException {
        out.writeByte(10);
        out.writeUTF("");
        writePayload(out, this);
    }

    /** Reads a root compound written by {@link #write}. */
    public static class_2487 read(DataInput in) throws IOException {
        if (in.readByte() != 10) throw new IOException("Root tag must be a compound");
        in.readUTF();
        return (class_2487) readPayload(in, 10);
    }

    private static void writePayload(DataOutput out, class_2520 e) throws IOException {
        if (e instanceof class_2487 c) {
            for (var entry : c.entries.entrySet()) {
                out.writeByte(entry.getValue().getType());
                out.writeUTF(entry.getKey());
                writePayload(out, entry.getValue());
            }
            out.writeByte(0);
        } else if (e instanceof class_2499 l) {
            out.writeByte(l.getElementType());
            out.writeInt(l.size());
            for (class_2520 item : l) writePayload(out, item);
        } else {
            Object v = ((Value) e).value;
            switch (e.getType()) {
                case 1 -> out.writeByte((Byte) v);
                case 2 -> out.writeShort((Short) v);
                case 3 -> out.writeInt((Integer) v);
                case 4 -> out.writeLong((Long) v);
                case 5 -> out.writeFloat((Float) v);
                case 6 -> out.writeDouble((Double) v);
                case 7 -> { out.writeInt(((byte[]) v).length); out.write((byte[]) v); }
                case 8 -> out.writeUTF((String) v);
                case 11 -> { out.writeInt(((int[]) v).length); for (int i : (int[]) v) out.writeInt(i); }
                case 12 -> { out.writeInt(((long[]) v).length); for (long i : (long[]) v) out.writeLong(i); }
                default -> throw new IOException("Unknown tag type " + e.getType());
            }
        }
    }

    /**
     * Nesting depth and byte count are read without a limit here, whereas Minecraft caps NBT depth
     * at 512 and tracks the bytes read.
     */
    private static class_2520 readPayload(DataInput in, int type) throws IOException {
        switch (type) {
            case 10 -> {
                class_2487 c = new class_2487();
                for (byte t = in.readByte(); t != 0; t = in.readByte()) {
                    String key = in.readUTF();
                    c.entries.put(key, readPayload(in, t));
                }
                return c;
            }
            case 9 -> {
                class_2499 l = new class_2499();
                byte t = in.readByte();
                for (int i = in.readInt(); i > 0; i--) l.add(readPayload(in, t));
                return l;
            }
            case 7 -> {
                byte[] a = new byte[in.readInt()];
                in.readFully(a);
                return new Value((byte) 7, a);
            }
            case 11 -> {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new Value((byte) 11, a);
            }
            case 12 -> {
                long[] a = new long[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                return new Value((byte) 12, a);
            }
            default -> {
                Object v = switch (type) {
                    case 1 -> in.readByte();
                    case 2 -> in.readShort();
                    case 3 -> in.readInt();
                    case 4 -> in.readLong();
                    case 5 -> in.readFloat();
                    case 6 -> in.readDouble();
                    case 8 -> in.readUTF();
                    default -> throw new IOException("Unknown tag type " + type);
                };
                return new Value((byte) type, v);
            }
        }
    }
}
