package net.minecraft;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

/**
 * Stand-in for Minecraft's WorldChunk (intermediary class_2818): a 16x16 column of the flat
 * world (bedrock at the bottom, stone, dirt and a grass top at y 63, air above) with the blocks
 * set since it was made.
 */
public class class_2818 {
    public static final int SURFACE_Y = 63;

    private final class_1937 world;
    private final Long2ObjectOpenHashMap<class_2680> changed = new Long2ObjectOpenHashMap<>();

    public class_2818(class_1937 world, class_1923 pos) {
        this.world = world;
    }

    public class_1937 method_12200() { return world; }

    public class_2680 method_8320(class_2338 pos) {
        class_2680 state = changed.get(pos.method_10063());
        return state != null ? state : generated(pos.method_10264());
    }

    private class_2680 generated(int y) {
        if (y < world.method_31607() || y > SURFACE_Y) return class_2246.field_10124.method_9564();
        if (y == world.method_31607()) return class_2246.BEDROCK.method_9564();
        if (y == SURFACE_Y) return class_2246.GRASS_BLOCK.method_9564();
        return y >= SURFACE_Y - 3 ? class_2246.DIRT.method_9564() : class_2246.STONE.method_9564();
    }

    /** Sets the block; returns the state it replaced, or null when the state was already there. */
    public class_2680 method_12010(class_2338 pos, class_2680 state, boolean moved) {
        // moved is ignored, and no neighbour, heightmap or block entity updates follow, unlike
        // Minecraft's setBlockState.
        class_2680 old = method_8320(pos);
        if (old.equals(state)) return null;
        changed.put(pos.method_10063(), state);
        return old;
    }

    /** Every block set since generation, keyed by packed position. */
    public Long2ObjectOpenHashMap<class_2680> changedBlocks() { return changed; }
}
