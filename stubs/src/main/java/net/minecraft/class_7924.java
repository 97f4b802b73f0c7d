package net.minecraft;

/** Stand-in for Minecraft's RegistryKeys (intermediary class_7924): the registry keys tags are made against. */
public final class class_7924 {
    /** Items. */
    public static final class_5321<Object> field_41197 = class_5321.ofRegistry(class_2960.method_60655("minecraft", "item"));
    /** Entity types. */
    public static final class_5321<Object> field_41266 = class_5321.ofRegistry(class_2960.method_60655("minecraft", "entity_type"));
    /** Damage types. */
    public static final class_5321<Object> field_42534 = class_5321.ofRegistry(class_2960.method_60655("minecraft", "damage_type"));
    public static final class_5321<Object> BLOCK = class_5321.ofRegistry(class_2960.method_60655("minecraft", "block"));
    public static final class_5321<Object> FLUID = class_5321.ofRegistry(class_2960.method_60655("minecraft", "fluid"));
    public static final class_5321<Object> WORLD = class_5321.ofRegistry(class_2960.method_60655("minecraft", "dimension"));

    private class_7924() {}
}
