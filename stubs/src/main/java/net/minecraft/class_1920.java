package net.minecraft;

/** Stand-in for Minecraft's BlockRenderView (intermediary class_1920): a block view the renderer reads. */
public interface class_1920 extends class_1922 {
}
