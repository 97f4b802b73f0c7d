package net.minecraft;

import java.util.Map;

/** Stand-in for Minecraft's BlockState (intermediary class_2680): a block with property values; shapes follow the block's kind. */
public class class_2680 {
    private static final class_265 PLANT = class_259.cuboid(2 / 16.0, 0, 2 / 16.0, 14 / 16.0, 13 / 16.0, 14 / 16.0);
    private static final class_265 CLIMBER = class_259.cuboid(0, 0, 15 / 16.0, 1, 1, 1);

    private final class_2248 block;
    private final Map<class_2769<?>, Comparable<?>> values;

    public class_2680(class_2248 block, Map<class_2769<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public class_2248 method_26204() { return block; }

    public boolean method_26215() { return block.getKind() == class_2248.Kind.AIR; }

    private boolean cube() {
        var kind = block.getKind();
        return kind == class_2248.Kind.SOLID || kind == class_2248.Kind.CLEAR || kind == class_2248.Kind.LOG;
    }

    /**
     * Shapes here come only from the block's kind, ignoring world, position and context, which
     * Minecraft's blocks may use.
     */
    public class_265 method_26194(class_1922 world, class_2338 pos, class_3726 context) {
        return cube() ? class_259.fullCube() : class_259.method_1073();
    }

    public class_265 method_26172(class_1922 world, class_2338 pos, class_3726 context) {
        return switch (block.getKind()) {
            case SOLID, CLEAR, LOG -> class_259.fullCube();
            case PLANT -> PLANT;
            case CLIMBER -> CLIMBER;
            default -> class_259.method_1073();
        };
    }

    public class_3610 method_26227() {
        return block.getKind() == class_2248.Kind.WATER ? class_3610.WATER : class_3610.EMPTY;
    }

    /**
     * Always zero here, while Minecraft shifts some plants sideways by a position-based offset.
     */
    public class_243 method_26226(class_1922 world, class_2338 pos) { return class_243.field_1353; }

    public class_2464 method_26217() {
        var kind = block.getKind();
        return kind == class_2248.Kind.AIR || kind == class_2248.Kind.WATER ? class_2464.INVISIBLE : class_2464.field_11458;
    }

    public long method_26190(class_2338 pos) {
        long seed = pos.method_10263() * 3129871L ^ pos.method_10260() * 116129781L ^ pos.method_10264();
        return seed * seed * 42317861L + seed * 11L >> 16;
    }

    public boolean method_26234(class_1922 world, class_2338 pos) { return cube(); }

    public boolean method_26216(class_1922 world, class_2338 pos) {
        return block.getKind() == class_2248.Kind.SOLID || block.getKind() == class_2248.Kind.LOG;
    }

    public boolean method_26206(class_1922 world, class_2338 pos, class_2350 side) { return cube(); }

    public boolean method_26164(class_6862<?> tag) { return tag.contains(block.getId()); }

    public boolean method_28498(class_2769<?> property) { return values.containsKey(property); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        T value = (T) values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property.getName() + " as it does not exist in " + block);
        return value;
    }

    @Override public boolean equals(Object o) {
        return o instanceof class_2680 s && s.block == block && s.values.equals(values);
    }

    @Override public int hashCode() { return block.hashCode() * 31 + values.hashCode(); }

    @Override public String toString() { return block.getId() + (values.isEmpty() ? "" : values.toString()); }
}
