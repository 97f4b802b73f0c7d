package net.minecraft;

/** Stand-in for Minecraft's BlockEntity (intermediary class_2586); the stand-in world places none. */
public class class_2586 {
}
