package net.minecraft;

/** Stand-in for Minecraft's AbstractTexture (intermediary class_1044): a texture that counts its uploads. */
public abstract class class_1044 {
    /** The texture uploads go to. */
    private static class_1044 bound;
    private int uploads;

    /** bindTexture */
    public void method_23207() {
        // This stub only records the texture; Minecraft binds its OpenGL texture.
        bound = this;
    }

    /** Counts an upload into the bound texture. */
    static void uploaded() {
        if (bound == null) throw new IllegalStateException("No texture bound");
        bound.uploads++;
    }

    /** How many uploads reached this texture. */
    public int uploads() { return uploads; }
}
