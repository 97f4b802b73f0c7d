package net.minecraft;

import org.jetbrains.annotations.Nullable;

/** Stand-in for Minecraft's ClickableWidget (intermediary class_339): a labelled box on a screen. */
public abstract class class_339 {
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private class_2561 message;
    @Nullable private final class_7919 tooltip;

    protected class_339(int x, int y, int width, int height, class_2561 message, @Nullable class_7919 tooltip) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
        this.tooltip = tooltip;
    }

    /** setMessage */
    public void method_25355(class_2561 message) {
        this.message = message;
    }

    /** render: the label centred on the widget (font height 8). */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Draws only the label and ignores the mouse; the real widget also tracks hovering and
        // draws its body through renderWidget.
        context.method_27534(null, message, x + width / 2, y + (height - 8) / 2, 0xFFFFFF);
    }

    /** Host: the label. */
    public class_2561 getMessage() {
        return message;
    }

    /** Host: the tooltip, or null. */
    @Nullable
    public class_7919 getTooltip() {
        return tooltip;
    }

    /** Host: "[label] at x,y WxH", then the tooltip when there is one. */
    public String describe() {
        String text = String.format("[%s] at %d,%d %dx%d", message.getString(), x, y, width, height);
        return tooltip == null ? text : text + " - " + tooltip.getText().getString();
    }
}
