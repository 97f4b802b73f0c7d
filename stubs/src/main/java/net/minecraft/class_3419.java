package net.minecraft;

/** Stand-in for Minecraft's SoundCategory (intermediary class_3419). */
public enum class_3419 {
    /** The category blood's sounds play in. */
    field_15245
}
