package net.minecraft;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for Minecraft's World (intermediary class_1937): a flat world made of chunks, its
 * entities, time and weather, and the sounds played in it.
 */
public abstract class class_1937 implements class_1922 {
    /** The world's random source. */
    public final class_5819 field_9229 = class_5819.method_43047();
    private final Long2ObjectOpenHashMap<class_2818> chunks = new Long2ObjectOpenHashMap<>();
    private final List<class_1297> entities = new ArrayList<>();
    private final Long2ObjectOpenHashMap<class_2586> blockEntities = new Long2ObjectOpenHashMap<>();
    private final class_6880<class_1959> biome = new class_6880<>(new class_1959(class_1959.class_1963.field_9382));
    private final class_5455 registries = new class_5455();
    /** Sounds played, oldest first: "id x y z volume pitch". */
    public final List<String> playedSounds = new ArrayList<>();
    protected long time;
    private boolean raining;

    /**
     * Always false here, even for a client world; Minecraft's World answers from the side it runs
     * on.
     */
    public boolean method_8608() { return false; }

    public class_5455 getRegistryManager() { return registries; }

    /**
     * Fixed at -64 and 384 for every world here; Minecraft's take these from the dimension type.
     */
    public int method_31607() { return -64; }

    public int method_31605() { return 384; }

    public long method_8510() { return time; }

    public boolean method_8419() { return raining; }

    public void setRaining(boolean raining) { this.raining = raining; }

    public class_2818 getChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(class_1923.method_8331(chunkX, chunkZ), key -> new class_2818(this, new class_1923(chunkX, chunkZ)));
    }

    public class_2818 getWorldChunk(class_2338 pos) {
        return getChunk(pos.method_10263() >> 4, pos.method_10260() >> 4);
    }

    public Iterable<class_2818> loadedChunks() { return chunks.values(); }

    /** Every chunk of the flat world can be had, so every position counts as loaded. */
    public boolean method_22340(class_2338 pos) { return true; }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        return getWorldChunk(pos).method_8320(pos);
    }

    @Nullable @Override
    public class_2586 method_8321(class_2338 pos) { return blockEntities.get(pos.method_10063()); }

    /** Told of every block this world's chunks change (the client world of an integrated server listens). */
    public java.util.function.BiConsumer<class_2338, class_2680> blockListener = (pos, state) -> {};

    /** Sets the block through its chunk, with the block entity its block makes; false when it was already that state. */
    public boolean setBlockState(class_2338 pos, class_2680 state) {
        boolean changed = getWorldChunk(pos).method_12010(pos.method_10062(), state, false) != null;
        if (changed) {
            class_2586 entity = state.method_26204().createBlockEntity(this, pos.method_10062());
            if (entity == null) blockEntities.remove(pos.method_10063());
            else blockEntities.put(pos.method_10063(), entity);
            blockListener.accept(pos.method_10062(), state);
        }
        return changed;
    }

    /**
     * One biome for every position here; Minecraft's looks the biome up at the position.
     */
    public class_6880<class_1959> method_23753(class_2338 pos) { return biome; }

    /** The y just above the highest block of the column that the heightmap type stops at. */
    public int method_8624(class_2902.class_2903 type, int x, int z) {
        class_2338.class_2339 pos = new class_2338.class_2339(x, 0, z);
        int top = method_31607() + method_31605() - 1;
        for (int y = top; y >= method_31607(); y--) {
            if (type.blocks(method_8320(pos.method_10103(x, y, z)))) return y + 1;
        }
        return method_31607();
    }

    public void method_43128(@Nullable class_1657 except, double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch) {
        // Only recorded here; unlike Minecraft's world, nothing is sent to players or heard.
        playedSounds.add(String.format(java.util.Locale.ROOT, "%s %.2f %.2f %.2f %.2f %.2f", sound.id(), x, y, z, volume, pitch));
        if (playedSounds.size() > 256) playedSounds.remove(0);
    }

    public List<class_1297> entities() { return entities; }

    public void spawnEntity(class_1297 entity) {
        entity.setWorld(this);
        entities.add(entity);
    }

    public void removeEntity(class_1297 entity) { entities.remove(entity); }

    @Nullable
    public class_1297 method_8469(int id) {
        for (class_1297 entity : entities()) {
            if (entity.method_5628() == id) return entity;
        }
        return null;
    }

    public List<class_1297> method_8333(@Nullable class_1297 except, class_238 box, Predicate<? super class_1297> predicate) {
        List<class_1297> found = new ArrayList<>();
        for (class_1297 entity : entities()) {
            if (entity != except && !entity.method_31481() && entity.method_5829().method_994(box) && predicate.test(entity)) found.add(entity);
        }
        return found;
    }

    public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (class_1297 entity : entities()) {
            if (type.isInstance(entity) && !entity.method_31481() && entity.method_5829().method_994(box) && predicate.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public abstract class_2802 method_8398();
}
