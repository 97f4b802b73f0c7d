package net.minecraft;

/** Stand-in for Minecraft's DataFixTypes (intermediary class_4284): no data is fixed here. */
public enum class_4284 {
}
