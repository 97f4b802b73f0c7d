/*
 * Keeps the client copy of blood stains, both in the world and on structures, and draws them.
 * Packet handlers decode on the receiving thread and then apply the changes through
 * client.execute. WORLD holds world stains, and STRUCTURES holds one space per entity id. Each
 * client tick advances every stain. Two render stages then run update, which handles distance
 * release, flood scheduling and reveal, then collect, which chooses sections and their matrices,
 * then draw. A change of client world, or a disconnect, clears every space and resets the atlas.
 */
package lorvalin.hemodynamics.client.world;

import lorvalin.hemodynamics.blood.BloodNetworking;
import lorvalin.hemodynamics.blood.BloodStainSnapshot;
import lorvalin.hemodynamics.client.body.BloodBodySkinAtlas;
import lorvalin.hemodynamics.client.config.BloodGraphics;
import lorvalin.hemodynamics.client.event.WorldRenderContext;
import lorvalin.hemodynamics.client.event.WorldRenderEvents;
import lorvalin.hemodynamics.client.item.BloodItemBlood;
import lorvalin.hemodynamics.client.network.HemodynamicsClientNetworking;
import lorvalin.hemodynamics.compat.CreateCompat;
import lorvalin.hemodynamics.compat.SableCompat;
import lorvalin.hemodynamics.config.HemodynamicsConfig;
import lorvalin.hemodynamics.debug.BloodPerf;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.architectury.event.events.client.ClientTickEvent;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_291;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4604;
import net.minecraft.class_5944;
import net.minecraft.class_638;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector4f;

/** Client side of blood stain syncing and rendering. */
public final class BloodStainClient {
    /**
     * The rebuild limit is shared by both render stages in one frame, because only renderTimed
     * resets rebuilds. Structure sections get whatever budget the world pass left.
     */
    private static final int MAX_SECTION_REBUILDS_PER_FRAME = 6;

    /**
     * The world space uses -1 as its id, and structure spaces use their entity id.
     */
    private static final BloodStainSpace WORLD = new BloodStainSpace(-1);
    private static final Int2ObjectOpenHashMap<BloodStainSpace> STRUCTURES = new Int2ObjectOpenHashMap<>();
    /**
     * A scratch matrix that collect reuses for plot section poses.
     */
    private static final Matrix4d POSE = new Matrix4d();
    private static class_638 lastWorld;
    private static long clientTicks;
    private static int rebuilds;

    private BloodStainClient() {
    }

    static long ticks() {
        return clientTicks;
    }

    static class_638 world() {
        return lastWorld;
    }

    public static void blockChanged(class_2338 pos) {
        WORLD.blockChanged(pos);
    }

    public static void register() {
        // Each handler reads the buffer immediately and captures plain values, then runs
        // followWorld before applying them. This way, stains for a new world never mix with the
        // old world's stains.
        HemodynamicsClientNetworking.receiveFromServer(BloodNetworking.STAIN_CHUNK_PACKET, (client, buffer) -> {
            long chunk = buffer.method_10792();
            // When replace is set, everything stored for the chunk is dropped before the received
            // stains are added.
            boolean replace = buffer.readBoolean();
            List<BloodStainSnapshot> received = readStains(buffer);
            client.execute(() -> {
                followWorld(client.field_1687);
                acceptChunk(chunk, replace, received);
            });
        });
        HemodynamicsClientNetworking.receiveFromServer(BloodNetworking.STAIN_SYNC_PACKET, (client, buffer) -> {
            List<BloodStainSnapshot> received = readStains(buffer);
            client.execute(() -> {
                followWorld(client.field_1687);
                received.forEach(WORLD::accept);
            });
        });
        HemodynamicsClientNetworking.receiveFromServer(BloodNetworking.STAIN_REMOVE_PACKET, (client, buffer) -> {
            // Counts from the network are clamped to 0..MAX_STAINS_PER_PACKET, which bounds the
            // allocated arrays.
            int count = class_3532.method_15340(buffer.method_10816(), 0, BloodNetworking.MAX_STAINS_PER_PACKET);
            long[] ids = new long[count];
            boolean[] dissolved = new boolean[count];
            for (int index = 0; index < count; index++) {
                ids[index] = buffer.method_10792();
                dissolved[index] = buffer.readBoolean();
            }
            client.execute(() -> {
                followWorld(client.field_1687);
                // The dissolved flag is passed through for each id. The structure removal below
                // always passes false.
                for (int index = 0; index < count; index++) WORLD.remove(ids[index], dissolved[index]);
            });
        });
        HemodynamicsClientNetworking.receiveFromServer(BloodNetworking.STRUCTURE_STAIN_PACKET, (client, buffer) -> {
            int entityId = buffer.method_10816();
            boolean replace = buffer.readBoolean();
            List<BloodStainSnapshot> received = readStains(buffer);
            client.execute(() -> {
                followWorld(client.field_1687);
                // A space is created on the first packet for an entity, and replace empties it
                // before the received stains are added.
                BloodStainSpace space = STRUCTURES.computeIfAbsent(entityId, BloodStainSpace::new);
                if (replace) space.clear();
                received.forEach(space::accept);
            });
        });
        HemodynamicsClientNetworking.receiveFromServer(BloodNetworking.STRUCTURE_REMOVE_PACKET, (client, buffer) -> {
            int entityId = buffer.method_10816();
            int count = class_3532.method_15340(buffer.method_10816(), 0, BloodNetworking.MAX_STAINS_PER_PACKET);
            long[] ids = new long[count];
            for (int index = 0; index < count; index++) ids[index] = buffer.method_10792();
            client.execute(() -> {
                followWorld(client.field_1687);
                BloodStainSpace space = STRUCTURES.get(entityId);
                // Removals for an entity with no space are ignored.
                if (space != null) for (long id : ids) space.remove(id, false);
            });
        });
        HemodynamicsClientNetworking.receiveFromServer(BloodNetworking.STAIN_FORGET_PACKET, (client, buffer) -> {
            int count = class_3532.method_15340(buffer.method_10816(), 0, BloodNetworking.MAX_STAINS_PER_PACKET);
            long[] chunks = new long[count];
            for (int index = 0; index < count; index++) chunks[index] = buffer.method_10792();
            client.execute(() -> {
                followWorld(client.field_1687);
                for (long chunk : chunks) WORLD.removeChunk(chunk);
            });
        });
        ClientTickEvent.CLIENT_POST.register(BloodStainClient::tick);
        WorldRenderEvents.register(WorldRenderEvents.Stage.AFTER_BLOCK_ENTITIES, BloodStainClient::render);
        WorldRenderEvents.register(WorldRenderEvents.Stage.AFTER_TRANSLUCENT, BloodStainClient::renderStructures);
        HemodynamicsClientNetworking.onDisconnect(BloodStainClient::clear);
    }

