package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's DrawContext (intermediary class_332): records the text a screen draws instead of drawing it. */
public class class_332 {
    private final List<String> drawn = new ArrayList<>();

    /** drawCenteredTextWithShadow: records the text, centred on x at y, with its colour. */
    public void method_27534(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        // The text renderer is ignored; the real method uses it to measure the text before
        // centring it.
        drawn.add(String.format("\"%s\" centred at %d,%d #%06X", text.getString(), x, y, color & 0xFFFFFF));
    }
}
