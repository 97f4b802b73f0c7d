/*
 * Collects streamed vertex corners into quads and repaints each quad as blood. When the body
 * fitting has no boxes, the quad's average texture coordinate picks a skin or armor face.
 * Otherwise every eligible box is tried: corners go into that box's local space, the nearest side
 * is found from the quad's plane, and the closest box within reach that the quad does not overhang
 * wins. The quad is then drawn with stain texture coordinates if that face is painted. If no box
 * wins and blades are drawn, the quad becomes held-item hardware on the declared or nearest arm.
 * All scratch arrays are reused for each quad.
 */
package lorvalin.hemodynamics.client.body;

import lorvalin.hemodynamics.client.compat.ClientCompat;
import lorvalin.hemodynamics.client.item.BloodItemBlood;
import lorvalin.hemodynamics.client.render.BloodVertexTee;

import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_2350;
import net.minecraft.class_3532;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.joml.Vector3f;

/** Reroutes attached-piece quads into paintable stains or held-item hardware. */
final class BloodAttachmentOverlay extends BloodPositionSink {

    /** Reject a cuboid only when an edge sticks well past it, not at the seam. */
    private static final float OVERHANG = 0.75F;
    /** Search radius for the nearest arm box used as blade fallback. */
    private static final float BLADE_REACH = 32.0F;

    private final class_4597 source;
    /**
     * Re-obtained through BloodVertexTee.live before each quad is drawn.
     */
    private class_4588 inner;
    private class_4588 bladeInner;   // null unless blades are drawn
    private final BloodBodyDraw body;
    private final boolean gloss;
    private final float reach;
    private final int declaredArm;
    private final boolean declaredBlade;
    private final int page, shape;
    private final class_1921 drawn;
    /**
     * quad holds x, y, z and texture holds u, v for up to four corners, packed in corner order.
     */
    private final float[] quad = new float[12], texture = new float[8];
    private final Vector3f[] local = {new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f()};
    /**
     * Copy of local for the winning box; emitOnSkin also uses it as scratch for located corners.
     */
    private final Vector3f[] bestLocal = {new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f()};
    private final Vector3f edge = new Vector3f(), normal = new Vector3f();
    private final float[] uv = new float[2];
    private int corners;

    /** shape is the corner count per primitive; missing corners repeat the last one. */
    BloodAttachmentOverlay(BloodBodyDraw body, class_4597 source, class_1921 drawn, boolean gloss,
                           float reach, boolean blades, int declaredArm, boolean declaredBlade,
                           int shape, int page) {
        this.body = body;
        this.source = source;
        this.page = page;
        this.gloss = gloss;
        this.inner = BloodVertexTee.fetch(source, layer());
        this.drawn = drawn;
        this.bladeInner = blades ? BloodVertexTee.fetch(source, BloodItemBlood.layer(drawn, gloss)) : null;
        this.reach = reach;
        this.declaredArm = declaredArm;
        this.declaredBlade = declaredBlade;
        this.shape = shape;
    }

    @Override
    protected void corner(float x, float y, float z, float u, float v) {
        // shape must be 1 to 4, since the arrays hold four corners and corners is an index into
        // them.
        quad[corners * 3] = x;
        quad[corners * 3 + 1] = y;
        quad[corners * 3 + 2] = z;
        texture[corners * 2] = u;
        texture[corners * 2 + 1] = v;
        if (++corners == shape) {
            // With shape 3, corner 2 is copied into slot 3, turning the triangle into a degenerate
            // quad.
            for (int c = shape; c < 4; c++) {
                System.arraycopy(quad, (shape - 1) * 3, quad, c * 3, 3);
                System.arraycopy(texture, (shape - 1) * 2, texture, c * 2, 2);
            }
            // Reset before emit so the next primitive starts at slot 0.
            corners = 0;
            emit();
        }
    }

