package net.minecraft;

/** Stand-in for Minecraft's DamageTypes (intermediary class_8111): damage type keys. */
public final class class_8111 {
    /** Falling. */
    public static final class_5321<class_8110> field_42345 = key("fall");
    /** A falling anvil. */
    public static final class_5321<class_8110> field_42357 = key("falling_anvil");
    /** A falling block. */
    public static final class_5321<class_8110> field_42356 = key("falling_block");
    /** A falling stalactite. */
    public static final class_5321<class_8110> field_42358 = key("falling_stalactite");
    /** A stalagmite. */
    public static final class_5321<class_8110> field_42355 = key("stalagmite");
    public static final class_5321<class_8110> GENERIC = key("generic");

    private class_8111() {}

    public static class_5321<class_8110> key(String id) {
        return class_5321.of(class_7924.field_42534, id.contains(":") ? class_2960.method_12829(id) : class_2960.method_60655("minecraft", id));
    }
}
