package net.minecraft;

/** Stand-in for Minecraft's RegistryEntry (intermediary class_6880): a direct holder of a value. */
public record class_6880<T>(T comp_349) {}
