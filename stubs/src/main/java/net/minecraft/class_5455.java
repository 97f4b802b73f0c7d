package net.minecraft;

/** Stand-in for Minecraft's DynamicRegistryManager (intermediary class_5455): an empty token the code only passes along. */
public class class_5455 {
}
