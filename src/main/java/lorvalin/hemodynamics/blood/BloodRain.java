package lorvalin.hemodynamics.blood;

import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2902;
import net.minecraft.class_3218;

// How much rain reaches a block: all of it under open sky, a share through leaves, none under
// solid cover or where the biome does not rain.
final class BloodRain {
    private static final float UNDER_LEAVES = 0.6f;

    private BloodRain() {
    }

    static float share(class_3218 level, class_2338 pos) {
        // Weather that is not raining yields 0 whatever the cover.
        if (!level.method_8419()) {
            return 0.0f;
        }

        // Full rain when the block is at or above the first heightmap's top, 0.6 when it is at or
        // above only the second's, and none otherwise.
        float share = level.method_8624(class_2902.class_2903.field_13197, pos.method_10263(), pos.method_10260())
                <= pos.method_10264()
                ? 1.0f
                : level.method_8624(class_2902.class_2903.field_13203, pos.method_10263(), pos.method_10260())
                <= pos.method_10264()
                ? UNDER_LEAVES
                : 0.0f;

        // Raining weather also covers biomes that snow; only rain at this spot counts.
        if (share <= 0.0f || level.method_23753(pos).comp_349().method_48162(pos) != class_1959.class_1963.field_9382) {
            return 0.0f;
        }

        return share;
    }
}