    private void emit() {
        BloodBodyFitting fitting = body.fitting();
        if (fitting == null) return;
        // No boxes: locate the skin face by texture coordinates.
        if (fitting.boxes().isEmpty()) {
            emitOnSkin(fitting);
            return;
        }
        // A declared blade goes straight to its arm's hardware.
        if (declaredArm >= 0 && declaredBlade) { emitHardware(declaredArm, fitting); return; }
        BloodBodyFitting.Box best = null;
        class_2350 bestFace = null;
        // Scores are squared distances, so with reach 2 a box must score at most 4 to be
        // considered.
        float bestScore = reach * reach;
        int bladeArm = -1; float bladeScore = BLADE_REACH * BLADE_REACH;
        for (BloodBodyFitting.Box box : fitting.boxes()) {
            if (declaredArm >= 0 && box.arm() != declaredArm) continue;
            // Each corner is mapped through the box's inverse transform and scaled by 16 into the
            // units of its bounds.
            for (int c = 0; c < 4; c++) box.inverse()
                    .transformPosition(quad[c * 3], quad[c * 3 + 1], quad[c * 3 + 2], local[c]).mul(16.0F);
            class_2350 face = facing(box);
            if (face == null) continue;
            float score = score(box, face);
            // Track the nearest arm box as a blade fallback.
            if (box.arm() >= 0 && score < bladeScore) { bladeArm = box.arm(); bladeScore = score; }
            // The first candidate may tie the reach limit, but later ones must beat the current
            // best strictly, so ties keep the earlier box.
            boolean accepted = !(overhang(box, face) > OVERHANG)
                    && (best == null ? score <= bestScore : score < bestScore);
            if (accepted) {
                best = box;
                bestFace = face;
                bestScore = score;
                for (int c = 0; c < 4; c++) bestLocal[c].set(local[c]);
                // A near-zero score cannot be beaten meaningfully, so the search stops there.
                if (score < 1.0E-6F) break;
            }
        }
        // Hardware fallback needs both blade drawing and a known arm; otherwise the quad is
        // dropped.
        if (best == null) {
            int arm = declaredArm >= 0 ? declaredArm : bladeArm;
            if (bladeInner != null && arm >= 0) emitHardware(arm, fitting);
            return;
        }
        // Nothing is drawn unless the chosen side of the winning box is painted on the skin page.
        if (fitting.skin() == null || !fitting.skin().painted(BloodBodySkin.SKIN, best.key(), bestFace)) return;
        inner = BloodVertexTee.live(inner, source, BloodBodySkin.layer(gloss));
        // -1 marks that no light override is written.
        int light = gloss ? fitting.glossLight() : -1;
        for (int c = 0; c < 4; c++) {
            fitting.skin().texture(best.key(), best.cuboid(), bestFace, BloodBodySkin.SKIN, gloss, bestLocal[c], uv);
            inner.method_22912(quad[c * 3], quad[c * 3 + 1], quad[c * 3 + 2])
                    .method_1336(255, 255, 255, 255).method_22913(uv[0], uv[1]);
            if (light >= 0) inner.method_60803(light);
            ClientCompat.endVertex(inner);
        }
    }

    /** Paints quads onto the skin face found from their texture coordinates. */
    private void emitOnSkin(BloodBodyFitting fitting) {
        // Average of the four corners; a padded triangle counts its last corner twice, so with u
        // values 0, 1, 1, 1 the result is 0.75.
        float u = (texture[0] + texture[2] + texture[4] + texture[6]) * 0.25F;
        float v = (texture[1] + texture[3] + texture[5] + texture[7]) * 0.25F;
        // The page picks skin or armor lookup, and for armor whether to search the leggings faces.
        BloodModelLayout.SkinFace face = page == BloodBodySkin.SKIN ? body.skinFace(u, v)
                : body.armorFace(u, v, page == BloodBodySkin.LEGGINGS);
        if (face == null || !fitting.skin().painted(page, face.key(), face.face())) return;
        inner = BloodVertexTee.live(inner, source, layer());
        int light = gloss ? fitting.glossLight() : -1;
        for (int c = 0; c < 4; c++) {
            // Turns this corner's texture coordinate into local coordinates on the face before
            // they are mapped to a stain coordinate.
            face.locate(texture[c * 2], texture[c * 2 + 1], bestLocal[c]);
            fitting.skin().texture(face.key(), face.cuboid(), face.face(), page, gloss,
                    bestLocal[c], uv);
            inner.method_22912(quad[c * 3], quad[c * 3 + 1], quad[c * 3 + 2])
                    .method_1336(255, 255, 255, 255).method_22913(uv[0], uv[1]);
            if (light >= 0) inner.method_60803(light);
            ClientCompat.endVertex(inner);
        }
    }

