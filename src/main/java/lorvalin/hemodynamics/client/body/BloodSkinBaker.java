package lorvalin.hemodynamics.client.body;

import lorvalin.hemodynamics.blood.BloodType;
import lorvalin.hemodynamics.client.blood.BloodColors;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.class_1304;
import net.minecraft.class_572;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Paints a body's coats and contact stains onto its draw-time skin.
 *
 * <p>Contacts arrive in body space; {@link #prepare} carries them through
 * the body transform into model space and binds each one to a face of a
 * rest cuboid exactly once. Coats are laid out as texel runs by
 * {@link BloodBodyCoatPainter}.</p>
 *
 * <p>Baking is throttled: a body bakes at most once every
 * {@link #BAKE_INTERVAL} ticks, and at most {@link #MAX_BAKES_PER_FRAME}
 * bakes run per frame, so a throttled body shows stale paint until it
 * catches up.</p>
 *
 * <p>A stain that is not on armour is also painted onto the shell layers
 * that share its cuboid.</p>
 */
final class BloodSkinBaker {
    /** Cached shades: each blood type owns a slice of 13 dryness steps at {@code type * 13 + step}. */
    private static final float[][] SHADES = new float[BloodType.values()
        .length * 13][];
    /**
     * Width of the wash's soft edge in rank units. Texels whose rank lies
     * in this band above the wash are diluted rather than removed.
     */
    private static final float WASH_FRONT = 0.15f;
    /** Base opacity of painted blood. */
    private static final float COAT_ALPHA = 0.92f;
    /** Ticks between two bakes of the same body. */
    private static final int BAKE_INTERVAL = 2;
    /** Bakes allowed across all bodies in one frame. */
    private static final int MAX_BAKES_PER_FRAME = 4;
    /**
     * Shared by every body and by the repaints in prepare. Only startFrame resets it, so if that
     * is not called each frame, baking stops after four bakes.
     */
    private static int bakesThisFrame;

    private BloodSkinBaker() {}

    /**
     * Creates the body's skin when it is missing, retrying later if
     * creation fails, and rebakes a stale skin within the per-frame
     * budget.
     */
    static void ensureSkin(BloodBodyEntity entry, BloodModelLayout layout) {
        // entry.rest is set only here, when a skin is built, so a body keeps the rest pose it had
        // at creation.
        if (entry.skin == null && BloodBodyStainClient.ticks() >= entry.retrySkinAt) {
            entry.rest = entry.child ? layout.childRest() : layout.rest();
            entry.skin = BloodBodySkin.create(
                entry.rest,
                entry.model instanceof class_572 ? BloodBodySkin.ARMORED_PAGES : 1
            );
            // A failed create is retried after 100 ticks rather than on every call.
            if (entry.skin == null) entry.retrySkinAt =
                BloodBodyStainClient.ticks() + 100L; // try again later
            else {
                // A new skin starts stale so the next call within budget bakes it.
                entry.indexRest();
                entry.skinStale = true;
            }
        }
        if (
            entry.skin != null &&
            entry.skinStale &&
            BloodBodyStainClient.ticks() >= entry.nextBake &&
            bakesThisFrame < MAX_BAKES_PER_FRAME
        ) {
            // The budget slot and the next-bake tick are taken before baking. A body that has just
            // baked therefore waits BAKE_INTERVAL ticks even if it goes stale again at once.
            bakesThisFrame++;
            entry.nextBake = BloodBodyStainClient.ticks() + BAKE_INTERVAL;
            bake(entry);
        }
    }

    private static void bake(BloodBodyEntity entry) {
        BloodBodySkin skin = entry.skin;
        // Every bake redraws from an empty skin: the coat first, then stains over it, then a
        // single upload.
        skin.clear();
        // The coat first: each painted run is laid texel by texel with the
        // shade of its coat's current dryness.
        if (entry.painted != null && !entry.coats.isEmpty()) {
            float wash = entry.coatWash();
            float elapsed = BloodBodyStainClient.ticks() - entry.coatsReceived;
            java.util.Map<
                Integer,
                lorvalin.hemodynamics.blood.BloodBodyCoatSnapshot
            > coats = new java.util.HashMap<>();
            // Coats are indexed by id; with duplicate ids the later coat wins.
            entry.coats.forEach(coat ->
                coats.put(coat.id(), coat)
            );
            for (var painted : entry.painted.entrySet()) {
                BloodRestCuboid owner = entry.restByKey.get(painted.getKey());
                // Painted runs whose key has no rest cuboid in restByKey are dropped.
                if (owner == null) continue;
                BloodBox box = owner.box();
                // Seeding the wash rank with the key keeps each cuboid's ragged edge in the same
                // place from bake to bake.
                int keySeed = painted.getKey().hashCode();
                for (BloodBodyCoatPainter.Run run : painted.getValue().runs()) {
                    var coat = coats.get(run.coat());
                    if (coat == null) continue; // the run's coat is no longer present
                    float[] shade = shade(
                        coat.type(),
                        coat.dryness(elapsed)
                    );
                    // Armour runs index ARMOR by the painted slot, which must be 0 to 3.
                    int page =
                        run.armor() == 0
                            ? BloodBodySkin.SKIN
                            : BloodBodySkin.armorPage(
                                ARMOR[painted.getValue().slot()]
                            );
                    // Runs step one texel at a time and paint at texel centres; the 0.001 margin
                    // stops float drift from adding a texel. For a0 = 2 and a1 = 5, a takes 2, 3
                    // and 4 and paints at 2.5, 3.5 and 4.5.
                    for (
                        float b = run.b0();
                        b < run.b1() - 0.001f;
                        b += 1f
                    ) for (
                        float a = run.a0();
                        a < run.a1() - 0.001f;
                        a += 1f
                    ) {
                        float tone = run.tone();
                        float alpha = COAT_ALPHA;
                        // The wash's ragged edge: ranks under the wash are
                        // gone, a band above it is diluted, the rest is
                        // painted as is.
                        if (wash > 0f) {
                            float rank = entry.washRank(
                                owner,
                                run.face(),
                                a + 0.5f,
                                b + 0.5f,
                                keySeed
                            );
                            if (rank < wash) continue; // washed away
                            if (rank < wash + WASH_FRONT) {
                                // Closer to the wash means a lighter tone
                                // and a lower alpha.
                                float d =
                                    1f - ((rank - wash) / WASH_FRONT);
                                // d is 1 at the wash line and 0 at the top of the band. With wash
                                // 0.3 and rank 0.375, d is 0.5: the tone moves 30% of the way to 1
                                // and alpha drops to 0.92 * 0.75 = 0.69.
                                tone = net.minecraft.class_3532.method_16439(
                                    d * 0.6f,
                                    tone,
                                    1f
                                );
                                alpha *= 1f - d * 0.5f;
                            }
                        }
                        skin.paint(
                            page,
                            painted.getKey(),
                            box,
                            run.face(),
                            a + 0.5f,
                            b + 0.5f,
                            tone,
                            alpha,
                            shade
                        );
                    }
                }
            }
        }
        // Stains are painted after the coat so they sit on top. A spot that never bound has no
        // owner and is skipped.
        for (BloodBodyEntity.Spot spot : entry.stains.values()) {
            Binding binding = spot.binding;
            BloodRestCuboid owner =
                binding == null
                    ? null
                    : entry.restByKey.get(binding.key);
            if (owner == null) continue;
            float[] shade = shade(
                spot.snapshot.type(),
                spot.snapshot.dryness(
                    BloodBodyStainClient.ticks() - spot.received
                )
            );
            paintSpot(
                skin,
                owner.box(),
                binding.key,
                binding,
                spot.snapshot,
                spot.wash(),
                shade
            );
            // A stain that is not on armour is repeated on every shell
            // layer of its cuboid.
            if (spot.snapshot.armorSlot() < 0) for (String shellKey : entry.shells.getOrDefault(
                binding.key,
                java.util.List.of()
            ))
                paintSpot(
                    skin,
                    owner.box(),
                    shellKey,
                    binding,
                    spot.snapshot,
                    spot.wash(),
                    shade
                );
        }
        // skinStale is cleared only after the upload; a later prepare that binds a stain sets it
        // again.
        skin.upload();
        entry.skinStale = false;
    }

    private static void paintSpot(
        BloodBodySkin skin,
        BloodBox box,
        String key,
        Binding binding,
        lorvalin.hemodynamics.blood.BloodBodyStainSnapshot snapshot,
        float wash,
        float[] shade
    ) {
        // A negative armour slot paints the body page 0; otherwise the slot indexes
        // class_1304.values().
        int page =
            snapshot.armorSlot() < 0
                ? BloodBodySkin.SKIN
                : BloodBodySkin.armorPage(
                    class_1304.values()[snapshot.armorSlot()]
                );
        // The spot shrinks and fades as it is washed.
        float radius =
            (net.minecraft.class_3532.method_15340(
                snapshot.size(),
                1,
                8
            ) *
                0.5f) *
            (1f - wash * 0.7f);
        // Size is clamped to 1..8, so the unwashed radius is 0.5 to 4 texels. For size 6 and wash
        // 0.5, the radius is 3 * 0.65 = 1.95 and alpha is 0.92 * 0.775, about 0.71.
        float alpha = COAT_ALPHA * (1f - wash * 0.45f);
        // The edge can reach 1.2 times the radius, at most 4.8. Because the radius never exceeds
        // 4, ceil(radius + 1) always covers it.
        int reach = net.minecraft.class_3532.method_15386(radius + 1f);
        for (int db = -reach; db <= reach; db++) for (
            int da = -reach;
            da <= reach;
            da++
        ) {
            float distance = (float) Math.sqrt(da * da + db * db);
            // The low hash byte scales the edge between 0.75 and 1.2 times the radius; the same
            // seed always gives the same outline.
            int hash = BloodColors.hash(da * 31 + db * 977 ^ snapshot.seed());
            float edge =
                radius * (0.75f + ((hash & 255) / 255f) * 0.45f);
            // Tone runs from 0.5 at the centre to 0.85 at the edge. The 0.5 floor on the divisor
            // keeps it finite when the edge is tiny.
            if (distance > edge) continue;
            // Tone rises from the centre towards the ragged edge.
            skin.paint(page, key, box, binding.face, (binding.a + da), (binding.b + db), 0.5f + 0.35f * distance / Math.max(0.5f, edge), alpha, shade);
        }
        // A washed spot leaves a fading trail along +b when the face's
        // second axis is vertical.
        if (wash > 0f && BloodBox.inFaceAxes(binding.face.method_10166())[1] == net.minecraft.class_2350.class_2351.field_11052) {
            // Trail length grows with wash and size. Wash 0.5 and size 6 give 4 texels starting
            // just past the radius, fading to 30% of the spot's alpha at the last step.
            int run = Math.round(wash * (2f + snapshot.size()));
            for (int step = 1; step <= run; step++) {
                float along = step / (float) Math.max(1, run);
                skin.paint(
                    page,
                    key,
                    box,
                    binding.face,
                    binding.a,
                    (binding.b + radius + step),
                    0.75f + 0.2f * along,
                    alpha * (1f - along * 0.7f),
                    shade
                );
            }
        }
    }

    /**
     * Binds contacts that have no binding yet and lays out the coat when
     * it needs repainting; either way the skin is marked stale for the
     * next bake.
     */
    static void prepare(
        BloodBodyEntity entry,
        Supplier<List<BloodRestCuboid>> restPose,
        Matrix4f bodyToModel,
        float height
    ) {
        // The list is allocated only when some spot needs binding.
        List<BloodBodyEntity.Spot> pending = null;
        for (BloodBodyEntity.Spot spot : entry.stains.values()) if (
            spot.binding == null && !spot.unbindable
        ) (pending == null
            ? (pending = new java.util.ArrayList<>())
            : pending
        ).add(spot);
        // A repaint also draws on the per-frame bake budget. When the budget is spent, repaint
        // stays set and the layout waits for a later frame.
        boolean repaint =
            (entry.painted == null || entry.repaint) &&
            !entry.coats.isEmpty() &&
            bakesThisFrame < MAX_BAKES_PER_FRAME;
        // Returning here leaves skinStale untouched and never calls restPose.
        if (pending == null && !repaint) return;
        entry.skinStale = true;
        List<BloodRestCuboid> rest = restPose.get();
        // Each contact is bound once; one that finds no cuboid is marked
        // unbindable so it is not tried again.
        if (pending != null) for (BloodBodyEntity.Spot spot : pending) {
            var live = spot.snapshot;
            // Positions take the full transform. Normals use transformDirection so that
            // translation does not move them.
            Vector3f local = bodyToModel.transformPosition(
                new Vector3f(
                    live.x(),
                    live.y(),
                    live.z()
                )
            );
            Vector3f normal = bodyToModel.transformDirection(
                new Vector3f(
                    live.normalX(),
                    live.normalY(),
                    live.normalZ()
                )
            );
            spot.binding = bind(rest, local, normal);
            // bind returns null only for an empty rest list, so a spot is marked unbindable only
            // then.
            spot.unbindable = spot.binding == null;
        }
        if (repaint) {
            bakesThisFrame++;
            entry.repaint = false;
            // The painter gets the model-to-body transform. The copy keeps bodyToModel intact,
            // since JOML's invert works in place.
            entry.painted = BloodBodyCoatPainter.paint(
                rest,
                new Matrix4f(bodyToModel).invert(),
                height,
                entry.coats
            );
            // Rest cuboids that share a key keep the largest lift.
            entry.lifts = new java.util.HashMap<>();
            for (BloodRestCuboid cuboid : rest) entry.lifts.merge(
                cuboid.key(),
                lift(rest, cuboid),
                Math::max
            );
        }
    }

    /**
     * Maps a model-space contact to the nearest rest cuboid and the face
     * it lies on. Distances are measured in the cuboid's local texel units;
     * the face is the one the point lies furthest outside of, with the
     * contact normal, carried into the cuboid's frame, breaking near-ties.
     * Returns null when there is no cuboid.
     */
    static Binding bind(
        List<BloodRestCuboid> rest,
        Vector3f local,
        Vector3f modelNormal
    ) {
        BloodRestCuboid best = null;
        Vector3f bestLocal = null;
        float bestD = Float.MAX_VALUE;
        for (BloodRestCuboid cuboid : rest) {
            // The matrix is copied because invert mutates it. The point is carried into the
            // cuboid's frame and scaled by 16 into texel units, the units of its box.
            Vector3f inPart = new Matrix4f(cuboid.matrix())
                .invert()
                .transformPosition(new Vector3f(local))
                .mul(16f);
            BloodBox box = cuboid.box();
            // dx, dy and dz are zero inside the box along that axis, so any point inside a box
            // gives d = 0. On ties the earlier cuboid is kept.
            float dx = Math.max(
                Math.max((box.minX() - inPart.x), (inPart.x - box.maxX())),
                0f
            );
            float dy = Math.max(
                Math.max((box.minY() - inPart.y), (inPart.y - box.maxY())),
                0f
            );
            float dz = Math.max(
                Math.max((box.minZ() - inPart.z), (inPart.z - box.maxZ())),
                0f
            );
            float d = dx * dx + dy * dy + dz * dz;
            if (d < bestD) {
                bestD = d;
                best = cuboid;
                bestLocal = inPart;
            }
        }
        if (best == null) return null;
        BloodBox box = best.box();
        Vector3f partNormal = new Matrix4f(best.matrix())
            .invert()
            .transformDirection(new Vector3f(modelNormal));
        // A near-zero normal is left unnormalised and adds almost nothing to the face scores.
        if (partNormal.lengthSquared() > 1e-6f) partNormal.normalize();
        net.minecraft.class_2350 face = null;
        float bestScore = Float.MAX_VALUE;
        for (net.minecraft.class_2350 direction : net.minecraft.class_2350.values()) {
            // Signed distance of the point outside this face's plane.
            float outside = (BloodBox.component(
                bestLocal,
                direction.method_10166()
            ) -
                (direction.method_10171() ==
                    net
                        .minecraft
                        .class_2350
                        .class_2352
                        .field_11056
                    ? box.max(
                        direction.method_10166()
                    )
                    : box.min(
                        direction.method_10166()
                    ))) *
            direction.method_10171().method_10181();
            // The lowest score wins: the face the point lies furthest outside of, less up to 1.5
            // texels for a normal facing the same way. A point 0.5 inside both the +x and +y faces
            // with a +y normal scores 0.5 on +x and 0.5 - 1.5 = -1.0 on +y, so +y is chosen.
            float score =
                -outside -
                1.5f *
                    Math.max(
                        0f,
                        partNormal.dot(
                            direction.method_10148(),
                            direction.method_10164(),
                            direction.method_10165()
                        )
                    );
            if (score < bestScore) {
                bestScore = score;
                face = direction;
            }
        }
        net.minecraft.class_2350.class_2351[] axes = BloodBox.inFaceAxes(
            face.method_10166()
        );
        // In-face coordinates are clamped onto the face, so a point off the box binds to its
        // nearest edge.
        float a = net.minecraft.class_3532.method_15363(
            BloodBox.component(bestLocal, axes[0]),
            box.min(axes[0]),
            box.max(axes[0])
        );
        float b = net.minecraft.class_3532.method_15363(
            BloodBox.component(bestLocal, axes[1]),
            box.min(axes[1]),
            box.max(axes[1])
        );
        return new Binding(best.key(), face, a, b, lift(rest, best));
    }

    /**
     * How far to lift paint off a rest cuboid: its own dilation, or the
     * largest dilation of any other cuboid with the same box and matrix.
     */
    static float lift(List<BloodRestCuboid> rest, BloodRestCuboid cuboid) {
        float lift = cuboid.dilation();
        // Cuboids with the same box and a matrix equal within 1e-4 share the largest dilation. The
        // scan is linear, so the lift loop in prepare is quadratic in the rest count.
        for (BloodRestCuboid other : rest) if (
            other != cuboid &&
            other.box().sameAs(cuboid.box()) &&
            other.matrix().equals(cuboid.matrix(), 1e-4f)
        ) lift = Math.max(lift, other.dilation());
        return lift;
    }

    /** Number of steps in the dryness ramp of the shade cache. */
    static final int DRY_STEPS = 12;

    /** The cached surface colour of a blood type at the given dryness. */
    static float[] shade(BloodType type, float dryness) {
        // Dryness maps to steps 0..12 inclusive, hence 13 slots per type. Dryness 0.5 gives step
        // 6, anything at or above 1 gives 12, and negatives give 0.
        int step = net.minecraft.class_3532.method_15340(
            (int) (dryness * DRY_STEPS),
            0,
            DRY_STEPS
        );
        // SHADES must hold 13 entries per type to match this stride.
        int slot = type.ordinal() * 13 + step;
        float[] rgb = SHADES[slot];
        // Shades are filled on first use. The returned array is shared by every caller and must
        // not be modified.
        if (rgb == null) SHADES[slot] = rgb = BloodColors.surface(
            step / (float) DRY_STEPS,
            type
        );
        return rgb;
    }

    /** Where a contact sits: cuboid key, face, in-face coordinates and lift. */
    record Binding(String key, net.minecraft.class_2350 face, float a, float b, float lift) {}

    /** Resets the per-frame bake budget. */
    static void startFrame() {
        // Call this once per frame, before that frame's prepare and ensureSkin calls.
        bakesThisFrame = 0;
    }

    /** Equipment slots indexed by a painted coat's armour slot. */
    static final class_1304[] ARMOR = {
            class_1304.field_6166,
            class_1304.field_6172,
            class_1304.field_6174,
            class_1304.field_6169
    };
}
