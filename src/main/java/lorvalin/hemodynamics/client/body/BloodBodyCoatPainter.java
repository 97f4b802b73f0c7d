package lorvalin.hemodynamics.client.body;

import lorvalin.hemodynamics.blood.BloodBodyCoatSnapshot;
import lorvalin.hemodynamics.client.blood.BloodColors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2350;
import net.minecraft.class_3532;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Paints the body's coat per cuboid texel: each texel's body-space position is
 * found through the part's rest transform and tested against procedural drop
 * fields of every coat source. Lit texels are merged into row runs with a
 * quantised tone.
 */
final class BloodBodyCoatPainter {
    /**
     * Cached once, since values() returns a new array on each call.
     */
    private static final class_2350[] DIRECTIONS = class_2350.values();

    private BloodBodyCoatPainter() {
    }

    /** One paintable strip: a face row-run at one tone bucket. {@code armor}
     *  0 = bare skin, else the item id the run is painted onto; {@code coat}
     *  is the id of the source it came from. */
    record Run(class_2350 face, float a0, float a1, float b0, float b1, float tone, int armor, int coat) {
    }

    /** Per-part coat with the armour slot the part belongs to. */
    record Painted(int slot, List<Run> runs) {
    }

    /**
     * Paints every body part with every coat source; runs of parts sharing a
     * key are merged into one entry.
     */
    static Map<String, Painted> paint(List<BloodRestCuboid> rest, Matrix4f modelToBody, float top,
            List<BloodBodyCoatSnapshot> coats) {
        Map<String, Painted> out = new HashMap<>();
        if (coats.isEmpty()) {
            return out;
        }
        for (BloodRestCuboid part : rest) {
            // Slot is 0 to 3, so each coat's armor array needs at least four entries.
            int slot = slot(part, modelToBody, top);
            List<Run> runs = new ArrayList<>();
            for (BloodBodyCoatSnapshot coat : coats) {
                int armor = coat.armor()[slot];
                // -1 means this coat does not reach the part's slot.
                if (armor == -1) {
                    continue;
                }
                // Each coat is painted alone, so every run carries a single coat id and runs from
                // different sources are never merged.
                List<BloodBodyCoatSnapshot> alone = List.of(coat);
                for (class_2350 face : DIRECTIONS) {
                    paintFace(part, face, modelToBody, alone, armor, coat.id(), runs);
                }
            }
            if (!runs.isEmpty()) {
                // Parts sharing a key append their runs to the first entry, which keeps its own
                // slot; the runs list is a fresh ArrayList, so it can be extended here.
                out.merge(part.key(), new Painted(slot, runs), (a, b) -> {
                    a.runs().addAll(b.runs());
                    return a;
                });
            }
        }
        return out;
    }

