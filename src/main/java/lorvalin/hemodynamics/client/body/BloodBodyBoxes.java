package lorvalin.hemodynamics.client.body;

import lorvalin.hemodynamics.blood.BloodBodyCoatSnapshot;
import lorvalin.hemodynamics.blood.BloodBodyStainSnapshot;
import lorvalin.hemodynamics.client.compat.ClientCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_2350;
import net.minecraft.class_3532;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_7923;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Cuboid-based stain drawing: each stain and coat run is drawn as a quad on
 * the model box face it is bound to, in that box's posed transform.
 */
final class BloodBodyBoxes {
    /**
     * Stains and coat runs stand this far off the cuboid surface so their
     * quads never z-fight the base skin quad they overlay.
     */
    private static final float SURFACE_OFFSET = 0.05F;

    private BloodBodyBoxes() {
    }

    /**
     * Draws the entity's body coat runs, then its discrete stains, each on its
     * bound cuboid, in a plain and a gloss pass.
     */
    static void render(class_1309 entity, Object model, Supplier<List<BloodRestCuboid>> rest, Matrix4f bodyToModel,
            Consumer<BoxVisitor> posed, class_4597 source, int light) {
        // Entities with no client stain data draw nothing.
        BloodBodyEntity data = BloodBodyStainClient.entity(entity.method_5628());
        if (data == null) {
            return;
        }
        BloodBodyStainClient.useModel(data, model, false);
        BloodSkinBaker.prepare(data, rest, bodyToModel, entity.method_17682());

        // Stains are grouped by the key of the box they are bound to, so each posed box draws only
        // its own; stains with no binding are never drawn.
        Map<String, List<BloodBodyEntity.Spot>> boxes = new HashMap<>();
        for (BloodBodyEntity.Spot spot : data.stains.values()) {
            if (spot.binding != null) {
                boxes.computeIfAbsent(spot.binding.key(), unused -> new ArrayList<>()).add(spot);
            }
        }
        // A null painted map is treated as an empty coat.
        Map<String, BloodBodyCoatPainter.Painted> coat = data.painted == null ? Map.of() : data.painted;
        // With nothing to draw, the armour lookup and both buffer fetches are skipped.
        if (boxes.isEmpty() && coat.isEmpty()) {
            return;
        }
        // Worn armour is read once and shared by both passes.
        int[] worn = wornArmor(entity);
        // The plain pass passes -1, so vertices get no light call; the gloss pass passes
        // glossLight(light) as the override, and that non-negative value also selects the gloss
        // colours.
        for (boolean gloss : new boolean[] {false, true}) {
            class_4588 buffer = source.getBuffer(gloss ? BloodBodyAtlas.glossLayer() : BloodBodyAtlas.layer());
            posed.accept((transform, key, box, cutY) -> {
                // Coat runs first, stains on top.
                BloodBodyCoatPainter.Painted part = coat.get(key);
                if (part != null) {
                    drawCoat(buffer, transform, box, cutY, data.lifts.getOrDefault(key, 0.0F), data, part, worn,
                            gloss ? data.glossLight(light) : -1);
                }
                List<BloodBodyEntity.Spot> spots = boxes.get(key);
                if (spots != null) {
                    for (BloodBodyEntity.Spot spot : spots) {
                        draw(buffer, transform, box, cutY, data, spot, gloss ? data.glossLight(light) : -1);
                    }
                }
            });
        }
    }

