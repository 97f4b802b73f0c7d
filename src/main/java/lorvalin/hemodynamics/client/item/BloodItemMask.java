package lorvalin.hemodynamics.client.item;

import lorvalin.hemodynamics.client.blood.BloodColors;

import net.minecraft.class_3532;

/**
 * The greyscale mask of blood on a held item.
 */
final class BloodItemMask {
    private BloodItemMask() {
    }

    /**
     * A <code>width</code>x<code>height</code> mask in ARGB, premultiplied grey. Noise
     * below <code>density*0.95-0.08</code> is filled; elsewhere only scattered specks
     * are, more of them the higher the density.
     */
    static int[] pixels(float density, int seed, int width, int height) {
        final int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final double noise = 0.6 * BloodColors.valueNoise(x * 2, y * 2, 0, seed)
                        + 0.4 * BloodColors.valueNoise(x * 4, y * 4, 7, seed ^ 0x2b);
                // Stretches the noise by 2.2 about 0.5 and keeps it within 0 to 1, which sharpens
                // the edges of the blobs.
                final double blob = class_3532.method_15350((noise - 0.5) * 2.2 + 0.5, 0.0, 1.0);

                final float alpha;
                // At density 0 the bound is -0.08 and no speck passes, so the mask is empty. At
                // density 1, noise below 0.87 is filled and about 160 in 1024 of the other pixels
                // get a speck.
                if (blob < density * 0.95 - 0.08) {
                    // Solid area, shaded by the noise.
                    alpha = (float) (0.5 + 0.45 * blob);
                } else if ((BloodColors.hash(x * 31 + y * 977 ^ seed) & 0x3ff) < density * 160.0f) {
                    // Scattered speck.
                    alpha = 0.84f;
                } else {
                    continue;
                }

                // The alpha channel is always round(0.92*255) = 235, and grey is scaled to match.
                // Noise 0 gives grey 117 and a speck gives 197. Skipped pixels stay 0, fully
                // transparent.
                final int grey = Math.round(alpha * 0.92f * 255.0f);
                pixels[y * width + x] = Math.round(0.92f * 255.0f) << 24 | grey << 16 | grey << 8 | grey;
            }
        }
        return pixels;
    }
}