    /**
     * Maximal texel row-runs of one face lit by any of {@code coats}. A source
     * lights a texel when its intensity-scaled directional exposure clears a
     * floor and the sampled shade is not negative; tones are rounded to 20
     * steps and runs break where the tone changes.
     */
    private static void paintFace(BloodRestCuboid part, class_2350 face, Matrix4f modelToBody,
            List<BloodBodyCoatSnapshot> coats, int armor, int coat, List<Run> out) {
        BloodBox box = part.box();
        // The face's outward normal in body space.
        Vector3f normal = modelToBody.transformDirection(part.matrix().transformDirection(
                new Vector3f(face.method_10148(), face.method_10164(), face.method_10165())));
        // A collapsed transform gives no usable normal, so the face is skipped.
        if (normal.lengthSquared() < 1.0e-8F) {
            return;
        }
        normal.normalize();
        // Exposure rises from zero at a facing of -0.2 to full at 0.6, with a 1.3 falloff.
        float[] exposure = new float[coats.size()];
        boolean any = false;
        for (int i = 0; i < coats.size(); i++) {
            BloodBodyCoatSnapshot s = coats.get(i);
            float align = normal.dot(s.directionX(), s.directionY(), s.directionZ());
            // A facing of 0.2 gives (0.4 / 0.8)^1.3, about 0.41, before intensity.
            float share = (float) Math.pow(class_3532.method_15363((align + 0.2F) / 0.8F, 0.0F, 1.0F), 1.3);
            exposure[i] = s.intensity() * share;
            any |= exposure[i] > 0.01F;
        }
        if (!any) {
            return;
        }

        class_2350.class_2351[] uv = BloodBox.inFaceAxes(face.method_10166());
        float plane = face.method_10171() == class_2350.class_2352.field_11056 ? box.max(face.method_10166()) : box.min(face.method_10166());
        float minA = box.min(uv[0]), maxA = box.max(uv[0]);
        float minB = box.min(uv[1]), maxB = box.max(uv[1]);
        // Steps one texel at a time; the last row or column may be partial, and the 0.001
        // tolerance avoids a sliver step.
        for (float b = minB; b < maxB - 0.001F; ++b) {
            float nextB = Math.min(maxB, b + 1.0F);
            Run open = null;
            for (float a = minA; a < maxA - 0.001F; ++a) {
                float nextA = Math.min(maxA, a + 1.0F);
                Vector3f local = new Vector3f();
                BloodBox.set(local, face.method_10166(), plane);
                // Samples the texel centre; the local point is divided by 16 before the
                // transforms.
                BloodBox.set(local, uv[0], (a + nextA) * 0.5F);
                BloodBox.set(local, uv[1], (b + nextB) * 0.5F);
                Vector3f body = modelToBody.transformPosition(part.matrix().transformPosition(local.div(16.0F)));
                float tone = shade(body, exposure, coats);
                // An unlit texel closes the open run, so runs never bridge gaps.
                if (tone < 0.0F) {
                    if (open != null) {
                        out.add(open);
                        open = null;
                    }
                    continue;
                }
                // Tones are quantised to 20 steps: 0.537 becomes 0.55.
                float stepped = Math.round(tone * 20.0F) / 20.0F;
                // A run grows only while the tone matches and the texel follows on directly; runs
                // never span rows.
                if (open != null && open.tone() == stepped && Math.abs(open.a1() - a) < 0.001F) {
                    open = new Run(face, open.a0(), nextA, b, nextB, stepped, armor, coat);
                } else {
                    if (open != null) {
                        out.add(open);
                    }
                    open = new Run(face, a, nextA, b, nextB, stepped, armor, coat);
                }
            }
            if (open != null) {
                out.add(open);
            }
        }
    }

    // Drop layers, coarsest first: cell size, spawn chance and radius range.
    private static final float[] DROP_CELL = {7.0F, 4.0F, 2.0F};
    private static final float[] DROP_CHANCE = {0.55F, 0.75F, 0.9F};
    private static final float[] DROP_MIN_RADIUS = {1.6F, 0.9F, 0.5F};
    private static final float[] DROP_MAX_RADIUS = {3.2F, 1.8F, 0.9F};
    private static final float STREAK = 1.8F;
    private static final float MAX_DRIP = 5.0F;

    /** The lowest source tone at a body-space position, or -1 when nothing paints. */
    private static float shade(Vector3f body, float[] exposure, List<BloodBodyCoatSnapshot> coats) {
        float px = body.x * 16.0F;
        float py = body.y * 16.0F;
        float pz = body.z * 16.0F;
        // A lower tone means a darker colour after fading, so the darkest covering drop wins.
        float min = -1.0F;
        for (int i = 0; i < coats.size(); i++) {
            float direct = exposure[i];
            if (direct <= 0.01F) {
                continue;
            }
            BloodBodyCoatSnapshot s = coats.get(i);
            Vector3f dir = new Vector3f(s.directionX(), s.directionY(), s.directionZ());
            // A zero direction is left as is; along is then 0 and drops stay round.
            if (dir.lengthSquared() > 1.0e-6F) {
                dir.normalize();
            }
            for (int layer = 0; layer < DROP_CELL.length; ++layer) {
                // Each layer gets its own seed so the layers do not line up.
                float tone = drop(px, py, pz, layer, direct, s.seed() * 31 + layer, dir);
                if (tone >= 0.0F) {
                    min = min < 0.0F ? tone : Math.min(min, tone);
                }
            }
        }
        return min;
    }

