package net.minecraft;

/** Stand-in for Minecraft's ModelLoader (intermediary class_1088): the shield sprites. */
public final class class_1088 {
    /** SHIELD_BASE */
    public static final class_4730 field_21557 =
            new class_4730(class_4722.field_21707, class_2960.method_60655("minecraft", "entity/shield_base"));
    /** SHIELD_BASE_NO_PATTERN */
    public static final class_4730 field_21558 =
            new class_4730(class_4722.field_21707, class_2960.method_60655("minecraft", "entity/shield_base_nopattern"));

    private class_1088() {
    }
}