    /**
     * Gives the totals of structure spaces, their stains, their stains' tiles, and their sections,
     * as one text line.
     */
    public static String structureSummary() {
        int stains = 0;
        int tiles = 0;
        int sections = 0;
        for (BloodStainSpace space : STRUCTURES.values()) {
            stains += space.stains.size();
            for (BloodClientStain stain : space.stains.values()) tiles += stain.tiles.size();
            sections += space.sections.size();
        }
        return STRUCTURES.size() + " structures, " + stains + " stains, " + tiles + " tiles, " + sections + " sections";
    }

    public static int stainCount() {
        int count = WORLD.stains.size();
        for (BloodStainSpace space : STRUCTURES.values()) count += space.stains.size();
        return count;
    }

    private static List<BloodStainSnapshot> readStains(class_2540 buffer) {
        int count = class_3532.method_15340(buffer.method_10816(), 0, BloodNetworking.MAX_STAINS_PER_PACKET);
        List<BloodStainSnapshot> received = new ArrayList<>(count);
        for (int index = 0; index < count; index++) received.add(BloodStainSnapshot.read(buffer));
        return received;
    }

    private static void acceptChunk(long chunk, boolean replace, List<BloodStainSnapshot> received) {
        // A replace first drops the chunk's current stains, so the packet becomes the chunk's full
        // contents.
        if (replace) WORLD.removeChunk(chunk);
        received.forEach(WORLD::accept);
    }

    private static void clear() {
        WORLD.clear();
        // Structure spaces are cleared one by one before the map is emptied, so each space's own
        // clear runs.
        STRUCTURES.values().forEach(BloodStainSpace::clear);
        STRUCTURES.clear();
        BloodStainAtlas.reset();
    }

    private static void tick(class_310 client) {
        long start = System.nanoTime();
        try {
            tickTimed(client);
        } finally {
            BloodPerf.CLIENT_TICK.end(start);
        }
    }

    private static void tickTimed(class_310 client) {
        // When client.method_1493() is true, the tick is not counted and no stain advances.
        if (client.method_1493()) return;
        clientTicks++;
        followWorld(client.field_1687);
        if (client.field_1687 == null) return;
        for (BloodClientStain stain : WORLD.stains.values()) stain.tick(client.field_1687);
        ObjectIterator<BloodStainSpace> structures = STRUCTURES.values().iterator();
        while (structures.hasNext()) {
            BloodStainSpace space = structures.next();
            // A structure space whose follow fails is cleared and then removed through the
            // iterator, so the loop keeps going safely.
            if (!space.follow(client.field_1687)) {
                space.clear();
                structures.remove();
                continue;
            }
            for (BloodClientStain stain : space.stains.values()) stain.tick(client.field_1687);
        }
    }