    /** One drop layer at a body-space position: the lowest tone of the drops covering it, or -1. */
    private static float drop(float px, float py, float pz, int n, float direct, int seed, Vector3f dir) {
        float cell = DROP_CELL[n];
        // Spawn chance scales with exposure and is capped at 0.95.
        float chance = Math.min(0.95F, DROP_CHANCE[n] * direct);
        int x0 = class_3532.method_15375(px / cell);
        int y0 = class_3532.method_15375(py / cell);
        int z0 = class_3532.method_15375(pz / cell);
        float best = -1.0F;
        // The coarsest layer also checks a second cell above, since its drips
        // trail down from there.
        int above = n == 0 ? 2 : 1;
        for (int dx = -1; dx <= 1; ++dx) {
            for (int dy = -1; dy <= above; ++dy) {
                for (int dz = -1; dz <= 1; ++dz) {
                    // Bits of the cell hash: 0 to 9 spawn roll, 10 to 15, 16 to 21 and 22 to 27
                    // the centre's offset within the cell.
                    int h1 = BloodColors.hash((x0 + dx) * 73856093 ^ (y0 + dy) * 19349663 ^ (z0 + dz) * 83492791 ^ seed);
                    if ((h1 & 1023) / 1023.0F >= chance) {
                        continue;
                    }
                    float cx = (x0 + dx + ((h1 >>> 10) & 63) / 63.0F) * cell;
                    float cy = (y0 + dy + ((h1 >>> 16) & 63) / 63.0F) * cell;
                    float cz = (z0 + dz + ((h1 >>> 22) & 63) / 63.0F) * cell;
                    // Bits of the second hash: 0 to 7 radius, 8 to 15 streak length, 16 to 19 tone
                    // jitter of -0.07 to +0.08.
                    int h2 = BloodColors.hash(h1 ^ 0x5F3759DF);
                    float radius = class_3532.method_16439((h2 & 255) / 255.0F, DROP_MIN_RADIUS[n], DROP_MAX_RADIUS[n]);
                    float dx2 = px - cx;
                    float dy2 = py - cy;
                    float dz2 = pz - cz;
                    // Only the largest drops drip, and only once the density
                    // passes 0.35.
                    float streak = (n == 0) ? MAX_DRIP * Math.max(0.0F, direct - 0.35F) * (((h2 >>> 8) & 255) / 255.0F) : 0.0F;
                    // Streaks hang only below the drop centre, down to streak plus radius.
                    if (streak > 0.0F && dy2 < 0.0F && dy2 > -streak - radius) {
                        float span = streak + radius;
                        float horizontal = (float) Math.sqrt(dx2 * dx2 + dz2 * dz2);
                        // Width narrows from 0.45 radius at the centre to half that at the tail
                        // end.
                        float width = radius * 0.45F * (1.0F + (dy2 / span) * 0.5F);
                        if (horizontal < width) {
                            // Streak tone runs from 0.62 on the centre line to 0.82 at the edge.
                            float streakTone = 0.62F + 0.2F * horizontal / width;
                            best = best < 0.0F ? streakTone : Math.min(best, streakTone);
                        }
                    }
                    float along = dx2 * dir.x + dy2 * dir.y + dz2 * dir.z;
                    float perp2 = dx2 * dx2 + dy2 * dy2 + dz2 * dz2 - along * along;
                    // Distance along the direction is divided by STREAK, so blobs are 1.8 times
                    // longer along it.
                    float stretched = (float) Math.sqrt(Math.max(0.0F, perp2) + (along / STREAK) * (along / STREAK));
                    if (stretched < radius) {
                        // Blob tone runs from 0.45 at the centre to 0.85 at the edge, plus jitter.
                        float blobTone = 0.45F + 0.4F * stretched / radius + (((h2 >>> 16) & 15) - 7) * 0.01F;
                        best = best < 0.0F ? blobTone : Math.min(best, blobTone);
                    }
                }
            }
        }
        return best;
    }

    /** The armour slot a part belongs to, by the height of its centre. */
    private static int slot(BloodRestCuboid part, Matrix4f modelToBody, float top) {
        BloodBox box = part.box();
        Vector3f center = new Vector3f((box.minX() + box.maxX()) * 0.5F, (box.minY() + box.maxY()) * 0.5F,
                (box.minZ() + box.maxZ()) * 0.5F).div(16.0F);
        float y = modelToBody.transformPosition(part.matrix().transformPosition(center)).y;
        // top is floored at 0.1 to avoid dividing by zero. A centre at 1.5 with top 1.8 gives
        // 0.83, slot 3.
        float fraction = y / Math.max(0.1F, top);
        if (fraction >= 0.78F) {
            return 3;
        }
        if (fraction >= 0.45F) {
            return 2;
        }
        return fraction >= 0.18F ? 1 : 0;
    }
}
