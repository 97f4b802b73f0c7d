package net.minecraft;

/** Stand-in for Minecraft's TextRenderer (intermediary class_327): there is no font here; DrawContext records text as it is. */
public class class_327 {
}
