package lorvalin.hemodynamics.client.world;

import lorvalin.hemodynamics.client.blood.BloodColors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.class_2350;
import net.minecraft.class_3532;

/**
 * A stain's flood pixels in column form: one array per field, sorted by appear tick,
 * the face stored as its id, {@code appear} saturated to a short, and tone, alpha and
 * a wash rank baked at construction, each scaled to a byte.
 */
final class BloodStainPixels {

    final int count;
    final int[] x;
    final int[] y;
    final int[] z;
    final byte[] face;
    final byte[] tone;
    final byte[] alpha;
    final short[] appear;
    final byte[] rank;

    /** Pixels captured and field-scaled; sorted oldest first. */
    BloodStainPixels(List<BloodSurfaceFlood.Pixel> pixels, int stainId) {
        var sorted = pixels.toArray(new BloodSurfaceFlood.Pixel[0]);
        // The sort is stable, so pixels with equal appear ticks keep their input order. Every
        // array below is indexed in this oldest-first order.
        Arrays.sort(sorted, (first, second) -> Integer.compare(first.appearTick(), second.appearTick()));
        this.count = sorted.length;
        this.x = new int[count];
        this.y = new int[count];
        this.z = new int[count];
        this.face = new byte[count];
        this.tone = new byte[count];
        this.alpha = new byte[count];
        this.appear = new short[count];
        this.rank = new byte[count];
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int i = 0; i < count; i++) {
            var pixel = sorted[i];
            this.x[i] = pixel.x();
            this.y[i] = pixel.y();
            this.z[i] = pixel.z();
            this.face[i] = (byte) pixel.face().method_10146();
            // Values above 127 wrap to negative bytes, so readers must mask with & 255. For
            // example, 0.6 gives 153, which is stored as -103.
            this.tone[i] = (byte) Math.round(class_3532.method_15363(pixel.tone(), 0.0F, 1.0F) * 255.0F);
            this.alpha[i] = (byte) Math.round(class_3532.method_15363(pixel.alpha(), 0.0F, 1.0F) * 255.0F);
            // Ticks past 32767 are all stored as 32767, so those pixels share one appear tick and
            // come back from toList capped.
            this.appear[i] = (short) Math.min(Short.MAX_VALUE, pixel.appearTick());
            minY = Math.min(minY, pixel.y());
            maxY = Math.max(maxY, pixel.y());
        }
        // This runs as a second pass because washRank needs minY and maxY over the whole stain,
        // and it reads the stored alpha and face bytes.
        for (int i = 0; i < count; i++) this.rank[i] = (byte) Math.round(washRank(i, minY, maxY, stainId) * 255.0F);
    }

    /**
     * Wash order in [0, 1]: value noise mixed with a per-pixel hash, lifted for opaque
     * pixels, and on wall faces weighted toward the lower rows of the stain.
     */
    private float washRank(int index, int minY, int maxY, int stainId) {
        double noise = BloodColors.valueNoise(x[index], y[index], z[index], stainId ^ 0x3c6e) * 0.8
            + ((BloodColors.hash(x[index] * 73 ^ y[index] * 9151 ^ z[index] * 4271 ^ stainId) & 255) / 255.0) * 0.2;
        // The test uses the stored alpha byte: 200 of 255 and above counts as opaque.
        double rim = (alpha[index] & 255) < 200 ? 0.0 : 1.0;
        boolean vertical = class_2350.method_10143(face[index]).method_10166() != class_2350.class_2351.field_11052;
        if (vertical) {
            // A single-row stain gets 0.5. Otherwise the top row gets 0 and the bottom row 1. For
            // example, minY 10, maxY 14 and y 11 give 3/4 = 0.75.
            double down = maxY == minY ? 0.5 : (maxY - y[index]) / (double) (maxY - minY);
            return (float) class_3532.method_15350(down * 0.5 + noise * 0.4 + rim * 0.1, 0.0, 1.0);
        }
        return (float) class_3532.method_15350(noise * 0.7 + rim * 0.3, 0.0, 1.0);
    }

    /** Rebuilds the pixel list; tone and alpha come back as exact byte steps. */
    List<BloodSurfaceFlood.Pixel> toList() {
        var list = new ArrayList<BloodSurfaceFlood.Pixel>(count);
        for (int i = 0; i < count; i++) {
            list.add(new BloodSurfaceFlood.Pixel(x[i], y[i], z[i], class_2350.method_10143(face[i]),
                (tone[i] & 255) / 255.0F, (alpha[i] & 255) / 255.0F, appear[i]));
        }
        return list;
    }
}
