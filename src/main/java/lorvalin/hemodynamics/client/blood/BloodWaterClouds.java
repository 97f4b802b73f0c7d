/*
 * Spawns, simulates and draws short-lived blood clouds in water on the client. Dissolving stains,
 * droplets and direct plumes all go through emit. Emit drops births outside water, too far from
 * the camera or too faint, merges a birth into a nearby young cloud of the same type, and
 * otherwise adds a new cloud, evicting the oldest when the list is full. Each client tick ages
 * every cloud and moves its puffs with the water flow, and a cloud ends when its life runs out or
 * all its puffs have left the water. Two render passes read the shared CLOUDS list: camera-facing
 * puff quads after entities, and flat slicks at the sampled water surface after translucent
 * geometry, both drawn with one texture generated on first render.
 */
package lorvalin.hemodynamics.client.blood;

import lorvalin.hemodynamics.Hemodynamics;
import lorvalin.hemodynamics.blood.BloodBlob;
import lorvalin.hemodynamics.blood.BloodStainSnapshot;
import lorvalin.hemodynamics.blood.BloodType;
import lorvalin.hemodynamics.client.compat.ClientCompat;
import lorvalin.hemodynamics.client.config.BloodGraphics;
import lorvalin.hemodynamics.client.event.WorldRenderContext;
import lorvalin.hemodynamics.client.event.WorldRenderEvents;
import lorvalin.hemodynamics.client.network.HemodynamicsClientNetworking;
import lorvalin.hemodynamics.client.render.BloodRenderLayers;
import lorvalin.hemodynamics.config.HemodynamicsConfig;

import dev.architectury.event.events.client.ClientTickEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_3610;
import net.minecraft.class_638;
import net.minecraft.class_761;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side clouds of blood released in water. Each cloud is a few soft puffs that drift with
 * the water flow and fade out, plus a slick drawn on the water surface above it when one is found.
 */
public final class BloodWaterClouds {
    /**
     * Most clouds alive at once. Births close to a young cloud of the same type merge into it
     * instead of opening another.
     */
    private static final int MAX_CLOUDS = 48;

    /**
     * Puffs per cloud.
     */
    private static final int PUFFS = 4;

    /**
     * Width and height of the generated cloud texture.
     */
    private static final int TEXTURE_SIZE = 64;

    /** Carrier blobs summed into the texture alpha. */
    private static final int LUMPS = 9;

    /**
     * Fixed seed, so the lump layout, and with it the cloud texture, comes out the same on every
     * run.
     */
    private static final long LUMP_SEED = 1592635661L;

    /**
     * A birth within 0.6 blocks (0.6² = 0.36) of a young cloud's center merges into that cloud.
     */
    private static final double MERGE_DISTANCE_SQUARED = 0.36;

    /**
     * Births farther than this from the camera are dropped; the check compares squared distance
     * against 64² = 4096.
     */
    private static final double RENDER_DISTANCE = 64.0;

    private static final class_2960 TEXTURE_ID = Hemodynamics.id("dynamic/blood_cloud");

    /**
     * Shared by the tick and both render passes. List order matters only for eviction ties, where
     * the earliest-added of the oldest clouds is removed.
     */
    private static final List<Cloud> CLOUDS = new ArrayList<>();

    /**
     * Decorative only.
     */
    private static final Random RANDOM = new Random();

    /**
     * Null until the first render pass calls prepare, which also creates both layers; the layers
     * stay null until then too.
     */
    private static class_1043 texture;

    private static class_1921 puffLayer;

    private static class_1921 slickLayer;

    private BloodWaterClouds() {
    }

    public static void register() {
        ClientTickEvent.CLIENT_POST.register(BloodWaterClouds::tick);
        WorldRenderEvents.register(WorldRenderEvents.Stage.AFTER_ENTITIES, BloodWaterClouds::renderPuffs);
        WorldRenderEvents.register(WorldRenderEvents.Stage.AFTER_TRANSLUCENT, BloodWaterClouds::renderSlicks);
        HemodynamicsClientNetworking.onDisconnect(CLOUDS::clear);
    }

