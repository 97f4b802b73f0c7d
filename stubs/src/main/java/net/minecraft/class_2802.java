package net.minecraft;

/** Stand-in for Minecraft's ChunkManager (intermediary class_2802). */
public abstract class class_2802 {
}
