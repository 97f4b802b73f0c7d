package net.minecraft;

/** Stand-in for Minecraft's Window (intermediary class_1041): only its size; nothing is shown. */
public class class_1041 {
    private final int width;
    private final int height;

    public class_1041(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int method_4489() { return width; }

    public int method_4506() { return height; }

    /** The size GUI screens are laid out in (GUI scale 2). */
    public int getScaledWidth() { return width / 2; }

    public int getScaledHeight() { return height / 2; }
}
