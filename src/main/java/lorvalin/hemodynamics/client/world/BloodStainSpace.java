package lorvalin.hemodynamics.client.world;

import lorvalin.hemodynamics.blood.BloodStainSnapshot;
import lorvalin.hemodynamics.client.blood.BloodWaterClouds;
import lorvalin.hemodynamics.compat.CreateCompat;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.lang.reflect.Method;

import net.minecraft.class_1297;
import net.minecraft.class_1922;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_4076;
import net.minecraft.class_4587;
import net.minecraft.class_638;
import net.minecraft.class_761;

import org.joml.Matrix4f;

/**
 * The client-side stains and sections of one render space — the world, or one
 * contraption entity. Contraption spaces follow their entity each frame and read
 * blocks through the contraption's block view (CreateCompat).
 */
final class BloodStainSpace {
    /** The followed contraption entity id — negative for the world space. */
    private final int entityId;
    /** Live stains by id. */
    final Long2ObjectOpenHashMap<BloodClientStain> stains = new Long2ObjectOpenHashMap<>();
    /** Stain ids by chunk, for unload and block-change routing. */
    private final Long2ObjectOpenHashMap<LongOpenHashSet> byChunk = new Long2ObjectOpenHashMap<>();
    /**
     * Keyed by the packed chunk-section position of each tile's block.
     */
    final Long2ObjectOpenHashMap<BloodStainSection> sections = new Long2ObjectOpenHashMap<>();
    /** Rotation-baked sections for moving parts, keyed by pivot-block key. */
    final Long2ObjectOpenHashMap<BloodStainSection> spinners = new Long2ObjectOpenHashMap<>();

    /** The contraption entity of this space, or null for the world. */
    class_1297 entity;
    /** The contraption's block view; null falls back to the world. */
    class_1922 blocks;
    /**
     * This is a sum over entries, so the hash does not depend on the map's iteration order.
     */
    private int blockHash;
    final Matrix4f base = new Matrix4f();

    BloodStainSpace(int entityId) {
        this.entityId = entityId;
    }

    boolean isWorld() {
        return entityId < 0;
    }

    /** The block view this space reads; the world for the world space. */
    class_1922 blocks(class_638 world) {
        return isWorld() || blocks == null ? world : blocks;
    }

    /**
     * Binds the space to its entity, returning false when the entity is gone or not a
     * contraption. Every fortieth tick (offset by the entity id) the contraption's blocks
     * are hashed, and a changed hash replaces the block view and refloods every stain.
     */
    boolean follow(class_638 world) {
        var found = world.method_8469(entityId);
        if (found == null || !CreateCompat.isContraption(found)) return false;
        this.entity = found;
        // The first call always hashes. After that it hashes every 40 ticks, staggered by entity
        // id so contraptions rehash on different ticks.
        if (blocks == null || (BloodStainClient.ticks() + entityId) % 40 == 0) {
            var lookup = CreateCompat.blocks(found);
            int hash = 0;
            // Each entry adds key hash times 31 XOR the identity hash of the value's comp_1342. A
            // different instance counts as a change even if it is equal.
            for (var entry : lookup.entrySet()) hash += entry.getKey().hashCode() * 31
                ^ System.identityHashCode(entry.getValue().comp_1342());
            if (blocks == null || hash != blockHash) {
                blockHash = hash;
                blocks = CreateCompat.view(found);
                // Reflood every stain against the new block view.
                stains.values().forEach(stain -> stain.floodAll = true);
            }
        }
        return true;
    }

    /** The light a face should sample: the world's, or one sampled through the contraption. */
    int light(class_638 world, class_2338 front) {
        // For a contraption, the front block's centre is carried into world space, and light is
        // read from the world block containing that point. With no entity bound, the local centre
        // is used as is.
        if (isWorld()) return class_761.method_23794(world, front);
        var at = entity == null ? class_243.method_24953(front)
            : CreateCompat.toWorld(entity, class_243.method_24953(front), 1.0F);
        return class_761.method_23794(world, class_2338.method_49638(at));
    }

    /** The section a tile lands in: its block's chunk section. */
    BloodStainSection section(class_2338 block) {
        // The shift floors negative coordinates, so block -1 lands in section -1, not 0.
        return sections.computeIfAbsent(class_4076.method_18685(
            block.method_10263() >> 4, block.method_10264() >> 4, block.method_10260() >> 4),
            BloodStainSection::new);
    }

