package net.minecraft;

/**
 * Stand-in for Minecraft's NbtElement (intermediary class_2520): one NBT value. Type ids: 1 byte,
 * 2 short, 3 int, 4 long, 5 float, 6 double, 7 byte array, 8 string, 9 list, 10 compound,
 * 11 int array, 12 long array.
 */
public interface class_2520 {
    /** The NBT type id. */
    byte getType();
}
