package net.minecraft;

/** Stand-in for Minecraft's BlockEntity (intermediary class_2586): what a block keeps beside its state, made by its block. */
public class class_2586 {
}