    /**
     * Turns a stain dissolving in water into a cloud sized by the area of its blobs, just off the
     * stained face.
     */
    public static void dissolveStain(BloodStainSnapshot stain) {
        float amount = 0.0F;

        for (BloodBlob blob : stain.blobs()) {
            // Area-like weight: a blob of radius 0.2 adds 0.2 × 0.2 × 9 = 0.36.
            amount += blob.radius() * blob.radius() * 9.0F;
        }

        // The cloud is born a quarter block out from the stained face and drifts slowly away from
        // it. Its amount is 0.4 plus the blob weight, capped at 3, so two radius-0.2 blobs give
        // 0.4 + 0.72 = 1.12.
        class_243 point = stain.origin().method_1019(class_243.method_24954(stain.face().method_10163()).method_1021(0.25));
        emit(point, class_243.method_24954(stain.face().method_10163()).method_1021(0.02), Math.min(3.0F, 0.4F + amount), stain.type());
    }

    /**
     * A cloud left by a droplet in water, carried along with part of the droplet's velocity.
     */
    static void droplet(class_243 point, double velocityX, double velocityY, double velocityZ, float size, BloodType type) {
        // The cloud amount is six times the droplet size, and the cloud keeps 30% of the droplet
        // velocity.
        emit(point, new class_243(velocityX, velocityY, velocityZ).method_1021(0.3), size * 6.0F, type);
    }

    /**
     * A still cloud for blood released directly in water.
     */
    public static void plume(class_243 point, float amount, BloodType type) {
        emit(point, class_243.field_1353, amount, type);
    }

    private static void emit(class_243 point, class_243 motion, float amount, BloodType type) {
        class_310 client = class_310.method_1551();
        class_638 world = client.field_1687;
        // The graphics multiplier is applied before the threshold, so a low setting can drop faint
        // births entirely.
        amount *= BloodGraphics.get().waterClouds.multiplier;

        if (world == null
                || !HemodynamicsConfig.get().renderBlood
                || amount <= 0.01F
                || !world.method_8316(class_2338.method_49638(point)).method_15767(class_3486.field_15517)
                || client.field_1773.method_19418().method_19326().method_1025(point) > RENDER_DISTANCE * RENDER_DISTANCE) {
            return;
        }

        // Only clouds younger than 12 ticks can take a merge, so an older cloud is never
        // strengthened again. Merging an amount of 8 adds cbrt(8) × 0.15 = 0.3 strength, capped at
        // 1.
        for (Cloud cloud : CLOUDS) {
            if (cloud.age < 12 && cloud.type == type && cloud.center().method_1025(point) < MERGE_DISTANCE_SQUARED) {
                cloud.strength = Math.min(1.0F, cloud.strength + (float) Math.cbrt(amount) * 0.15F);
                return;
            }
        }

        // At MAX_CLOUDS the cloud with the highest age is evicted before the new one is added.
        // With equal ages the first one in the list is removed, because only a strictly greater
        // age replaces the candidate.
        if (CLOUDS.size() >= MAX_CLOUDS) {
            Cloud oldest = CLOUDS.get(0);

            for (Cloud cloud : CLOUDS) {
                if (cloud.age > oldest.age) {
                    oldest = cloud;
                }
            }

            CLOUDS.remove(oldest);
        }

        // Each cloud gets its own seed, so its puff offsets, life and slick shape are fixed at
        // birth.
        CLOUDS.add(new Cloud(world, point, motion, amount, type, RANDOM.nextLong()));
    }

    private static void tick(class_310 client) {
        class_638 world = client.field_1687;

        // Without a world nothing can be sampled, so all clouds are discarded.
        if (world == null) {
            CLOUDS.clear();
            return;
        }

        Iterator<Cloud> iterator = CLOUDS.iterator();

        while (iterator.hasNext()) {
            Cloud cloud = iterator.next();

            // Cloud.tick returns false once the cloud's life is over or it has no puffs left.
            if (!cloud.tick(world)) {
                iterator.remove();
            }
        }
    }

