/*
 * Tracks which stain chunks each player has been sent, and keeps that set in step with the store.
 * tick re-centres a player on chunk change or on a staggered timer. refresh sends chunks that have
 * stains and are not yet known, and tells the client to forget chunks that have fallen out of
 * range. flush runs after the store changes, drains its removal and dirty queues, and sends each
 * player only the entries for chunks it tracks. Sable sub level plot chunks near the player are
 * sent and kept as well.
 */
package lorvalin.hemodynamics.blood;

import lorvalin.hemodynamics.compat.SableCompat;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1923;
import net.minecraft.class_238;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Which stains each player may know about: chunks near them, re-anchored on their movement, the rest forgotten.
 *
 * <p>When Sable is present, the chunks of sub level plots within reach of the player are tracked as well.
 */
final class BloodStainSync {

    /**
     * Chunks within 6 of the centre are sent: a 13 by 13 square.
     */
    static final int RADIUS = 6;
    /**
     * Forgetting starts only beyond 8, so a player walking back and forth across a chunk border
     * does not make chunks between 6 and 8 be resent over and over.
     */
    private static final int FORGET_RADIUS = 8;
    private static final int REFRESH_INTERVAL = 10;
    /**
     * A shared empty result for when Sable is absent. refresh only reads it.
     */
    private static final LongOpenHashSet NO_PLOTS = new LongOpenHashSet();

    private final Map<UUID, Viewer> viewers = new HashMap<>();

    private static final class Viewer {
        private final class_3222 player;
        private final LongOpenHashSet chunks = new LongOpenHashSet();
        /**
         * MIN_VALUE marks a viewer that has never been refreshed. The first tick then counts as
         * movement, and flush skips adding chunks for it.
         */
        private int centerX = Integer.MIN_VALUE;
        private int centerZ;

        private Viewer(class_3222 player) {
            this.player = player;
        }

        /**
         * Square distance in chunks: both axes must be within radius.
         */
        private boolean near(long pair, int radius) {
            return Math.abs(class_1923.method_8325(pair) - centerX) <= radius
                    && Math.abs(class_1923.method_8332(pair) - centerZ) <= radius;
        }
    }

    /**
     * With no entry left, the next tick builds a fresh viewer whose empty chunk set makes refresh
     * resend everything nearby.
     */
    void reset(class_3222 player) {
        viewers.remove(player.method_5667());
    }

    /**
     * Removes viewers whose player was removed or is now in another world, so their chunk sets are
     * not matched against this world's changes.
     */
    private void dropDeparted(class_3218 level) {
        Iterator<Viewer> iterator = viewers.values().iterator();
        while (iterator.hasNext()) {
            Viewer viewer = iterator.next();
            if (!viewer.player.method_31481() && viewer.player.method_51469() == level) continue;
            iterator.remove();
        }
    }

    void tick(class_3218 level, BloodStainStore store, long gameTime, int dryingTicks) {
        for (class_3222 player : level.method_18456()) {
            Viewer viewer = viewers.computeIfAbsent(player.method_5667(), key -> new Viewer(player));
            int chunkX = player.method_31476().field_9181;
            int chunkZ = player.method_31476().field_9180;
            boolean moved = chunkX != viewer.centerX || chunkZ != viewer.centerZ;
            // Adding the entity id staggers the timed refreshes across players. A player with id 3
            // refreshes at game times 7, 17, 27 and so on, unless it changes chunk.
            if (!moved && (gameTime + player.method_5628()) % REFRESH_INTERVAL != 0) continue;
            refresh(level, viewer, chunkX, chunkZ, store, gameTime, dryingTicks);
        }
    }

    private void refresh(class_3218 level, Viewer viewer, int chunkX, int chunkZ, BloodStainStore store,
                         long gameTime, int dryingTicks) {
        viewer.centerX = chunkX;
        viewer.centerZ = chunkZ;
        LongOpenHashSet plots = plotChunksNear(level, viewer.player);
        for (long pair : plots) {
            // Empty chunks are not marked as known, so a chunk that gains its first stain later
            // can still be sent, here or in flush.
            if (viewer.chunks.contains(pair) || store.inChunk(pair).isEmpty()) continue;
            viewer.chunks.add(pair);
            BloodNetworking.sendChunk(viewer.player, pair, store.snapshotChunk(pair, gameTime, dryingTicks));
        }
        for (int dx = -RADIUS; dx <= RADIUS; dx++) {
            for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                long pair = class_1923.method_8331(chunkX + dx, chunkZ + dz);
                if (viewer.chunks.contains(pair) || store.inChunk(pair).isEmpty()) continue;
                viewer.chunks.add(pair);
                BloodNetworking.sendChunk(viewer.player, pair, store.snapshotChunk(pair, gameTime, dryingTicks));
            }
        }
        LongArrayList forget = new LongArrayList();
        for (long pair : viewer.chunks) {
            // Plot chunks are exempt from forgetting while they remain within reach, however far
            // they are from the centre.
            if (!viewer.near(pair, FORGET_RADIUS) && !plots.contains(pair)) forget.add(pair);
        }
        if (!forget.isEmpty()) {
            forget.forEach(viewer.chunks::remove);
            BloodNetworking.sendForget(viewer.player, forget);
        }
    }

    private static LongOpenHashSet plotChunksNear(class_3218 level, class_3222 player) {
        if (!SableCompat.PRESENT) return NO_PLOTS;
        LongOpenHashSet chunks = new LongOpenHashSet();
        // Sub levels whose bounds meet a 96 block box around the player count as within reach.
        double reach = 96.0D;
        for (Object subLevel : SableCompat.intersecting(level,
                new class_238(player.method_19538(), player.method_19538()).method_1014(reach))) {
            SableCompat.plotChunks(subLevel, chunks);
        }
        return chunks;
    }

    /** Delivers this tick's store changes to the viewers tracking the affected chunks. */
    void flush(class_3218 level, BloodStainStore store, long gameTime, int dryingTicks) {
        // Both queues are drained even when no one is watching, so changes do not pile up.
        // Removals are sent before updates.
        dropDeparted(level);
        List<BloodStainStore.Removal> removals = store.drainRemoved();
        List<BloodStainSnapshot> dirty = store.drainDirty(gameTime, dryingTicks);
        if (viewers.isEmpty() || (removals.isEmpty() && dirty.isEmpty())) return;
        for (Viewer viewer : viewers.values()) {
            List<BloodStainStore.Removal> drained = new ArrayList<>();
            for (BloodStainStore.Removal removal : removals) {
                if (viewer.chunks.contains(removal.chunk())) drained.add(removal);
            }
            if (!drained.isEmpty()) BloodNetworking.sendRemovals(viewer.player, drained);
            List<BloodStainSnapshot> updates = new ArrayList<>();
            for (BloodStainSnapshot snapshot : dirty) {
                long pair = snapshot.chunk();
                if (viewer.chunks.contains(pair)) {
                    updates.add(snapshot);
                } else if (viewer.centerX != Integer.MIN_VALUE && viewer.near(pair, RADIUS)) {
                    viewer.chunks.add(pair);
                    BloodNetworking.sendChunk(viewer.player, pair, store.snapshotChunk(pair, gameTime, dryingTicks));
                }
            }
            if (!updates.isEmpty()) BloodNetworking.sendStains(viewer.player, updates);
        }
    }
}