    /** The section a rotating part's block lands in, baked around the block's own pivot. */
    BloodStainSection spinner(class_2338 block, class_2350.class_2351 axis) {
        // Each rotating block gets its own section, keyed by block, even when several share one
        // chunk section. The origin is still the chunk section's.
        return spinners.computeIfAbsent(block.method_10063(),
            key -> new BloodStainSection(class_4076.method_18685(
                block.method_10263() >> 4, block.method_10264() >> 4, block.method_10260() >> 4),
                block.method_10062(), axis));
    }

    /**
     * The chunk index is written only when a stain is created, so a stain's chunk is taken from
     * its first snapshot.
     */
    void accept(BloodStainSnapshot snapshot) {
        var stain = stains.get(snapshot.id());
        if (stain == null) {
            stain = new BloodClientStain(this, snapshot);
            stains.put(snapshot.id(), stain);
            byChunk.computeIfAbsent(stain.chunk, ignored -> new LongOpenHashSet()).add(snapshot.id());
        } else {
            stain.apply(snapshot);
        }
    }

    /** Drops a stain; dissolved world stains are handed to the water clouds. */
    void remove(long id, boolean dissolved) {
        var stain = stains.remove(id);
        // Removing an unknown id does nothing.
        if (stain == null) return;
        var ids = byChunk.get(stain.chunk);
        if (ids != null) {
            ids.remove(id);
            if (ids.isEmpty()) byChunk.remove(stain.chunk);
        }
        // The snapshot is handed to the water clouds before the stain is released. Contraption
        // stains never reach the clouds.
        if (dissolved && isWorld()) BloodWaterClouds.dissolveStain(stain.snapshot);
        stain.release();
    }

    void blockChanged(class_2338 pos) {
        // The box is grown by 0.1 so stains lying against the block's faces count as touching. The
        // 3×3 chunk search covers stains indexed in neighbouring chunks that overlap the block.
        var nudged = new class_238(pos).method_1014(0.1);
        for (int cx = (pos.method_10263() >> 4) - 1; cx <= (pos.method_10263() >> 4) + 1; cx++) {
            for (int cz = (pos.method_10260() >> 4) - 1; cz <= (pos.method_10260() >> 4) + 1; cz++) {
                var ids = byChunk.get(class_1923.method_8331(cx, cz));
                if (ids == null) continue;
                for (long id : ids) {
                    var stain = stains.get(id);
                    if (stain != null && stain.touches(nudged)) stain.floodAll = true;
                }
            }
        }
    }

    void removeChunk(long chunk) {
        // Chunk unload drops the stains without dissolving them, and leaves their sections in
        // place.
        var ids = byChunk.remove(chunk);
        if (ids == null) return;
        for (long id : ids) {
            var stain = stains.remove(id);
            if (stain != null) stain.release();
        }
    }

    void clear() {
        stains.values().forEach(BloodClientStain::release);
        stains.clear();
        byChunk.clear();
        sections.values().forEach(BloodStainSection::close);
        sections.clear();
        spinners.values().forEach(BloodStainSection::close);
        spinners.clear();
    }

    /** Rebuilds the space matrix for this frame; false skips the space's draws this frame. */
    boolean prepareFrame(Matrix4f view, class_243 camera, float partialTick) {
        // The world space never touches base; it draws with the view matrix as is.
        if (isWorld()) return true;
        if (entity == null || entity.method_31481()) return false;
        var stack = new class_4587();
        var at = entity.method_30950(partialTick);
        // The translation is camera-relative, which keeps the matrix values small near the viewer.
        stack.method_22904(at.field_1352 - camera.field_1352, at.field_1351 - camera.field_1351,
            at.field_1350 - camera.field_1350);
        // Without the reflective hook, no contraption space draws.
        if (!applyLocalTransforms(entity, stack, partialTick)) return false;
        base.set(view).mul(stack.method_23760().method_23761());
        return true;
    }

    /** Create's contraption-local transform hook, looked up reflectively once. */
    private static boolean applyLocalTransforms(class_1297 entity, class_4587 stack, float partialTick) {
        // The lookup runs once. A failure is remembered as null and never retried.
        if (!lookedUpTransforms) {
            lookedUpTransforms = true;
            try {
                localTransforms = Class.forName(
                    "com.simibubi.create.content.contraptions.AbstractContraptionEntity")
                    .getMethod("applyLocalTransforms", class_4587.class, float.class);
            } catch (ReflectiveOperationException | LinkageError ignored) {
                localTransforms = null;
            }
        }
        if (localTransforms == null) return false;
        try {
            localTransforms.invoke(entity, stack, partialTick);
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    private static Method localTransforms;
    private static boolean lookedUpTransforms;
}
