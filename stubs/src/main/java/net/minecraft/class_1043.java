package net.minecraft;

/** Stand-in for Minecraft's NativeImageBackedTexture (intermediary class_1043): a texture holding its own image. */
public class class_1043 extends class_1044 {
    private final class_1011 image;

    /**
     * This stub allocates no GPU texture here, unlike Minecraft.
     */
    public class_1043(int width, int height, boolean useStb) {
        this.image = new class_1011(width, height, useStb);
    }

    /** Takes the image and uploads it. */
    public class_1043(class_1011 image) {
        this.image = image;
        method_4524();
    }

    /** getImage */
    public class_1011 method_4525() {
        return image;
    }

    /** upload: the whole image. */
    public void method_4524() {
        method_23207();
        image.method_22619(0, 0, 0, 0, 0, image.getWidth(), image.getHeight(), false, false, false, false);
    }
}
