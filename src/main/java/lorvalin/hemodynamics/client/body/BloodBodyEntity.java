package lorvalin.hemodynamics.client.body;

import lorvalin.hemodynamics.blood.BloodBodyCoatSnapshot;
import lorvalin.hemodynamics.blood.BloodBodyStainSnapshot;
import lorvalin.hemodynamics.blood.BloodType;
import lorvalin.hemodynamics.client.blood.BloodColors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2350;
import net.minecraft.class_3532;

import org.joml.Vector3f;

/**
 * Client mirror of one entity's blood: its stains and coats, the model they were painted onto, and
 * the timestamps drying and washing are measured from.
 */
final class BloodBodyEntity {
    /**
     * Insertion order is kept because updateColors folds stains into an order-dependent signature.
     */
    Map<Integer, Spot> stains = new LinkedHashMap<>();

    /**
     * Coats covering the whole body.
     */
    List<BloodBodyCoatSnapshot> coats = List.of();
    long coatsReceived;
    /**
     * Signature of the held coats, see {@link #signature}.
     */
    String coatSignature = "";
    Map<String, BloodBodyCoatPainter.Painted> painted;
    Map<String, Float> lifts = new HashMap<>();

    /**
     * The model this entity was painted onto.
     */
    Object model;

    boolean child;
    BloodBodySkin skin;
    List<BloodRestCuboid> rest = List.of();
    Map<String, BloodRestCuboid> restByKey = Map.of();
    /**
     * Per cuboid key, the keys of other cuboids with the same box and matrix.
     */
    Map<String, List<String>> shells = Map.of();
    private float topY;
    /**
     * Starts with a range of 1 against topY 0, so washRank can normalise before the first
     * indexRest.
     */
    private float bottomY = 1;
    boolean skinStale = true;
    long retrySkinAt;
    long nextBake;
    boolean repaint;
    /**
     * The quantised dryness the colours are built for, {@code -1} before the first build.
     */
    int dryStep = -1;

    /**
     * Digest over each coat's and stain's quantised dryness as last seen by {@link #updateColors}.
     */
    private int drySignature = Integer.MIN_VALUE;
    /**
     * Tint colour for {@code dryStep}, as red, green, blue and alpha bytes.
     */
    private final int[] tintColors = new int[4];
    /**
     * Gloss colour for {@code dryStep}, premultiplied by its alpha, and the alpha itself.
     */
    private final int[] glossColors = new int[4];
    BloodType type = BloodType.RED;
    /**
     * Whether every coat and stain glows at its current dryness.
     */
    boolean glows;

    /**
     * Full brightness while the blood glows, otherwise {@code light}.
     */
    int glossLight(int light) {
        // Packed light with both block and sky at maximum.
        return glows ? 0xF000F0 : light;
    }

    /**
     * Rebuilds the rest-pose indexes after {@link #rest} changes: cuboids by key, the vertical
     * extent and the shells.
     */
    void indexRest() {
        restByKey = new HashMap<>();
        // Afterwards topY holds the smallest transformed y and bottomY the largest.
        topY = Float.MAX_VALUE;
        bottomY = -Float.MAX_VALUE;
        Vector3f point = new Vector3f();
        for (BloodRestCuboid cuboid : rest) {
            restByKey.put(cuboid.key(), cuboid);
            BloodBox box = cuboid.box();
            // Bits 0, 1 and 2 of i pick the max side for x, y and z, giving all 8 corners. Scaling
            // by 1/16 puts them into the matrix's units.
            for (int i = 0; i < 8; i++) {
                point.set((i & 1) == 0 ? box.minX() : box.maxX(),
                        (i & 2) == 0 ? box.minY() : box.maxY(),
                        (i & 4) == 0 ? box.minZ() : box.maxZ()).div(16);
                cuboid.matrix().transformPosition(point);
                topY = Math.min(topY, point.y);
                bottomY = Math.max(bottomY, point.y);
            }
        }

        // Flat meshes still need a non-zero range to normalise against.
        if (bottomY - topY < 0.001F) {
            // A single flat box spanning y 0.5 to 0.5 gets bottomY 1.5.
            bottomY = topY + 1;
        }
        shells = new HashMap<>();
        for (BloodRestCuboid cuboid : rest) {
            for (BloodRestCuboid twin : rest) {
                // Every pair is checked both ways, so each twin is listed under the other.
                // Matrices match within 0.0001.
                if (twin != cuboid && twin.box().equals(cuboid.box())
                        && twin.matrix().equals(cuboid.matrix(), 0.0001F)) {
                    shells.computeIfAbsent(cuboid.key(), ignored -> new ArrayList<>()).add(twin.key());
                }
            }
        }
    }

    /**
     * Wash rank at one point of a cuboid face: mostly its height within the body, mixed with value
     * noise.
     */
    float washRank(BloodRestCuboid rest, class_2350 face, float u, float v, int key) {
        class_2350.class_2351[] axes = BloodBox.inFaceAxes(face.method_10166());
        Vector3f local = new Vector3f();
        BloodBox box = rest.box();
        // Fixes the face's own axis at the box's max for positive-facing faces, otherwise at its
        // min. u and v fill the two in-face axes.
        BloodBox.set(local, face.method_10166(), face.method_10171() == class_2350.class_2352.field_11056
                ? box.max(face.method_10166()) : box.min(face.method_10166()));
        BloodBox.set(local, axes[0], u);
        BloodBox.set(local, axes[1], v);
        rest.matrix().transformPosition(local.div(16));
        // Height within the body as 0 at topY to 1 at bottomY. A point halfway gives 0.5.
        float vertical = class_3532.method_15363((local.y - topY) / (bottomY - topY), 0, 1);
        // Noise is sampled on a half-pixel grid. Multiplying the face ordinal by 7 keeps faces on
        // separate noise.
        float noise = (float) BloodColors.valueNoise(Math.round(u * 2), Math.round(v * 2),
                face.ordinal() * 7, key);
        // A point at bottomY with noise 0 ranks 0.55. With noise 1 it ranks 1.0.
        return vertical * 0.55F + noise * 0.45F;
    }