    private static void renderPuffs(WorldRenderContext context) {
        if (CLOUDS.isEmpty() || !HemodynamicsConfig.get().renderBlood) {
            return;
        }

        // Builds the texture and both layers on first use; both passes call this, so it runs in
        // whichever pass comes first.
        prepare();
        class_243 camera = context.camera().method_19326();
        Quaternionf facing = context.camera().method_23767();
        Matrix4f matrix = context.matrixStack().method_23760().method_23761();
        float tickDelta = context.tickDelta();
        puffLayer.method_23516();
        class_287 buffer = ClientCompat.begin(class_293.class_5596.field_27382, puffLayer.method_23031());
        Vector3f corner = new Vector3f();

        for (Cloud cloud : CLOUDS) {
            for (Puff puff : cloud.puffs) {
                // A puff with alpha at or below 0.004, about one 255th, is skipped and emits no
                // vertices.
                float alpha = puff.opacity(cloud, tickDelta);

                if (alpha <= 0.004F) {
                    continue;
                }

                // The position is interpolated between the last two ticks and then taken relative
                // to the camera, because the vertices are given in camera-relative coordinates.
                class_243 at = puff.previous.method_35590(puff.position, tickDelta).method_1020(camera);
                float radius = puff.radius(cloud, tickDelta);
                float spin = puff.phase + (cloud.age + tickDelta) * puff.spin;
                int alphaByte = Math.round(alpha * 255.0F);
                // Unit square corners, with texture coordinates u and v in the last two slots. The
                // corners are spun in the quad plane, squashed to 0.82 of the height, then turned
                // by the camera rotation so the puff faces the viewer.
                float[][] quad = {
                        {-1.0F, -1.0F, 0.0F, 1.0F},
                        {-1.0F, 1.0F, 0.0F, 0.0F},
                        {1.0F, 1.0F, 1.0F, 0.0F},
                        {1.0F, -1.0F, 1.0F, 1.0F}
                };

                for (float[] point : quad) {
                    float cos = class_3532.method_15362(spin);
                    float sin = class_3532.method_15374(spin);
                    corner.set((point[0] * cos - point[1] * sin) * radius, (point[0] * sin + point[1] * cos) * radius * 0.82F, 0.0F);
                    facing.transform(corner);
                    ClientCompat.endVertex(buffer.method_22918(matrix, (float) at.field_1352 + corner.x, (float) at.field_1351 + corner.y, (float) at.field_1350 + corner.z)
                            .method_1336(cloud.color[0], cloud.color[1], cloud.color[2], alphaByte)
                            .method_22913(point[2], point[3])
                            .method_60803(puff.light));
                }
            }
        }

        ClientCompat.draw(buffer);
        puffLayer.method_23518();
    }

