/*
 * Paints once, on first layer request, a 64 by 64 grayscale stain atlas with one row per size tier
 * 1 to 8 and one column per variant. Each cell holds a seeded, wobbly blob of that tier's size in
 * its top-left corner, and the bottom-right texel is a solid texel for untextured fills. The image
 * is registered with the texture manager under ID, which the normal and gloss stain layers both
 * use. layers() returns both layers without painting the atlas.
 */
package lorvalin.hemodynamics.client.body;

import lorvalin.hemodynamics.Hemodynamics;
import lorvalin.hemodynamics.client.blood.BloodColors;
import lorvalin.hemodynamics.client.render.BloodRenderLayers;

import java.util.Random;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/** Shared grayscale stain atlas for body blood, by size tier and variant. */
public final class BloodBodyAtlas {

    /** Texels per variant. */
    static final int CELL = 8;
    /** Variants per size tier. */
    static final int VARIANTS = 8;
    /** Square texture edge: size-tier rows by variant columns. */
    static final int SIZE = CELL * VARIANTS;
    /** Center of the solid texel in the atlas corner. */
    static final float SOLID_U = (SIZE - 0.5F) / SIZE;
    static final float SOLID_V = (SIZE - 0.5F) / SIZE;
    private static final float SOLID_ALPHA = 0.92F;

    private static final class_2960 ID = Hemodynamics.id("dynamic/blood_body_stains");
    private static final class_1921 LAYER = BloodRenderLayers.bodyStains(ID);
    private static final class_1921 GLOSS_LAYER = BloodRenderLayers.bodyGloss(ID);
    /**
     * Set before painting, so a failure partway through is not retried.
     */
    private static boolean prepared;

    private BloodBodyAtlas() {}

    static class_1921 layer() {
        prepare();
        return LAYER;
    }

    static class_1921 glossLayer() {
        prepare();
        return GLOSS_LAYER;
    }

    /** Both stain render layers. */
    public static class_1921[] layers() {
        // Does not call prepare, so the atlas may still be unregistered when these are returned.
        return new class_1921[] {LAYER, GLOSS_LAYER};
    }

    private static void prepare() {
        if (prepared) return;
        prepared = true;
        class_1011 image = new class_1011(SIZE, SIZE, true);
        // Tier size occupies row size - 1, and its blob covers only size by size texels of the 8
        // by 8 cell.
        for (int size = 1; size <= CELL; size++)
            for (int variant = 0; variant < VARIANTS; variant++)
                paint(image, size, variant);
        int solid = Math.round(255.0F * SOLID_ALPHA);
        // 0.92 times 255 rounds to 235 for alpha and all three color channels; this texel is
        // written last, over the top-tier, last-variant cell's corner.
        image.method_4305(SIZE - 1, SIZE - 1, (solid << 24) | (solid << 16) | (solid << 8) | solid);
        class_310.method_1551().method_1531().method_4616(ID, new class_1043(image));
    }

    private static void paint(class_1011 image, int size, int variant) {
        // The color layer supplies hue; this white grayscale stain carries coverage/detail.
        Random random = new Random(size * 977L + variant * 131L);
        int originX = variant * CELL, originY = (size - 1) * CELL;
        double center = size / 2.0;
        double[] phases = {random.nextDouble() * 6.3, random.nextDouble() * 6.3};
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) {
            double dx = x + 0.5 - center, dy = y + 0.5 - center;
            double angle = Math.atan2(dy, dx);
            // Three- and five-lobe sine ripples shape the edge around 0.92 of the half size.
            double radius = center * (0.92 + 0.22 * Math.sin(3.0 * angle + phases[0])
                    + 0.12 * Math.sin(5.0 * angle + phases[1]));
            // Tiers 1 and 2 are filled completely; larger tiers keep a minimum radius of 0.75.
            boolean covered = size <= 2 || Math.sqrt(dx * dx + dy * dy) <= Math.max(0.75, radius);
            if (!covered) continue;
            double depth = 1.0 - Math.sqrt(dx * dx + dy * dy) / Math.max(0.5, center);
            // The core is darker (0.75) than the rim (0.9), and a positional hash then shifts the
            // tone by up to 0.05 either way.
            float tone = depth > 0.45 ? 0.75F : 0.9F;
            tone += (BloodColors.hash(x * 31 + y * 17 + variant * 7 + size) & 255) / 255.0F
                    * 0.1F - 0.05F;
            float alpha = SOLID_ALPHA;
            // Grey is premultiplied by alpha, so tone 0.75 gives 176 against alpha 235.
            int grey = Math.round(Math.max(0.0F, Math.min(1.0F, tone)) * alpha * 255.0F);
            image.method_4305(originX + x, originY + y,
                    (Math.round(alpha * 255.0F) << 24) | (grey << 16) | (grey << 8) | grey);
        }
    }
}
