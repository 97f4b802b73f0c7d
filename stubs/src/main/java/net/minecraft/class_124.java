package net.minecraft;

/** Stand-in for Minecraft's Formatting (intermediary class_124): the text colours the sources use. */
public enum class_124 {
    /** YELLOW */
    field_1054('e', 0xFFFF55),
    /** GREEN */
    field_1060('a', 0x55FF55),
    /** RED */
    field_1061('c', 0xFF5555),
    /** WHITE */
    field_1068('f', 0xFFFFFF);

    private final char code;
    private final int color;

    class_124(char code, int color) {
        this.code = code;
        this.color = color;
    }
}
