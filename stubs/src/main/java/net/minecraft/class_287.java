package net.minecraft;

import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for Minecraft's BufferBuilder (intermediary class_287): counts the vertices written
 * until it is ended; writing to an ended builder fails.
 */
public class class_287 implements class_4588 {
    /** building */
    private boolean field_1556 = true;
    private int vertices;

    /**
     * Allocator, draw mode and format are ignored; vertex data is only counted, never stored.
     */
    public class_287(class_9799 allocator, class_293.class_5596 drawMode, class_293 format) {
    }

    private class_4588 element() {
        if (!field_1556) throw new IllegalStateException("Not building!");
        return this;
    }

    @Override
    public class_4588 method_22912(float x, float y, float z) {
        element();
        vertices++;
        return this;
    }

    @Override
    public class_4588 method_1336(int red, int green, int blue, int alpha) { return element(); }

    @Override
    public class_4588 method_22913(float u, float v) { return element(); }

    @Override
    public class_4588 method_60796(int u, int v) { return element(); }

    @Override
    public class_4588 method_22921(int u, int v) { return element(); }

    @Override
    public class_4588 method_22914(float x, float y, float z) { return element(); }

    /** endNullable: ends building; null when no vertex was written. */
    @Nullable
    public class_9801 method_60794() {
        element();
        field_1556 = false;
        return vertices == 0 ? null : new class_9801(vertices);
    }
}
