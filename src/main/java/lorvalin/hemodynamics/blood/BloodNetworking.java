/*
 * Serializes blood data into clientbound packets under fixed identifiers and sends each one to a
 * single player. register has to declare every identifier with HemodynamicsNetworking before the
 * send methods use it. Each list sender builds a fresh buffer per packet and splits its list into
 * slices of at most MAX_STAINS_PER_PACKET entries. Each slice is prefixed with its count so the
 * reader knows how many records follow. Emissions go only to players within range, while body
 * stains are cut down to fit a single packet instead of being sliced.
 */
package lorvalin.hemodynamics.blood;

import lorvalin.hemodynamics.Hemodynamics;
import lorvalin.hemodynamics.network.HemodynamicsNetworking;

import it.unimi.dsi.fastutil.longs.LongList;

import java.util.List;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class BloodNetworking {
    public static final class_2960 EMISSION_PACKET = Hemodynamics.id("blood_emission");
    public static final class_2960 STAIN_CHUNK_PACKET = Hemodynamics.id("blood_stain_chunk");
    public static final class_2960 STAIN_SYNC_PACKET = Hemodynamics.id("blood_stain_sync");
    public static final class_2960 STAIN_REMOVE_PACKET = Hemodynamics.id("blood_stain_remove");
    public static final class_2960 STAIN_FORGET_PACKET = Hemodynamics.id("blood_stain_forget");
    public static final class_2960 BODY_STAIN_PACKET = Hemodynamics.id("blood_body_stains");
    public static final class_2960 STRUCTURE_STAIN_PACKET = Hemodynamics.id("blood_structure_stains");
    public static final class_2960 STRUCTURE_REMOVE_PACKET = Hemodynamics.id("blood_structure_remove");

    /**
     * Slice size for every list sender: 600 stains go out as packets of 256, 256 and 88.
     */
    public static final int MAX_STAINS_PER_PACKET = 256;
    /**
     * Spot stains beyond this count are dropped from the body packet, not deferred to a later one.
     */
    public static final int MAX_BODY_STAINS_PER_PACKET = 64;

    // Emissions are sent only to players within 96 blocks.
    private static final double EMISSION_RANGE_SQUARED = 96.0 * 96.0;

    private BloodNetworking() {
    }

    /**
     * Registers all eight identifiers as clientbound; a new packet constant needs its own line
     * here as well.
     */
    public static void register() {
        HemodynamicsNetworking.registerClientbound(EMISSION_PACKET);
        HemodynamicsNetworking.registerClientbound(STAIN_CHUNK_PACKET);
        HemodynamicsNetworking.registerClientbound(STAIN_SYNC_PACKET);
        HemodynamicsNetworking.registerClientbound(STAIN_REMOVE_PACKET);
        HemodynamicsNetworking.registerClientbound(STAIN_FORGET_PACKET);
        HemodynamicsNetworking.registerClientbound(BODY_STAIN_PACKET);
        HemodynamicsNetworking.registerClientbound(STRUCTURE_STAIN_PACKET);
        HemodynamicsNetworking.registerClientbound(STRUCTURE_REMOVE_PACKET);
    }

    public static void broadcastEmission(class_3218 level, BloodEmission emission, BloodType type) {
        for (class_3222 player : level.method_18456()) {
            // Squared distance is compared with the squared range, so no square root is taken; a
            // player exactly 96 blocks away is still sent the packet, because only a greater
            // distance is skipped.
            if (player.method_5707(emission.origin()) > EMISSION_RANGE_SQUARED) {
                continue;
            }

            // A separate buffer is filled for each player in range, with the emission's fields
            // first and the blood type id last, and the reader must follow that order.
            class_2540 buffer = HemodynamicsNetworking.buffer();
            emission.write(buffer);
            buffer.method_52997(type.id());
            HemodynamicsNetworking.send(player, EMISSION_PACKET, buffer);
        }
    }

    // A chunk's stains are delivered in bounded slices. The first slice carries the chunk's exact
    // current contents — including zero stains, which is how a chunk that dried empty announces
    // it — and clears whatever the client held before. Continuation slices only add.
    static void sendChunk(class_3222 player, long chunkKey, List<BloodStainSnapshot> stains) {
        int offset = 0;

        // A do-while runs at least once, so an empty list still sends one packet with count 0 and
        // the replace flag set, which is how an emptied chunk gets cleared on the client.
        do {
            int count = Math.min(MAX_STAINS_PER_PACKET, stains.size() - offset);
            class_2540 buffer = HemodynamicsNetworking.buffer();
            buffer.method_10791(chunkKey);
            // The replace flag is true only on the first slice: with 300 stains, the slice at
            // offset 0 replaces and the slice at offset 256 appends the last 44.
            buffer.method_52964(offset == 0);
            buffer.method_10804(count);

            for (int index = 0; index < count; index++) {
                stains.get(offset + index).write(buffer);
            }

            HemodynamicsNetworking.send(player, STAIN_CHUNK_PACKET, buffer);
            offset += count;
        } while (offset < stains.size());
    }

    static void sendStains(class_3222 player, List<BloodStainSnapshot> stains) {
        // Unlike sendChunk, this is a plain for loop, so an empty list sends nothing and there is
        // no replace flag.
        for (int offset = 0; offset < stains.size(); offset += MAX_STAINS_PER_PACKET) {
            int count = Math.min(MAX_STAINS_PER_PACKET, stains.size() - offset);
            class_2540 buffer = HemodynamicsNetworking.buffer();
            buffer.method_10804(count);

            for (int index = 0; index < count; index++) {
                stains.get(offset + index).write(buffer);
            }

            HemodynamicsNetworking.send(player, STAIN_SYNC_PACKET, buffer);
        }
    }

    static void sendStructureStains(class_3222 player, int vehicle, boolean replace, List<BloodStainSnapshot> stains) {
        int offset = 0;

        do {
            int count = Math.min(MAX_STAINS_PER_PACKET, stains.size() - offset);
            class_2540 buffer = HemodynamicsNetworking.buffer();
            buffer.method_10804(vehicle);
            // Replacement applies only to the first slice, and only when the caller asks for it.
            // Because this is also a do-while, an empty list sends one zero-count packet, which
            // clears the vehicle's stains when replace is true and does nothing when it is false.
            buffer.method_52964(replace && offset == 0);
            buffer.method_10804(count);

            for (int index = 0; index < count; index++) {
                stains.get(offset + index).write(buffer);
            }

            HemodynamicsNetworking.send(player, STRUCTURE_STAIN_PACKET, buffer);
            offset += count;
        } while (offset < stains.size());
    }

    static void sendStructureRemovals(class_3222 player, int vehicle, List<BloodStainStore.Removal> removals) {
        for (int offset = 0; offset < removals.size(); offset += MAX_STAINS_PER_PACKET) {
            int count = Math.min(MAX_STAINS_PER_PACKET, removals.size() - offset);
            class_2540 buffer = HemodynamicsNetworking.buffer();
            buffer.method_10804(vehicle);
            buffer.method_10804(count);

            for (int index = 0; index < count; index++) {
                // Structure removals carry only the id, unlike sendRemovals, which also writes the
                // dissolved flag.
                buffer.method_10791(removals.get(offset + index).id());
            }

            HemodynamicsNetworking.send(player, STRUCTURE_REMOVE_PACKET, buffer);
        }
    }

    static void sendRemovals(class_3222 player, List<BloodStainStore.Removal> removals) {
        for (int offset = 0; offset < removals.size(); offset += MAX_STAINS_PER_PACKET) {
            int count = Math.min(MAX_STAINS_PER_PACKET, removals.size() - offset);
            class_2540 buffer = HemodynamicsNetworking.buffer();
            buffer.method_10804(count);

            for (int index = 0; index < count; index++) {
                BloodStainStore.Removal removal = removals.get(offset + index);
                buffer.method_10791(removal.id());
                // Each record is the id followed by its dissolved flag, so an entry here is longer
                // than a structure removal entry.
                buffer.method_52964(removal.dissolved());
            }

            HemodynamicsNetworking.send(player, STAIN_REMOVE_PACKET, buffer);
        }
    }

    static void sendForget(class_3222 player, LongList chunkKeys) {
        // Chunk keys reuse the stain slice size, so 300 keys go out as 256 plus 44.
        for (int offset = 0; offset < chunkKeys.size(); offset += MAX_STAINS_PER_PACKET) {
            int count = Math.min(MAX_STAINS_PER_PACKET, chunkKeys.size() - offset);
            class_2540 buffer = HemodynamicsNetworking.buffer();
            buffer.method_10804(count);

            for (int index = 0; index < count; index++) {
                buffer.method_10791(chunkKeys.getLong(offset + index));
            }

            HemodynamicsNetworking.send(player, STAIN_FORGET_PACKET, buffer);
        }
    }

    /**
     * Everything is sent in one packet: the type id is written once for the entity, then at most
     * 64 spot stains and at most 4 coats, each list prefixed with its count. Entries beyond those
     * limits are left out.
     */
    public static void sendBodyStains(
            class_3222 player,
            int entity,
            BloodType type,
            List<BloodBodyStainSnapshot> spot,
            List<BloodBodyCoatSnapshot> coat
    ) {
        class_2540 buffer = HemodynamicsNetworking.buffer();
        buffer.method_10804(entity);
        buffer.method_52997(type.id());
        int spotCount = Math.min(MAX_BODY_STAINS_PER_PACKET, spot.size());
        buffer.method_10804(spotCount);

        for (int index = 0; index < spotCount; index++) {
            spot.get(index).write(buffer);
        }

        // At most four coats are sent per packet.
        int coatCount = Math.min(4, coat.size());
        buffer.method_10804(coatCount);

        for (int index = 0; index < coatCount; index++) {
            coat.get(index).write(buffer);
        }

        HemodynamicsNetworking.send(player, BODY_STAIN_PACKET, buffer);
    }
}
