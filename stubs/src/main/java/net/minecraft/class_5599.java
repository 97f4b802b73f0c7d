package net.minecraft;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/** Stand-in for Minecraft's EntityModelLoader (intermediary class_5599): builds model parts by layer. */
public class class_5599 {
    private final Map<class_5601, Supplier<class_630>> models = new HashMap<>();

    /** Knows the player's armour layers: bipeds grown by 0.5 (leggings) and 1 pixel (the rest). */
    public class_5599() {
        // Only these two layers exist here; Minecraft's loader has the model of every vanilla
        // layer once resources load.
        register(class_5602.field_27579, () -> biped(0.5F, 32, false));
        register(class_5602.field_27580, () -> biped(1.0F, 32, false));
    }

    public void register(class_5601 layer, Supplier<class_630> model) {
        models.put(layer, model);
    }

    /** getModelPart: a new part tree each call. */
    public class_630 method_32072(class_5601 layer) {
        Supplier<class_630> model = models.get(layer);
        if (model == null) throw new IllegalArgumentException("No model for layer " + layer);
        return model.get();
    }

    /**
     * A biped's part tree on a 64-wide texture, every box grown by dilation pixels (the hat half a
     * pixel more); with sleeves, a player's sleeves a quarter pixel more.
     */
    public static class_630 biped(float dilation, int textureHeight, boolean sleeves) {
        Map<String, class_630> parts = new LinkedHashMap<>();
        parts.put("head", part(0, 0, -4, -8, -4, 8, 8, 8, dilation, false, 0, 0, textureHeight));
        parts.put("hat", part(32, 0, -4, -8, -4, 8, 8, 8, dilation + 0.5F, false, 0, 0, textureHeight));
        parts.put("body", part(16, 16, -4, 0, -2, 8, 12, 4, dilation, false, 0, 0, textureHeight));
        parts.put("right_arm", part(40, 16, -3, -2, -2, 4, 12, 4, dilation, false, -5, 2, textureHeight));
        parts.put("left_arm", part(40, 16, -1, -2, -2, 4, 12, 4, dilation, true, 5, 2, textureHeight));
        parts.put("right_leg", part(0, 16, -2, 0, -2, 4, 12, 4, dilation, false, -1.9F, 12, textureHeight));
        parts.put("left_leg", part(0, 16, -2, 0, -2, 4, 12, 4, dilation, true, 1.9F, 12, textureHeight));
        if (sleeves) {
            // Minecraft's player model also has jacket, pants, ears and cloak, and gives the left
            // arm and leg their own unmirrored texture at (32, 48) and (16, 48); here they stay
            // mirrored copies of the right.
            parts.put("left_sleeve", part(48, 48, -1, -2, -2, 4, 12, 4, dilation + 0.25F, false, 5, 2, textureHeight));
            parts.put("right_sleeve", part(40, 32, -3, -2, -2, 4, 12, 4, dilation + 0.25F, false, -5, 2, textureHeight));
        }
        return new class_630(List.of(), parts);
    }

    /**
     * A four-legged animal's part tree on a 64x64 texture: legs of the given height under a body of
     * the given size (in pixels), the head at the body's front.
     */
    public static class_630 quadruped(float legHeight, float width, float height, float length) {
        Map<String, class_630> parts = new LinkedHashMap<>();
        float top = 24 - legHeight - height, legX = width / 2 - 2, legZ = length / 2 - 2;
        parts.put("head", part(0, 0, -4, -4, -8, 8, 8, 8, 0, false, 0, top + 2, 64));
        parts.get("head").setDefaultTransform(new class_5603(0, top + 2, -length / 2, 0, 0, 0));
        parts.put("body", part(0, 16, -width / 2, 0, -length / 2, width, height, length, 0, false, 0, top, 64));
        String[] legs = {"right_hind_leg", "left_hind_leg", "right_front_leg", "left_front_leg"};
        for (int i = 0; i < 4; i++) {
            class_630 leg = part(32, 0, -2, 0, -2, 4, legHeight, 4, 0, i % 2 == 1, 0, 0, 64);
            leg.setDefaultTransform(new class_5603(i % 2 == 0 ? -legX : legX, 24 - legHeight, i < 2 ? legZ : -legZ, 0, 0, 0));
            parts.put(legs[i], leg);
        }
        return new class_630(List.of(), parts);
    }

    private static class_630 part(int u, int v, float x, float y, float z, float sizeX, float sizeY, float sizeZ,
                                  float dilation, boolean mirror, float pivotX, float pivotY, int textureHeight) {
        class_630 part = new class_630(List.of(new class_630.class_628(u, v, x, y, z, sizeX, sizeY, sizeZ,
                dilation, dilation, dilation, mirror, 64, textureHeight)), Map.of());
        part.setDefaultTransform(new class_5603(pivotX, pivotY, 0, 0, 0, 0));
        return part;
    }
}