    private class_1921 layer() {
        return page == BloodBodySkin.SKIN ? BloodBodySkin.layer(gloss) : BloodBodySkinAtlas.armorLayer(gloss);
    }

    private void emitHardware(int arm, BloodBodyFitting fitting) {
        class_1309 entity = body.entity();
        BloodHandBlood blood = BloodHandBlood.arm(entity, arm);
        BloodItemBlood.Ink ink = blood == null ? null : BloodItemBlood.ink(
                entity.method_5628(), 2 + arm, blood, fitting.glossLight(), drawn);
        // No hand blood for the arm, or no ink for it, means nothing is drawn.
        if (ink == null) return;
        bladeInner = BloodVertexTee.live(bladeInner, source, BloodItemBlood.layer(drawn, gloss));
        int[] color = gloss ? ink.gloss() : ink.tint();
        for (int c = 0; c < 4; c++) {
            // Clamp texture coordinates into the ink's span.
            float s = class_3532.method_15363(texture[c * 2], 0, 1);
            float t = class_3532.method_15363(texture[c * 2 + 1], 0, 1);
            bladeInner.method_22912(quad[c * 3], quad[c * 3 + 1], quad[c * 3 + 2])
                    .method_1336(color[0], color[1], color[2], color[3])
                    .method_22913(ink.u() + s * ink.spanU(), ink.v() + t * ink.spanV());
            if (gloss) bladeInner.method_60803(ink.glossLight());
            ClientCompat.endVertex(bladeInner);
        }
    }

    /** Identifies the near side of the box from the quad plane. */
    private class_2350 facing(BloodBodyFitting.Box box) {
        edge.set(local[2]).sub(local[0]);
        // The cross product of the two diagonals gives the quad's normal, and its largest
        // component selects the axis.
        normal.set(local[3]).sub(local[1]).cross(edge);
        float nx = Math.abs(normal.x), ny = Math.abs(normal.y), nz = Math.abs(normal.z);
        // Written as a negated comparison so a NaN normal is rejected along with a degenerate one.
        if (!(nx + ny + nz > 1.0E-8F)) return null;
        class_2350.class_2351 axis = nx >= ny && nx >= nz ? class_2350.class_2351.field_11048
                : ny >= nz ? class_2350.class_2351.field_11052 : class_2350.class_2351.field_11051;
        float center = (box.min(axis) + box.max(axis)) * 0.5F;
        // If a box spans 0 to 4 on the axis, its center is 2, and a quad centered at 4.1 faces the
        // positive side.
        return class_2350.method_10169(axis, middle(axis) >= center
                ? class_2350.class_2352.field_11056 : class_2350.class_2352.field_11060);
    }

    private float score(BloodBodyFitting.Box box, class_2350 face) {
        class_2350.class_2351 axis = face.method_10166();
        float plane = face.method_10171() == class_2350.class_2352.field_11056
                ? box.max(axis) : box.min(axis);
        // Squared distance from the quad's center to the face plane, plus squared overflow beyond
        // the box on the other two axes; a center 0.5 past a max of 4 and inside otherwise scores
        // 0.25.
        float off = middle(axis) - plane, score = off * off;
        for (class_2350.class_2351 other : class_2350.class_2351.values()) {
            if (other == axis) continue;
            float value = middle(other),
                    out = Math.max(0.0F, Math.max(box.min(other) - value, value - box.max(other)));
            score += out * out;
        }
        return score;
    }

    /** Distance by which the quad juts out of the cuboid's orthogonal bounds. */
    private float overhang(BloodBodyFitting.Box box, class_2350 face) {
        // Starts at zero so corners inside the bounds add nothing; the largest excess over any
        // corner and either side axis is returned.
        float overhang = 0.0F;
        for (class_2350.class_2351 other : class_2350.class_2351.values()) {
            if (other == face.method_10166()) continue;
            for (Vector3f corner : local) {
                float value = corner.get(other.ordinal());
                overhang = Math.max(overhang,
                        Math.max(box.min(other) - value, value - box.max(other)));
            }
        }
        return overhang;
    }

    private float middle(class_2350.class_2351 axis) {
        int index = axis.ordinal();
        // Center of the quad along the axis in the current box's local space.
        return (local[0].get(index) + local[1].get(index) + local[2].get(index)
                + local[3].get(index)) * 0.25F;
    }
}