    /**
     * One discrete stain as a quad on its bound cuboid face, clipped to the
     * face (widened by the binding lift) and to the cut height.
     */
    static void draw(class_4588 buffer, Matrix4f pose, BloodBox box, float pondY, BloodBodyEntity data,
            BloodBodyEntity.Spot spot, int lightOverride) {
        BloodBodyStainSnapshot stain = spot.snapshot;
        BloodSkinBaker.Binding binding = spot.binding;
        // A fully washed stain is skipped; life scales colour and alpha below.
        float life = 1.0F - spot.wash();
        if (life <= 0.001F) {
            return;
        }
        // The quad stands off the face by the binding lift, the lift of the stain's armour slot
        // and the fixed offset.
        float surface = binding.lift() + armorLift(stain.armorSlot()) + SURFACE_OFFSET;
        class_2350 face = binding.face();
        class_2350.class_2351[] axes = BloodBox.inFaceAxes(face.method_10166());
        // Stains are square, 1 to 8 texels across.
        int span = class_3532.method_15340(stain.size(), 1, BloodBodyAtlas.CELL);
        // Centres the square on the binding, snapped to a whole texel: a = 5.3 and span 3 give
        // floor(4.3) = 4, covering 4 to 7.
        float ua = (float) Math.floor(binding.a() - (span / 2.0F) + 0.5F);
        float ub = (float) Math.floor(binding.b() - (span / 2.0F) + 0.5F);
        // Clip to the face rect, widened by the binding lift.
        float maxA = box.max(axes[0]) + binding.lift();
        float minA = box.min(axes[0]) - binding.lift();
        float maxB = box.max(axes[1]) + binding.lift();
        float minB = box.min(axes[1]) - binding.lift();
        float quadA0 = Math.max(ua, minA);
        float quadA1 = Math.min(ua + span, maxA);
        float quadB0 = Math.max(ub, minB);
        float quadB1 = Math.min(ub + span, maxB);

        // A field_11036 face whose top is above the cut height is hidden entirely.
        if (face == class_2350.field_11036 && pondY < box.maxY()) {
            return;
        }
        // Along a field_11052 axis, the quad is cut at the cut height.
        if (axes[1] == class_2350.class_2351.field_11052) {
            quadB1 = Math.min(quadB1, pondY);
        }
        // Quads clipped to under 0.01 on either side are dropped.
        if (quadA1 - quadA0 <= 0.01F || quadB1 - quadB0 <= 0.01F) {
            return;
        }
        // The plane lies outside the box: past max on a field_11056 face, below min otherwise.
        float planeValue = face.method_10171() == class_2350.class_2352.field_11056 ? box.max(face.method_10166()) + surface : box.min(face.method_10166()) - surface;
        // The atlas cell is chosen by seed (column 0 to 7; floorMod keeps negative seeds in range)
        // and by span (row). Seed 11, span 3 give cell 3, baseU 24, baseV 16.
        int cell = Math.floorMod(stain.seed(), BloodBodyAtlas.VARIANTS);
        float baseU = cell * BloodBodyAtlas.CELL;
        float baseV = (span - 1) * BloodBodyAtlas.CELL;
        float[] material = BloodSkinBaker.shade(stain.type(), stain.dryness(BloodBodyStainClient.ticks() - spot.received));
        int[] tint = fadedColor(baseColor(material, lightOverride >= 0), life, 1.0F, lightOverride >= 0);
        float[][] corners = {{quadA0, quadB0}, {quadA1, quadB0}, {quadA1, quadB1}, {quadA0, quadB1}};
        for (float[] corner : corners) {
            Vector3f point = new Vector3f();
            BloodBox.set(point, face.method_10166(), planeValue);
            BloodBox.set(point, axes[0], corner[0]);
            BloodBox.set(point, axes[1], corner[1]);
            // UVs are measured from the unclipped origin ua, so clipping trims the texture rather
            // than squashing it; a corner at ua + 3 in cell 3 samples u = 27/64.
            vertex(buffer, pose, point, tint, (baseU + corner[0] - ua) / BloodBodyAtlas.SIZE, (baseV + corner[1] - ub) / BloodBodyAtlas.SIZE, lightOverride);
        }
    }

    /**
     * Draws the painted coat runs of one part. Each run takes the shade of the
     * coat snapshot it came from; a run painted onto an armour item is drawn
     * only while that item is worn in the part's slot.
     */
    private static void drawCoat(class_4588 buffer, Matrix4f pose, BloodBox box, float pondY, float lift,
            BloodBodyEntity data, BloodBodyCoatPainter.Painted coat, int[] worn, int lightOverride) {
        // Coat wash applies to every run at once; no coat sources means nothing to draw.
        float life = 1.0F - data.coatWash();
        if (life <= 0.001F || data.coats.isEmpty()) {
            return;
        }
        // All four corners sample the same atlas point, so a run is one flat colour set by its
        // tint.
        float u = BloodBodyAtlas.SOLID_U;
        float v = BloodBodyAtlas.SOLID_V;
        float age = BloodBodyStainClient.ticks() - data.coatsReceived;
        for (BloodBodyCoatPainter.Run run : coat.runs()) {
            // A run painted onto an armour item is drawn only while that same item id is worn in
            // the part's slot.
            if (run.armor() != 0 && worn[coat.slot()] != run.armor()) {
                continue;
            }
            // A run whose source coat is no longer in the list is skipped.
            BloodBodyCoatSnapshot source = null;
            for (BloodBodyCoatSnapshot candidate : data.coats) {
                if (candidate.id() == run.coat()) {
                    source = candidate;
                    break;
                }
            }
            if (source == null) {
                continue;
            }
            int[] material = baseColor(BloodSkinBaker.shade(source.type(), source.dryness(age)), lightOverride >= 0);
            // Bare-skin runs sit on the skin; armour runs are lifted 0.5 in slot 1 and 1.0 in
            // other slots.
            float layer = run.armor() != 0 ? coat.slot() == 1 ? 0.5F : 1.0F : 0.0F;
            float surface = lift + layer + SURFACE_OFFSET;
            class_2350 face = run.face();
            class_2350.class_2351[] axes = BloodBox.inFaceAxes(face.method_10166());
            if (face == class_2350.field_11036 && pondY < box.maxY()) {
                continue;
            }
            // Runs starting at or above the cut height are skipped; the rest are clamped to it.
            if (axes[1] == class_2350.class_2351.field_11052 && run.b0() >= pondY) {
                continue;
            }
            float b1 = axes[1] == class_2350.class_2351.field_11052 ? Math.min(run.b1(), pondY) : run.b1();
            float minA = box.min(axes[0]);
            float maxA = box.max(axes[0]);
            float minB = box.min(axes[1]);
            float maxB = box.max(axes[1]);
            float planeValue = face.method_10171() == class_2350.class_2352.field_11056 ? box.max(face.method_10166()) + surface : box.min(face.method_10166()) - surface;
            int[] tint = fadedColor(material, life, run.tone(), lightOverride >= 0);
            float[][] corners = {{run.a0(), run.b0()}, {run.a1(), run.b0()}, {run.a1(), b1}, {run.a0(), b1}};
            for (float[] corner : corners) {
                Vector3f point = new Vector3f();
                BloodBox.set(point, face.method_10166(), planeValue);
                // Stretched so runs touching a box edge reach the edge of the lifted surface.
                BloodBox.set(point, axes[0], stretch(corner[0], minA, maxA, surface));
                BloodBox.set(point, axes[1], stretch(corner[1], minB, maxB, surface));
                vertex(buffer, pose, point, tint, u, v, lightOverride);
            }
        }
    }

