package net.minecraft;

/** Stand-in for Minecraft's DamageType (intermediary class_8110): only its message id. */
public record class_8110(String msgId) {}
