package net.minecraft;

import standin.client.Frame;

/** Stand-in for Minecraft's BufferRenderer (intermediary class_286): draws built buffers into the frame record. */
public final class class_286 {
    private class_286() {
    }

    /** drawWithGlobalProgram: the vertices count for the render layer being drawn. */
    public static void method_43433(class_9801 buffer) {
        // Only counts; nothing is drawn.
        Frame.drawn(buffer.vertexCount());
    }
}