    /**
     * Maps an in-face coordinate from {@code [lo, hi]} onto
     * {@code [lo - surface, hi + surface]}, so the run reaches the edges of the
     * lifted surface. Degenerate spans are left unchanged.
     */
    private static float stretch(float value, float lo, float hi, float surface) {
        // With lo 0, hi 4 and surface 1, value 0 maps to -1 and value 4 to 5.
        float span = hi - lo;
        return span < 0.0001F ? value : lo - surface + (value - lo) * (span + surface * 2.0F) / span;
    }

    /** The shade as RGBA bytes; the gloss variant premultiplies its colour
     *  channels by the gloss strength. */
    private static int[] baseColor(float[] material, boolean gloss) {
        // Shade layout: 0 to 2 plain colour, 3 to 5 gloss colour, 6 gloss strength, which is also
        // the gloss alpha.
        return gloss
                ? new int[] {Math.round(material[3] * material[6] * 255.0F), Math.round(material[4] * material[6] * 255.0F),
                        Math.round(material[5] * material[6] * 255.0F), Math.round(material[6] * 255.0F)}
                : new int[] {Math.round(material[0] * 255.0F), Math.round(material[1] * 255.0F),
                        Math.round(material[2] * 255.0F), 255};
    }

    /** The base RGBA bytes with colour scaled by life times tone and alpha by life. */
    private static int[] fadedColor(int[] base, float life, float alpha, boolean gloss) {
        // The alpha parameter carries the run tone. Life 0.5, tone 0.8 and base 200 give colour 80
        // and alpha 128.
        float fade = class_3532.method_15363(life * alpha, 0.0F, 1.0F);
        return new int[] {Math.round(base[0] * fade), Math.round(base[1] * fade), Math.round(base[2] * fade),
                Math.round(base[3] * class_3532.method_15363(life, 0.0F, 1.0F))};
    }

    static void vertex(class_4588 buffer, Matrix4f pose, Vector3f point, int[] color, float u, float v, int light) {
        // Positions are in texel units; dividing by 16 gives model units.
        class_4588 vertex = buffer.method_22918(pose, point.x / 16.0F, point.y / 16.0F, point.z / 16.0F)
                .method_1336(color[0], color[1], color[2], color[3]).method_22913(u, v);
        // A negative light leaves the vertex without a light call.
        if (light >= 0) {
            vertex.method_60803(light);
        }
        ClientCompat.endVertex(vertex);
    }

    /** Item registry ids of the worn armour, in {@link BloodSkinBaker#ARMOR} order. */
    private static int[] wornArmor(class_1309 entity) {
        int[] worn = new int[BloodSkinBaker.ARMOR.length];
        for (int slot = 0; slot < worn.length; slot++) {
            worn[slot] = class_7923.field_41178.method_10206(entity.method_6118(BloodSkinBaker.ARMOR[slot]).method_7909());
        }
        return worn;
    }

    /** How far an item in this slot holds a stain off the skin; 0 for no valid slot. */
    private static float armorLift(int armorSlot) {
        // Out-of-range slot indices give no lift instead of throwing.
        if (armorSlot < 0 || armorSlot >= class_1304.values().length) {
            return 0.0F;
        }
        // field_6172 holds a stain 0.5 off the skin; every other slot holds it 1.0 off.
        return class_1304.values()[armorSlot] == class_1304.field_6172 ? 0.5F : 1.0F;
    }

    /**
     * Visits each posed cuboid with its model-local transform, the part's key,
     * the box data and the height above which it is cut off.
     */
    @FunctionalInterface
    interface BoxVisitor {
        void accept(Matrix4f transform, String key, BloodBox box, float pondY);
    }
}