    /**
     * The lowest wash across all coats, or {@code 0} without coats.
     */
    float coatWash() {
        // All coats are timed from the one coatsReceived tick.
        float tick = BloodBodyStainClient.ticks() - coatsReceived;
        float survival = 1;
        for (BloodBodyCoatSnapshot coat : coats) {
            survival = Math.min(survival, coat.washAt(tick));
        }
        // No coats gives 0, not the starting survival of 1.
        return coats.isEmpty() ? 0 : survival;
    }

    /**
     * Whether any coat or stain is being washed.
     */
    boolean washing() {
        for (BloodBodyCoatSnapshot coat : coats) {
            if (coat.washRate() > 0) {
                return true;
            }
        }
        for (Spot stain : stains.values()) {
            if (stain.snapshot.washRate() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Updates glowing and the dryness digest, marking the skin stale when the digest changes, and
     * rebuilds the colours when the overall dryness step moves.
     */
    void updateColors() {
        float dry = 1;
        float tick = BloodBodyStainClient.ticks() - coatsReceived;
        for (BloodBodyCoatSnapshot coat : coats) {
            dry = Math.min(dry, coat.dryness(tick));
        }
        for (Spot stain : stains.values()) {
            dry = Math.min(dry, stain.snapshot.dryness(BloodBodyStainClient.ticks() - stain.received));
        }
        // The step runs 0 to 12: fully dry (1.0) gives 12, and 0.5 gives 6.
        int step = (int) (dry * BloodSkinBaker.DRY_STEPS);

        // The digest depends on the order of coats and stains. Integer overflow simply wraps.
        int signature = 1;
        // With neither coats nor stains nothing glows. Otherwise every entry must glow.
        boolean glowing = !coats.isEmpty() || !stains.isEmpty();
        for (BloodBodyCoatSnapshot coat : coats) {
            int coatStep = (int) (coat.dryness(tick) * BloodSkinBaker.DRY_STEPS);
            signature = signature * 31 + coatStep;
            glowing &= BloodColors.glows(coat.type(), coatStep / (float) BloodSkinBaker.DRY_STEPS);
        }
        for (Spot stain : stains.values()) {
            int stainStep = (int) (stain.snapshot.dryness(BloodBodyStainClient.ticks() - stain.received)
                    * BloodSkinBaker.DRY_STEPS);
            signature = signature * 31 + stainStep;
            glowing &= BloodColors.glows(stain.snapshot.type(), stainStep / (float) BloodSkinBaker.DRY_STEPS);
        }
        glows = glowing;
        // Any per-entry step change stales the skin. Colours are rebuilt only when the lowest step
        // moves.
        if (signature != drySignature) {
            drySignature = signature;
            skinStale = true;
        }
        if (step == dryStep) {
            return;
        }
        dryStep = step;

        // Entries 0 to 2 are the tint, 3 to 5 the gloss, and 6 the gloss alpha.
        float[] rgba = BloodColors.surface(step / (float) BloodSkinBaker.DRY_STEPS, type);
        tintColors[0] = Math.round(rgba[0] * 255);
        tintColors[1] = Math.round(rgba[1] * 255);
        tintColors[2] = Math.round(rgba[2] * 255);
        tintColors[3] = 255;
        // Gloss red 1.0 at alpha 0.5 gives round(127.5), which is 128.
        glossColors[0] = Math.round(rgba[3] * rgba[6] * 255);
        glossColors[1] = Math.round(rgba[4] * rgba[6] * 255);
        glossColors[2] = Math.round(rgba[5] * rgba[6] * 255);
        glossColors[3] = Math.round(rgba[6] * 255);
    }

    void discardSkin() {
        if (skin != null) {
            skin.close();
            skin = null;
        }
        // Stale even without a skin, so the next bake builds one.
        skinStale = true;
    }

    /**
     * Equality signature over the coats' id, seed, intensity, direction and armor values.
     */
    static String signature(List<BloodBodyCoatSnapshot> coats) {
        // Each coat adds "id:seed:intensity:x,y,z" followed by ",b" per armour bound and a closing
        // ";".
        StringBuilder out = new StringBuilder();
        for (BloodBodyCoatSnapshot coat : coats) {
            out.append(coat.id()).append(':').append(coat.seed()).append(':').append(coat.intensity())
                    .append(':').append(coat.directionX()).append(',').append(coat.directionY()).append(',')
                    .append(coat.directionZ());
            for (int armorBounds : coat.armor()) {
                out.append(',').append(armorBounds);
            }
            out.append(';');
        }
        return out.toString();
    }

    /**
     * One synced stain on an entity: the payload, when it arrived, and its binding to the skin once
     * it has one.
     */
    static final class Spot {
        BloodBodyStainSnapshot snapshot;
        long received;
        BloodSkinBaker.Binding binding;
        boolean unbindable;

        /**
         * Stain survival remaining.
         */
        float wash() {
            return snapshot.washAt(BloodBodyStainClient.ticks() - received);
        }
    }
}
