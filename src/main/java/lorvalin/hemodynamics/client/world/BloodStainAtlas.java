/*
 * Hands out 16×16 tiles of one 2048×2048 client texture for stain pixels, and builds the two
 * render layers that sample it. prepare creates the texture lazily, and every accessor except
 * hasFree and release calls prepare first. Slots come from a stack of free tile indices. reset
 * refills that stack without recreating the texture.
 */
package lorvalin.hemodynamics.client.world;

import lorvalin.hemodynamics.Hemodynamics;
import lorvalin.hemodynamics.client.render.BloodRenderLayers;

import java.util.ArrayDeque;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/** Client-owned dynamic atlas for blood stain pixels. */
final class BloodStainAtlas {
    static final int SIZE = 2048;
    static final int TILE = 16;
    /**
     * There are 128 columns, so 128 × 128 = 16384 tiles in total.
     */
    private static final int COLUMNS = SIZE / TILE;
    private static final class_2960 ID = Hemodynamics.id("dynamic/blood_stains");
    private static final ArrayDeque<Integer> FREE = new ArrayDeque<>();
    private static class_1043 texture;
    private static class_1921 multiplyLayer;
    private static class_1921 glossLayer;

    private BloodStainAtlas() {
    }

    static class_1921 multiplyLayer() {
        prepare();
        return multiplyLayer;
    }

    static class_1921 glossLayer() {
        prepare();
        return glossLayer;
    }

    /**
     * Returns null when every tile is in use. Index 130 maps to x = 130 % 128 × 16 = 32 and y =
     * 130 / 128 × 16 = 16.
     */
    static Slot allocate() {
        prepare();
        if (FREE.isEmpty()) return null;
        int index = FREE.pop();
        return new Slot(index, index % COLUMNS * TILE, index / COLUMNS * TILE);
    }

    static boolean hasFree() {
        return !FREE.isEmpty();
    }

    static void release(Slot slot) {
        // A release before the texture exists is ignored, so no index enters the stack ahead of
        // resetFreeList.
        if (slot != null && texture != null) FREE.push(slot.index());
    }

    /**
     * pixels is read row by row and needs at least TILE × TILE (256) entries. The CPU image is
     * written first, then only the slot's TILE × TILE region is pushed to the texture at the
     * slot's offset.
     */
    static void upload(Slot slot, int[] pixels) {
        prepare();
        class_1011 image = texture.method_4525();
        if (image == null) return;
        for (int y = 0; y < TILE; y++) {
            for (int x = 0; x < TILE; x++) {
                image.method_4305(slot.x() + x, slot.y() + y, pixels[y * TILE + x]);
            }
        }
        texture.method_23207();
        image.method_22619(0, slot.x(), slot.y(), slot.x(), slot.y(), TILE, TILE, false, false, false, false);
    }

    static void reset() {
        if (texture == null) return;
        resetFreeList();
    }

    static void prepare() {
        if (texture != null) return;
        texture = new class_1043(SIZE, SIZE, true);
        class_310.method_1551().method_1531().method_4616(ID, texture);
        multiplyLayer = BloodRenderLayers.surfaceStains(ID);
        glossLayer = BloodRenderLayers.surfaceGloss(ID);
        resetFreeList();
    }

    private static void resetFreeList() {
        FREE.clear();
        // Pushing from the highest index down leaves index 0 on top, so tiles are handed out from
        // the top-left, row by row.
        for (int index = COLUMNS * COLUMNS - 1; index >= 0; index--) FREE.push(index);
    }

    record Slot(int index, int x, int y) {
    }
}