    private static void renderSlicks(WorldRenderContext context) {
        if (CLOUDS.isEmpty() || !HemodynamicsConfig.get().renderBlood) {
            return;
        }

        prepare();
        class_243 camera = context.camera().method_19326();
        Matrix4f matrix = context.matrixStack().method_23760().method_23761();
        float tickDelta = context.tickDelta();
        slickLayer.method_23516();
        class_287 buffer = ClientCompat.begin(class_293.class_5596.field_27382, slickLayer.method_23031());

        for (Cloud cloud : CLOUDS) {
            float alpha = cloud.slickOpacity(tickDelta);

            // A cloud with no surface found at birth has no slick.
            if (Double.isNaN(cloud.surface) || alpha <= 0.004F) {
                continue;
            }

            class_243 center = cloud.center();
            float radius = cloud.slickRadius(tickDelta);
            float cos = class_3532.method_15362(cloud.slickAngle);
            float sin = class_3532.method_15374(cloud.slickAngle);
            int alphaByte = Math.round(alpha * 255.0F);
            // The slick sits 0.012 above the sampled surface, at one fixed height for the whole
            // quad.
            float y = (float) (cloud.surface + 0.012 - camera.field_1351);
            float[][] quad = {
                    {-1.0F, -1.0F, 0.0F, 0.0F},
                    {-1.0F, 1.0F, 0.0F, 1.0F},
                    {1.0F, 1.0F, 1.0F, 1.0F},
                    {1.0F, -1.0F, 1.0F, 0.0F}
            };

            for (float[] point : quad) {
                // Corners are scaled by the radius, squashed along one axis by slickSquash, then
                // rotated by slickAngle in the horizontal plane around the cloud center.
                float u = point[0] * radius;
                float v = point[1] * radius * cloud.slickSquash;
                // Slicks use four-fifths of the cloud colour.
                ClientCompat.endVertex(buffer.method_22918(matrix, (float) (center.field_1352 - camera.field_1352) + u * cos - v * sin, y, (float) (center.field_1350 - camera.field_1350) + u * sin + v * cos)
                        .method_1336(cloud.color[0] * 4 / 5, cloud.color[1] * 4 / 5, cloud.color[2] * 4 / 5, alphaByte)
                        .method_22913(point[2], point[3])
                        .method_60803(cloud.light));
            }
        }

        ClientCompat.draw(buffer);
        slickLayer.method_23518();
    }

    private static void prepare() {
        if (texture != null) {
            return;
        }

        // A 64×64 image whose alpha is a soft cluster of Gaussian lumps and whose colour is white,
        // so the vertex colour alone tints puffs and slicks.
        texture = new class_1043(TEXTURE_SIZE, TEXTURE_SIZE, false);
        class_1011 image = texture.method_4525();
        Random placing = new Random(LUMP_SEED);
        double[][] lumps = new double[LUMPS][];

        for (int index = 0; index < LUMPS; index++) {
            // Each lump is centred within half a unit of the middle, in the -1..1 sprite space,
            // and has a width between 0.12 and 0.28.
            double heading = placing.nextDouble() * Math.PI * 2.0;
            double out = placing.nextDouble() * 0.5;
            lumps[index] = new double[]{Math.cos(heading) * out, Math.sin(heading) * out, 0.12 + placing.nextDouble() * 0.16};
        }

        for (int y = 0; y < TEXTURE_SIZE; y++) {
            for (int x = 0; x < TEXTURE_SIZE; x++) {
                // Pixel centres are mapped to -1..1; for x = 0, px = 0.5 / 64 × 2 − 1 ≈ -0.984.
                double px = (x + 0.5) / TEXTURE_SIZE * 2.0 - 1.0;
                double py = (y + 0.5) / TEXTURE_SIZE * 2.0 - 1.0;
                double field = 0.0;

                for (double[] lump : lumps) {
                    field += Math.exp(-(class_3532.method_33723(px - lump[0]) + class_3532.method_33723(py - lump[1])) / (lump[2] * lump[2]));
                }

                // The summed lumps give one soft blob; the border fades it out near the sprite's
                // edges and the grain adds slight per-pixel noise.
                double solid = 1.0 - Math.exp(-field * 1.4);
                // Alpha falls to zero over the outer sixth of the sprite: at px = 0.9 the border
                // factor is (1 − 0.9) × 6 = 0.6.
                double border = class_3532.method_15350((1.0 - Math.max(Math.abs(px), Math.abs(py))) * 6.0, 0.0, 1.0);
                double grain = 0.85 + 0.15 * ((BloodColors.hash(x * 73 + y * 9151) & 255) / 255.0);
                int alpha = (int) Math.round(solid * border * grain * 255.0);
                // Alpha goes in the top byte, with white in the other three.
                image.method_4305(x, y, (alpha << 24) | 0xFFFFFF);
            }
        }

        texture.method_4524();
        // The texture is uploaded and registered under TEXTURE_ID before the layers that refer to
        // that id are created.
        class_310.method_1551().method_1531().method_4616(TEXTURE_ID, texture);
        puffLayer = BloodRenderLayers.cloudPuffs(TEXTURE_ID);
        slickLayer = BloodRenderLayers.cloudSlicks(TEXTURE_ID);
    }