    private static void followWorld(class_638 world) {
        // Only an actual change of world object clears state. The atlases are prepared only when
        // the new world is not null.
        if (world == lastWorld) return;
        clear();
        lastWorld = world;
        if (world != null) {
            BloodStainAtlas.prepare();
            BloodBodySkinAtlas.prepare();
            BloodItemBlood.prepare();
        }
    }

    private static void render(WorldRenderContext context) {
        long start = System.nanoTime();
        try {
            renderTimed(context);
        } finally {
            BloodPerf.CLIENT_WORLD_RENDER.end(start);
        }
    }

    private static void renderTimed(WorldRenderContext context) {
        // The rebuild budget is reset before the early return, so the structure stage still starts
        // from zero on frames where world stains are skipped.
        rebuilds = 0;
        class_638 world = context.world();
        // Because && binds tighter than ||, the pass is skipped when rendering is off, when there
        // is no world, or when the world space has no stains, sections or spinners.
        if (!HemodynamicsConfig.get().renderBlood || world == null || WORLD.stains.isEmpty()
                && WORLD.sections.isEmpty() && WORLD.spinners.isEmpty()) return;
        class_243 camera = context.camera().method_19326();
        class_4604 frustum = context.frustum();
        float tickDelta = context.tickDelta();
        update(WORLD, world, camera, frustum, tickDelta);
        List<BloodStainSection> visible = new ArrayList<>();
        collect(WORLD, world, context.viewMatrix(), camera, frustum, tickDelta, visible);
        draw(visible);
    }

    private static void renderStructures(WorldRenderContext context) {
        long start = System.nanoTime();
        try {
            class_638 world = context.world();
            if (STRUCTURES.isEmpty() || !HemodynamicsConfig.get().renderBlood || world == null) return;
            class_243 camera = context.camera().method_19326();
            float tickDelta = context.tickDelta();
            Matrix4f view = context.viewMatrix();
            List<BloodStainSection> visible = new ArrayList<>();
            Iterator<BloodStainSpace> iterator = STRUCTURES.values().iterator();
            while (iterator.hasNext()) {
                BloodStainSpace space = iterator.next();
                update(space, world, camera, context.frustum(), tickDelta);
                collect(space, world, view, camera, context.frustum(), tickDelta, visible);
            }
            draw(visible);
        } finally {
            BloodPerf.CLIENT_WORLD_RENDER.end(start);
        }
    }

    /**
     * The multiply layer is drawn for every visible section first, then the gloss layer.
     */
    private static void draw(List<BloodStainSection> visible) {
        if (visible.isEmpty()) return;
        drawPass(BloodStainAtlas.multiplyLayer(), visible, false);
        drawPass(BloodStainAtlas.glossLayer(), visible, true);
    }

    private static void update(
        BloodStainSpace space,
        class_638 world,
        class_243 camera,
        class_4604 frustum,
        float tickDelta
    ) {
        // Distances are compared as squares. For example, a stain distance of 64 releases stains
        // beyond 88 blocks (7744) and reveals stains within 64 blocks (4096). Stains in between
        // are kept but not advanced this frame.
        double renderDistance = BloodGraphics.get().stainDistance.blocks;
        double releaseDistance = renderDistance + 24.0;
        Iterator<BloodClientStain> iterator = space.stains.values().iterator();
        while (iterator.hasNext()) {
            BloodClientStain stain = iterator.next();
            double distance = stain.worldOrigin(world, tickDelta).method_1025(camera);
            if (distance > releaseDistance * releaseDistance) {
                stain.release();
                continue;
            }
            if (distance > renderDistance * renderDistance) continue;
            stain.collect();
            // Coat stains are drawn by drawCoat and never take the flood path.
            if (stain.coat()) {
                stain.drawCoat(world);
                continue;
            }
            // A flood is scheduled only if the stain needs one and the global canFlood gate allows
            // it. The stain must also be moving, or there must be no frustum, or its reach must be
            // in view. In the world space, world.method_22340 must also accept the block at the
            // stain's origin.
            if (stain.needsFlood()
                    && BloodClientStain.canFlood()
                    && (frustum == null || stain.moving() || frustum.method_23093(stain.reach))
                    && (!space.isWorld() || world.method_22340(class_2338.method_49638(stain.snapshot.origin())))) {
                stain.schedule(world);
            }
            if (stain.pixels != null) stain.reveal(world, tickDelta);
        }
    }

