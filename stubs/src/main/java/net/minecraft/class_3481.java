package net.minecraft;

/** Stand-in for Minecraft's BlockTags (intermediary class_3481). */
public final class class_3481 {
    /** Blocks without collision that still have a surface blood can lie on. */
    public static final class_6862<Object> field_29823 = class_6862.method_40092(class_7924.BLOCK, class_2960.method_60655("minecraft", "climbable"));
    public static final class_6862<Object> LEAVES = class_6862.method_40092(class_7924.BLOCK, class_2960.method_60655("minecraft", "leaves"));

    private class_3481() {}
}
