package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** Stand-in for Minecraft's NativeImage (intermediary class_1011): pixels in memory, ABGR. */
public class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * useStb is ignored and the pixels live in a Java int array in this stub, unlike Minecraft,
     * which allocates native memory for them.
     */
    public class_1011(int width, int height, boolean useStb) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** Reads a PNG image. */
    public static class_1011 read(InputStream in) throws IOException {
        BufferedImage png = ImageIO.read(in);
        if (png == null) throw new IOException("Not an image");
        class_1011 image = new class_1011(png.getWidth(), png.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                int argb = png.getRGB(x, y);
                image.method_4305(x, y, argb & 0xFF00FF00 | (argb & 0xFF) << 16 | argb >> 16 & 0xFF);
            }
        }
        return image;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    private int index(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
        return y * width + x;
    }

    /** getColor */
    public int method_4315(int x, int y) {
        return pixels[index(x, y)];
    }

    /** setColor */
    public void method_4305(int x, int y, int color) {
        pixels[index(x, y)] = color;
    }

    /** fillRect */
    public void method_4326(int x, int y, int width, int height, int color) {
        for (int row = y; row < y + height; row++) {
            for (int column = x; column < x + width; column++) method_4305(column, row, color);
        }
    }

    /** upload: a region into the bound texture; the last flag closes the image after. */
    public void method_22619(int level, int offsetX, int offsetY, int unpackSkipPixels, int unpackSkipRows,
                             int width, int height, boolean blur, boolean clamp, boolean mipmap, boolean close) {
        // This stub only bounds-checks the source region and counts an upload on the bound
        // texture; no pixels reach the GPU, and level, offsets, blur, clamp and mipmap are
        // ignored, unlike Minecraft.
        index(unpackSkipPixels, unpackSkipRows);
        index(unpackSkipPixels + width - 1, unpackSkipRows + height - 1);
        class_1044.uploaded();
        if (close) close();
    }

    @Override
    public void close() {
        pixels = null;
    }
}
