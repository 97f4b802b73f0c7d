package net.minecraft;

/** Stand-in for Minecraft's EntityModelLayers (intermediary class_5602): the model layers in use. */
public final class class_5602 {
    /** PLAYER_INNER_ARMOR */
    public static final class_5601 field_27579 = new class_5601(class_2960.method_60655("minecraft", "player"), "inner_armor");
    /** PLAYER_OUTER_ARMOR */
    public static final class_5601 field_27580 = new class_5601(class_2960.method_60655("minecraft", "player"), "outer_armor");

    private class_5602() {
    }
}
