package net.minecraft;

/** Stand-in for Minecraft's EquipmentSlot (intermediary class_1304). */
public enum class_1304 {
    MAINHAND,
    OFFHAND,
    /** Feet. */
    field_6166,
    /** Legs. */
    field_6172,
    /** Chest. */
    field_6174,
    /** Head. */
    field_6169
}
