package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Minecraft's Sprite (intermediary class_1058): a region of a texture atlas. Atlases
 * here place each sprite in its own 64-pixel cell of a 1024-pixel square, in the order asked for.
 */
public class class_1058 {
    private static final int ATLAS_SIZE = 1024;
    private static final int CELL = 64;
    private static final Map<class_2960, Map<class_2960, class_1058>> ATLASES = new HashMap<>();

    private final class_7764 contents;
    private final float minU, maxU, minV, maxV;

    public class_1058(class_7764 contents, int atlasWidth, int atlasHeight, int x, int y) {
        this.contents = contents;
        this.minU = (float) x / atlasWidth;
        this.maxU = (float) (x + contents.method_45807()) / atlasWidth;
        this.minV = (float) y / atlasHeight;
        this.maxV = (float) (y + contents.method_45815()) / atlasHeight;
    }

    /**
     * The atlas's sprite for the texture id, stitched on first use from
     * {@code assets/<namespace>/textures/<path>.png} on the class path, or a blank opaque 16x16 image.
     */
    public static synchronized class_1058 of(class_2960 atlas, class_2960 id) {
        Map<class_2960, class_1058> sprites = ATLASES.computeIfAbsent(atlas, ignored -> new HashMap<>());
        class_1058 sprite = sprites.get(id);
        if (sprite == null) {
            int cell = sprites.size();
            // Cell n sits at column n % 16 and row n / 16, so the 17th sprite lands at (0, 64);
            // Minecraft packs sprites by their sizes instead.
            sprite = new class_1058(new class_7764(id, image(id)), ATLAS_SIZE, ATLAS_SIZE,
                    cell % (ATLAS_SIZE / CELL) * CELL, cell / (ATLAS_SIZE / CELL) * CELL);
            sprites.put(id, sprite);
        }
        return sprite;
    }

    private static class_1011 image(class_2960 id) {
        String path = "assets/" + id.getNamespace() + "/textures/" + id.getPath() + ".png";
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
            if (in != null) {
                class_1011 image = class_1011.read(in);
                if (image.getWidth() <= CELL && image.getHeight() <= CELL) return image;
            }
        } catch (IOException ignored) {
            // An unreadable file counts as missing.
        }
        // A missing, unreadable or larger-than-64 image becomes plain white in this stub, unlike
        // Minecraft, whose missing sprite is a magenta and black checkerboard.
        class_1011 blank = new class_1011(16, 16, false);
        blank.method_4326(0, 0, 16, 16, 0xFFFFFFFF);
        return blank;
    }

    /** getContents */
    public class_7764 method_45851() { return contents; }

    /** getMinU */
    public float method_4594() { return minU; }

    /** getMaxU */
    public float method_4577() { return maxU; }

    /** getMinV */
    public float method_4593() { return minV; }

    /** getMaxV */
    public float method_4575() { return maxV; }
}
