package lorvalin.hemodynamics.client.body;

import lorvalin.hemodynamics.client.mixin.BloodCuboidAccessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1309;
import net.minecraft.class_2350;
import net.minecraft.class_4587;
import net.minecraft.class_572;
import net.minecraft.class_583;
import net.minecraft.class_591;
import net.minecraft.class_630;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * What a draw of an entity's body paints against: its skin, the light for gloss, and the drawn
 * boxes with the inverse of their matrices in the draw's frame.
 *
 * @param skin               the painted skin, or {@code null} when it has no paint on page 0
 * @param boxes              drawn boxes, empty for the on-skin fitting {@link #onSkin} builds
 */
record BloodBodyFitting(@Nullable BloodBodySkin skin, int glossLight, List<Box> boxes) {
    /**
     * The fitting for a draw without a frame: the skin alone, if it was built for {@code model} and
     * is painted anywhere; otherwise {@code null}.
     */
    static @Nullable BloodBodyFitting onSkin(class_1309 entity, class_583<?> model, int light) {
        BloodBodyEntity state = BloodBodyStainClient.entity(entity.method_5628());
        // The model is compared by identity with the one the blood was painted onto.
        if (state == null || state.model != model || state.skin == null
                || !state.skin.paintedAnywhere()) {
            return null;
        }
        return new BloodBodyFitting(state.skin, state.glossLight(light), List.of());
    }

    /**
     * Builds the fitting for {@code entity} in {@code frame}; {@code null} when the entity's blood
     * was not painted for this {@code model}, when there is nothing to paint, or when no boxes are
     * drawn.
     *
     * @param frame  model space to where the boxes draw
     * @param only   the renderer's part subset, or {@code null} for the whole model
     */
    static @Nullable BloodBodyFitting of(class_1309 entity, class_583<?> model, class_630[] only,
                                         Matrix4f frame, int light) {
        BloodBodyEntity state = BloodBodyStainClient.entity(entity.method_5628());
        if (state == null || state.model != model) {
            return null;
        }

        // Only paint on page 0 counts. Coats alone are still enough to build a fitting.
        boolean painted = state.skin != null && state.skin.painted(BloodBodySkin.SKIN);
        if (!painted && state.coats.isEmpty()) {
            return null;
        }

        BloodModelLayout layout = BloodModelLayout.of(model);
        BloodModelLayout.Node[] roots = layout.nodes;
        if (only != null) {
            roots = new BloodModelLayout.Node[only.length];
            for (int r = 0; r < only.length; r++) {
                int index = layout.indexOf(only[r]);
                // Parts missing from the layout become null roots.
                roots[r] = index < 0 ? null : layout.nodes[index];
            }
        }

        // Child scaling is applied only to whole-model draws, never to a part subset.
        BloodModelLayout.ChildScale child = only == null && model.field_3448 ? layout.childScale : null;
        class_4587 pose = new class_4587();
        pose.method_23760().method_23761().set(frame);

        List<Box> boxes = new ArrayList<>();
        // Key prefixes of the arm parts; entries 0 and 1 map to arm 0, entries 2 and 3 to arm 1.
        String[] limbs = new String[4];
        if (model instanceof class_572<?> biped) {
            // An arm missing from the layout gives "-1:", which the match below skips.
            limbs[0] = layout.indexOf(biped.field_3401) + ":";
            limbs[2] = layout.indexOf(biped.field_27433) + ":";
        }
        if (model instanceof class_591<?> player) {
            limbs[1] = layout.indexOf(player.field_3486) + ":";
            limbs[3] = layout.indexOf(player.field_3484) + ":";
        }

        BloodModelLayout.walkRoots(roots, child, pose, true, (box, key, cuboid) -> {
            int arm = -1;
            for (int i = 0; i < limbs.length; i++) {
                if (limbs[i] != null && !limbs[i].startsWith("-") && key.startsWith(limbs[i])) {
                    // Keys end in ':', so "3:" does not match "30:". If several prefixes match,
                    // the last one wins.
                    arm = i / 2;
                }
            }
            // The inverse is taken on a copy, so box itself is left unchanged.
            boxes.add(new Box(new Matrix4f(box).invert(), key, cuboid, Box.drawn(cuboid), arm));
        });
        // The skin is passed only when page 0 is painted. Coats-only fittings get null.
        return boxes.isEmpty() ? null : new BloodBodyFitting(painted ? state.skin : null, state.glossLight(light), boxes);
    }

    @Nullable
    public BloodBodySkin skin() {
        return skin;
    }

    /**
     * One drawn box with the inverse of its matrix.
     *
     * @param arm           {@code 0} or {@code 1} for parts under one of the model's two arms,
     *                      {@code -1} for anything else
     */
    record Box(Matrix4f inverse, String key, class_630.class_628 cuboid, float[] drawn, int arm) {
        /**
         * The cuboid's drawn extent from its vertices: minimum x, y, z, then maximum x, y, z.
         */
        static float[] drawn(class_630.class_628 cuboid) {
            // A cuboid with no vertices keeps these inverted bounds, with min above max.
            float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE,
                    -Float.MAX_VALUE};
            for (class_630.class_593 side : ((BloodCuboidAccessor) cuboid).hemodynamics$bloodSides()) {
                for (class_630.class_618 v : side.field_3502) {
                    box[0] = Math.min(box[0], v.field_3605.x);
                    box[1] = Math.min(box[1], v.field_3605.y);
                    box[2] = Math.min(box[2], v.field_3605.z);
                    box[3] = Math.max(box[3], v.field_3605.x);
                    box[4] = Math.max(box[4], v.field_3605.y);
                    box[5] = Math.max(box[5], v.field_3605.z);
                }
            }
            return box;
        }

        float min(class_2350.class_2351 axis) {
            // Axis ordinals are X 0, Y 1, Z 2, matching the order of the drawn array.
            return drawn[axis.ordinal()];
        }

        float max(class_2350.class_2351 axis) {
            return drawn[axis.ordinal() + 3];
        }
    }
}
