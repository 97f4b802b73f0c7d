package net.minecraft;

import org.joml.Matrix4f;
import standin.client.Frame;

/** Stand-in for Minecraft's VertexBuffer (intermediary class_291): keeps uploaded vertices to draw again. */
public class class_291 implements AutoCloseable {
    private static class_291 bound;
    private int vertices;
    private boolean closed;

    /**
     * Usage is ignored here; Minecraft uses it as the GL buffer usage hint.
     */
    public class_291(class_8555 usage) {
    }

    /** bind */
    public void method_1353() {
        bound = this;
    }

    /** unbind */
    public static void method_1354() {
        bound = null;
    }

    /** upload: replaces the kept vertices; the buffer must be bound. */
    public void method_1352(class_9801 buffer) {
        check();
        vertices = buffer.vertexCount();
    }

    /** draw: the kept vertices count for the render layer being drawn. */
    public void method_34427(Matrix4f view, Matrix4f projection, class_5944 program) {
        check();
        Frame.drawn(vertices);
    }

    private void check() {
        if (closed || bound != this) throw new IllegalStateException("Vertex buffer not bound");
    }

    @Override
    public void close() {
        closed = true;
        vertices = 0;
    }

    /** Stand-in for VertexBuffer.Usage (intermediary class_291$class_8555). */
    public enum class_8555 {
        /** STATIC */
        field_44793
    }
}
