package net.minecraft;

/** Stand-in for Minecraft's Tooltip (intermediary class_7919): the text shown when hovering a widget. */
public final class class_7919 {
    private final class_2561 text;

    private class_7919(class_2561 text) {
        this.text = text;
    }

    /** of */
    public static class_7919 method_47407(class_2561 text) {
        return new class_7919(text);
    }

    /** Host: the tooltip's text. */
    public class_2561 getText() {
        return text;
    }
}
