package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Minecraft's Blocks (intermediary class_2246): the few blocks the stand-in world knows, by id. */
public final class class_2246 {
    /**
     * Minecraft's Blocks holds no id map; block ids resolve through the block registry instead.
     */
    public static final Map<class_2960, class_2248> BY_ID = new LinkedHashMap<>();

    /** Air. */
    public static final class_2248 field_10124 = add("air", class_2248.Kind.AIR);
    public static final class_2248 STONE = add("stone", class_2248.Kind.SOLID);
    public static final class_2248 DIRT = add("dirt", class_2248.Kind.SOLID);
    public static final class_2248 GRASS_BLOCK = add("grass_block", class_2248.Kind.SOLID);
    public static final class_2248 BEDROCK = add("bedrock", class_2248.Kind.SOLID);
    public static final class_2248 GLASS = add("glass", class_2248.Kind.CLEAR);
    public static final class_2248 OAK_LEAVES = add("oak_leaves", class_2248.Kind.CLEAR);
    public static final class_2248 OAK_LOG = add("oak_log", class_2248.Kind.LOG);
    public static final class_2248 SHORT_GRASS = add("short_grass", class_2248.Kind.PLANT);
    public static final class_2248 VINE = add("vine", class_2248.Kind.CLIMBER);
    public static final class_2248 WATER = add("water", class_2248.Kind.WATER);

    private class_2246() {}

    private static class_2248 add(String path, class_2248.Kind kind) {
        class_2248 block = new class_2248(class_2960.method_60655("minecraft", path), kind);
        BY_ID.put(block.getId(), block);
        return block;
    }
}
