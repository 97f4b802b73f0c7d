package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

/** Stand-in for Minecraft's Framebuffer (intermediary class_276): a render target of a size. */
public class class_276 {
    private static class_276 writing;
    public int width = 1708;
    public int height = 960;

    /** beginWrite: draws go here from now; optionally the viewport covers it. */
    public void method_1235(boolean setViewport) {
        // Only records the target; Minecraft binds the GL framebuffer.
        writing = this;
        if (setViewport) RenderSystem.viewport(0, 0, width, height);
    }

    /** The target being drawn into. */
    public static class_276 writing() {
        return writing;
    }
}
