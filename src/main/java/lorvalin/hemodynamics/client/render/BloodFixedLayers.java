package lorvalin.hemodynamics.client.render;

import lorvalin.hemodynamics.client.body.BloodBodyAtlas;
import lorvalin.hemodynamics.client.body.BloodBodySkinAtlas;
import lorvalin.hemodynamics.client.item.BloodItemBlood;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.class_1921;

/** Fixed blood render layers of the body, skin and item atlases. */
public final class BloodFixedLayers {
    private BloodFixedLayers() {
    }

    /** Returns every fixed layer: skin atlas, body atlas, then item blood. */
    public static List<class_1921> all() {
        // A new list is built on each call, so callers may modify it.
        List<class_1921> layers = new ArrayList<>();
        layers.addAll(Arrays.asList(BloodBodySkinAtlas.layers()));
        layers.addAll(Arrays.asList(BloodBodyAtlas.layers()));
        layers.addAll(Arrays.asList(BloodItemBlood.layers()));
        return layers;
    }
}
