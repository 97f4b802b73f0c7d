package net.minecraft;

/** Stand-in for Minecraft's SoundEvents (intermediary class_3417): the two sounds blood makes. */
public final class class_3417 {
    /** A wet squish, played when blood bursts from a body. */
    public static final class_3414 field_15095 = new class_3414(class_2960.method_60655("minecraft", "entity.slime.squish"));
    /** A soft splat, played when a clump lands. */
    public static final class_3414 field_15148 = new class_3414(class_2960.method_60655("minecraft", "block.honey_block.fall"));

    private class_3417() {}
}
