/*
 * Keeps one shared 2048×2048 dynamic texture, registered under a single id and divided into a
 * 16×16 grid of 128×64 cells. allocate gives out runs of free cells stacked in one column, release
 * frees them and upload pushes only one region's pixels. The occupancy table and texture are
 * static and shared by every skin. prepare creates and registers the texture lazily; image, layer
 * and allocate call it first.
 */
package lorvalin.hemodynamics.client.body;

import lorvalin.hemodynamics.Hemodynamics;
import lorvalin.hemodynamics.client.render.BloodRenderLayers;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;

public final class BloodBodySkinAtlas {
    static final int WIDTH = 2048;
    static final int HEIGHT = 2048;
    static final int CELL_WIDTH = 128;
    static final int CELL_HEIGHT = 64;
    private static final int COLUMNS = WIDTH / CELL_WIDTH;
    private static final int ROWS = HEIGHT / CELL_HEIGHT;
    private static final class_2960 ID = Hemodynamics.id("dynamic/body_blood");
    /**
     * Indexed by column, then row; true marks a cell owned by some region.
     */
    private static final boolean[][] USED = new boolean[COLUMNS][ROWS];
    private static final class_1921 MULTIPLY = BloodRenderLayers.exactStains(ID);
    private static final class_1921 GLOSS = BloodRenderLayers.exactGloss(ID);
    private static final class_1921 ARMOR_MULTIPLY = BloodRenderLayers.armorStains(ID);
    private static final class_1921 ARMOR_GLOSS = BloodRenderLayers.armorGloss(ID);
    /**
     * Stays null until prepare runs for the first time.
     */
    private static class_1043 texture;

    record Region(int column, int row, int cells) {
        int x() { return column * CELL_WIDTH; }
        int y() { return row * CELL_HEIGHT; }
    }

    private BloodBodySkinAtlas() {
    }

    public static void prepare() {
        if (texture != null) return;
        texture = new class_1043(WIDTH, HEIGHT, true);
        class_310.method_1551().method_1531().method_4616(ID, texture);
    }

    static class_1921 layer(boolean glossy) {
        prepare();
        return glossy ? GLOSS : MULTIPLY;
    }

    static class_1921 armorLayer(boolean glossy) {
        return glossy ? ARMOR_GLOSS : ARMOR_MULTIPLY;
    }

    public static class_1921[] layers() {
        return new class_1921[]{MULTIPLY, GLOSS, ARMOR_MULTIPLY, ARMOR_GLOSS};
    }

    static class_1011 image() {
        prepare();
        return texture.method_4525();
    }

    /**
     * Rounds height up to whole cells, so 200 texels needs 4, then takes the first run of free
     * cells found scanning each column from the top. A region never spans columns, so a request
     * over 32 cells or a fragmented grid returns null.
     */
    static Region allocate(int height) {
        prepare();
        int cells = Math.max(1, (height + CELL_HEIGHT - 1) / CELL_HEIGHT);
        for (int column = 0; column < COLUMNS; column++) {
            int run = 0;
            for (int row = 0; row < ROWS; row++) {
                run = USED[column][row] ? 0 : run + 1;
                if (run == cells) {
                    int first = row - cells + 1;
                    for (int cell = first; cell <= row; cell++) USED[column][cell] = true;
                    return new Region(column, first, cells);
                }
            }
        }
        return null;
    }

    static void release(Region region) {
        for (int cell = region.row(); cell < region.row() + region.cells(); cell++) {
            USED[region.column()][cell] = false;
        }
    }

    /**
     * Only the region's rectangle is pushed: the source and target offsets are both the region
     * origin, the width is one cell and the height covers all its cells.
     */
    static void upload(Region region) {
        var image = texture.method_4525();
        if (image == null) return;
        texture.method_23207();
        image.method_22619(0, region.x(), region.y(), region.x(), region.y(), CELL_WIDTH,
                region.cells() * CELL_HEIGHT, false, false, false, false);
    }
}