    private static final class Cloud {
        private final List<Puff> puffs = new ArrayList<>(PUFFS);
        /**
         * Lifetime in ticks, between 90 and 129, drawn from the cloud's seed.
         */
        private final int life;

        /**
         * Y of the water surface above the cloud's birth point, or NaN when none was found.
         * Sampled once at birth.
         */
        private final double surface;

        /**
         * Random heading for the whole cloud's slick.
         */
        private final float slickAngle;

        /**
         * Scales the slick along one axis by 0.7 to 0.95, so slicks are ellipses.
         */
        private final float slickSquash;
        /**
         * Between 0 and 1. It drives puff size, puff opacity and slick size, and merges can raise
         * it after birth.
         */
        private float strength;
        private int age;
        /**
         * Sampled at birth and then every 10 ticks at the center, and copied to each puff.
         */
        private int light;
        private final BloodType type;
        private final int[] color;

        private Cloud(class_638 world, class_243 point, class_243 motion, float amount, BloodType type, long seed) {
            Random random = new Random(seed);
            this.type = type;
            color = BloodColors.cloud(type);
            // An amount of 1 gives a strength of 0.5; an amount of 8 gives cbrt(8) × 0.5 = 1, the
            // cap.
            strength = Math.min(1.0F, (float) Math.cbrt(amount) * 0.5F);
            life = 90 + random.nextInt(40);
            surface = surfaceAbove(world, class_2338.method_49638(point));
            slickAngle = random.nextFloat() * (float) (Math.PI * 2.0);
            slickSquash = 0.7F + random.nextFloat() * 0.25F;
            light = class_761.method_23794(world, class_2338.method_49638(point));

            for (int index = 0; index < PUFFS; index++) {
                class_243 offset = new class_243(random.nextGaussian() * 0.12, random.nextGaussian() * 0.06, random.nextGaussian() * 0.12);
                // Later puffs take more of the birth motion (0.5, 0.65, 0.8, 0.95), so they spread
                // out along it. Each also gets a small random horizontal push.
                class_243 velocity = motion.method_1021(0.5 + index * 0.15).method_1031(random.nextGaussian() * 0.006, 0.0, random.nextGaussian() * 0.006);
                puffs.add(new Puff(point.method_1019(offset), velocity, random));
            }
        }

        /**
         * Y of the top of the water column above {@code start}, searching up to four blocks, or
         * NaN when {@code start} is not water or no surface is found within reach.
         */
        private static double surfaceAbove(class_638 world, class_2338 start) {
            class_2338.class_2339 cursor = start.method_25503();

            for (int step = 0; step < 4; step++) {
                class_3610 fluid = world.method_8316(cursor);

                if (!fluid.method_15767(class_3486.field_15517)) {
                    // A start outside water has no surface; otherwise the bottom of the first
                    // non-water block is taken as the surface.
                    return step == 0 ? Double.NaN : cursor.method_10264();
                }

                if (!world.method_8316(cursor.method_10084()).method_15767(class_3486.field_15517)) {
                    // When the block above is not water, this block holds the surface, so its
                    // fluid height is added to its Y.
                    return cursor.method_10264() + fluid.method_15763(world, cursor);
                }

                cursor.method_10100(0, 1, 0);
            }

            return Double.NaN;
        }

        private class_243 center() {
            // The first puff stands for the whole cloud; if it leaves the water, the next one
            // takes over.
            return puffs.isEmpty() ? class_243.field_1353 : puffs.get(0).position;
        }

        private boolean tick(class_638 world) {
            if (++age > life) {
                return false;
            }

            // Light is resampled only every 10 ticks, and all puffs share the cloud's value.
            if (age % 10 == 0 && !puffs.isEmpty()) {
                light = class_761.method_23794(world, class_2338.method_49638(center()));
            }

            Iterator<Puff> iterator = puffs.iterator();

            while (iterator.hasNext()) {
                Puff puff = iterator.next();

                if (!puff.tick(world, this)) {
                    iterator.remove();
                }
            }

            for (Puff puff : puffs) {
                puff.light = light;
            }

            return !puffs.isEmpty();
        }

