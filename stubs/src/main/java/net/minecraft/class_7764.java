package net.minecraft;

/** Stand-in for Minecraft's SpriteContents (intermediary class_7764): a sprite's id and image. */
public class class_7764 {
    private final class_2960 id;
    private final class_1011 image;

    public class_7764(class_2960 id, class_1011 image) {
        this.id = id;
        this.image = image;
    }

    /** getWidth */
    public int method_45807() { return image.getWidth(); }

    /** getHeight */
    public int method_45815() { return image.getHeight(); }

    /** isPixelTransparent: whether the pixel's alpha is zero; sprites here have one frame. */
    public boolean method_45810(int frame, int x, int y) {
        // The frame is ignored, unlike Minecraft, which reads the pixel from that frame's area of
        // the image.
        return (image.method_4315(x, y) >>> 24) == 0;
    }
}