    private static void collect(
        BloodStainSpace space,
        class_638 world,
        Matrix4f view,
        class_243 camera,
        class_4604 frustum,
        float tickDelta,
        List<BloodStainSection> visible
    ) {
        for (Long2ObjectOpenHashMap<BloodStainSection> map : List.of(space.sections, space.spinners)) {
            // Sections with no tiles that are not dirty are closed and removed before any drawing.
            map.values().removeIf(candidate -> {
                if (candidate.tiles.isEmpty() && !candidate.dirty) {
                    candidate.close();
                    return true;
                }
                return false;
            });
        }
        if (space.sections.isEmpty() && space.spinners.isEmpty()
                || !space.prepareFrame(view, camera, tickDelta)) return;
        // The cull radius is the stain distance plus 14 blocks, squared. For example, 64 gives 78²
        // = 6084.
        double reach = (BloodGraphics.get().stainDistance.blocks + 14.0)
                * (BloodGraphics.get().stainDistance.blocks + 14.0);
        Vector4f middle = new Vector4f();
        List<BloodStainSection> all = new ArrayList<>(space.sections.values());
        all.addAll(space.spinners.values());
        for (BloodStainSection section : all) {
            // Dirty sections beyond the frame budget stay dirty and are rebuilt on a later frame.
            if (section.dirty && rebuilds < MAX_SECTION_REBUILDS_PER_FRAME) {
                section.rebuild();
                rebuilds++;
            }
            // Sections without multiply content are skipped completely, so their gloss is not
            // drawn either.
            if (!section.hasMultiply) continue;
            if (!space.isWorld()) {
                section.draw.set(space.base).translate(section.originX, section.originY, section.originZ);
                // The section centre (8,8,8,1) is carried through draw. Its squared length minus
                // the 1 from w gives the squared distance from draw's origin.
                if (middle.set(8, 8, 8, 1).mul(section.draw).lengthSquared() - 1.0f > reach) continue;
            } else if (section.plot) {
                // The pose is looked up by the section's chunk coordinates (origin >> 4). A null
                // pose skips the section.
                Matrix4d pose = SableCompat.renderMatrix(
                    section.originX >> 4,
                    section.originZ >> 4,
                    tickDelta,
                    POSE
                );
                if (pose == null) continue;
                class_243 center = section.box.method_1005();
                Vector3d at = pose.transformPosition(new Vector3d(center.field_1352, center.field_1351, center.field_1350));
                if (camera.method_1028(at.x, at.y, at.z) > reach) continue;
                // The pose is shifted by the camera position and then by the section origin before
                // being combined with view, so vertices stay relative to the section.
                pose.translateLocal(-camera.field_1352, -camera.field_1351, -camera.field_1350)
                    .translate(section.originX, section.originY, section.originZ);
                section.draw.set(view).mul(new Matrix4f(pose));
            } else {
                if (section.box.method_1005().method_1025(camera) > reach
                        || frustum != null && !frustum.method_23093(section.box)) continue;
                // The origin minus the camera is computed in double and only then cast to float,
                // which keeps the translation small.
                section.draw.set(view).translate(
                    (float) (section.originX - camera.field_1352),
                    (float) (section.originY - camera.field_1351),
                    (float) (section.originZ - camera.field_1350)
                );
                if (section.spinBlock != null) {
                    float angle = CreateCompat.spinAngle(
                        world.method_8321(section.spinBlock),
                        section.spinBlock,
                        section.spinAxis
                    );
                    float middleX = section.spinBlock.method_10263() - section.originX + 0.5f;
                    float middleY = section.spinBlock.method_10264() - section.originY + 0.5f;
                    float middleZ = section.spinBlock.method_10260() - section.originZ + 0.5f;
                    // Moving to the spin block's centre, rotating, and moving back makes the
                    // rotation pivot at that block's centre, measured from the section origin.
                    section.draw.translate(middleX, middleY, middleZ);
                    switch (section.spinAxis) {
                        case field_11048 -> section.draw.rotateX(angle);
                        case field_11052 -> section.draw.rotateY(angle);
                        case field_11051 -> section.draw.rotateZ(angle);
                    }
                    section.draw.translate(-middleX, -middleY, -middleZ);
                }
            }
            visible.add(section);
        }
    }

    private static void drawPass(
        class_1921 layer,
        List<BloodStainSection> sections,
        boolean gloss
    ) {
        // method_23516 and method_23518 bracket the pass, and both run even when
        // RenderSystem.getShader() is null and nothing is drawn.
        layer.method_23516();
        class_5944 shader = RenderSystem.getShader();
        if (shader != null) {
            Matrix4f projection = RenderSystem.getProjectionMatrix();
            for (BloodStainSection section : sections) {
                class_291 buffer = gloss ? section.gloss : section.multiply;
                // A section is skipped if it has no buffer for this pass or if its flag for this
                // pass is false.
                if (buffer == null || (gloss ? !section.hasGloss : !section.hasMultiply)) continue;
                buffer.method_1353();
                buffer.method_34427(section.draw, projection, shader);
            }
            class_291.method_1354();
        }
        layer.method_23518();
    }

}