        private float slickOpacity(float tickDelta) {
            // The slick stays invisible for the first 8 ticks, fades in over the next 30% of the
            // remaining life, then fades out quadratically. With a life of 108, t reaches 0.3 at
            // age 38, where alpha peaks at (0.14 + 0.22 × strength) × 0.49.
            float t = class_3532.method_15363((age + tickDelta - 8.0F) / (life - 8.0F), 0.0F, 1.0F);
            float grow = class_3532.method_15363(t / 0.3F, 0.0F, 1.0F);
            return (0.14F + strength * 0.22F) * grow * (1.0F - t) * (1.0F - t);
        }

        private float slickRadius(float tickDelta) {
            float t = class_3532.method_15363((age + tickDelta) / life, 0.0F, 1.0F);
            // Grows from 0.45 to 1 of its full size with the square root of age over life, so most
            // of the growth comes early.
            return (0.3F + strength * 0.9F) * (0.45F + 0.55F * (float) Math.sqrt(t));
        }
    }

    private static final class Puff {
        private class_243 position;
        private class_243 previous;
        private class_243 velocity;
        private final float phase;
        /**
         * Radians per tick, within ±0.01.
         */
        private final float spin;
        private int light;

        private Puff(class_243 position, class_243 velocity, Random random) {
            this.position = position;
            this.previous = position;
            this.velocity = velocity;
            phase = random.nextFloat() * (float) (Math.PI * 2.0);
            spin = (random.nextFloat() - 0.5F) * 0.02F;
        }

        private boolean tick(class_638 world, Cloud cloud) {
            previous = position;
            class_2338 block = class_2338.method_49638(position);
            class_3610 fluid = world.method_8316(block);

            // A puff that starts a tick outside water is removed.
            if (!fluid.method_15767(class_3486.field_15517)) {
                return false;
            }

            class_243 flow = fluid.method_15758(world, block);
            double curl = Math.sin(cloud.age * 0.09 + phase) * 0.0015;
            // Damped drift along the water flow, with a slight rise and a slow sideways curl.
            velocity = velocity.method_1021(0.9).method_1019(flow.method_1021(0.014)).method_1031(Math.cos(phase) * curl, 0.0012, Math.sin(phase) * curl);
            class_243 next = position.method_1019(velocity);

            // Keep the puff below the surface found at the cloud's birth.
            if (!Double.isNaN(cloud.surface)) {
                next = new class_243(next.field_1352, Math.min(next.field_1351, cloud.surface - 0.15), next.field_1350);
            }

            // A move into a non-water block is refused: the puff stays where it is and its
            // velocity reverses at 30%, so it bounces back.
            if (world.method_8316(class_2338.method_49638(next)).method_15767(class_3486.field_15517)) {
                position = next;
            } else {
                velocity = velocity.method_1021(-0.3);
            }

            return true;
        }

        private float radius(Cloud cloud, float tickDelta) {
            // The radius grows from 0.55 to 1.3 times a base of 0.2 + 0.45 × strength. With
            // strength 1 that is about 0.36 at birth and about 0.85 at full life.
            float t = (cloud.age + tickDelta) / cloud.life;
            return (0.2F + cloud.strength * 0.45F) * (0.55F + 0.75F * (float) Math.sqrt(class_3532.method_15363(t, 0.0F, 1.0F)));
        }

        private float opacity(Cloud cloud, float tickDelta) {
            float t = class_3532.method_15363((cloud.age + tickDelta) / cloud.life, 0.0F, 1.0F);
            // Fades in over the first 4 ticks and out quadratically over the life, with a peak
            // alpha of 0.28 + 0.4 × strength.
            float appear = class_3532.method_15363((cloud.age + tickDelta) / 4.0F, 0.0F, 1.0F);
            return (0.28F + cloud.strength * 0.4F) * appear * (1.0F - t) * (1.0F - t);
        }
    }
}
