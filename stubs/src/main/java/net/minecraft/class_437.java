package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.jetbrains.annotations.Nullable;

/** Stand-in for Minecraft's Screen (intermediary class_437): a titled screen holding widgets, laid out by init. */
public abstract class class_437 {
    /** title */
    protected final class_2561 field_22785;
    /** client */
    @Nullable protected class_310 field_22787;
    /** width */
    public int field_22789;
    /** height */
    public int field_22790;
    /** textRenderer */
    protected class_327 field_22793;
    private final List<class_339> children = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** init(client, width, height), called by MinecraftClient.setScreen: keeps the client and size, then lays the widgets out. */
    public void method_25423(class_310 client, int width, int height) {
        field_22787 = client;
        field_22789 = width;
        field_22790 = height;
        // A new text renderer each time, where the real screen takes the client's.
        field_22793 = new class_327();
        method_41843();
    }

    /** init: adds the widgets; nothing by default. */
    protected void method_25426() {
    }

    /** clearAndInit: drops the widgets and runs init again. */
    protected void method_41843() {
        children.clear();
        method_25426();
    }

    /** addDrawableChild */
    protected <T extends class_339> T method_37063(T child) {
        children.add(child);
        return child;
    }

    /** render: draws every widget. */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_339 child : children) child.method_25394(context, mouseX, mouseY, delta);
    }

    /** close: goes back to no screen. */
    public void method_25419() {
        if (field_22787 != null) field_22787.method_1507(null);
    }

    /** Host: the widgets, in the order added. */
    public List<class_339> children() {
        return Collections.unmodifiableList(children);
    }

    /** Host: presses the button whose label (Text.getString) is label, or the only one starting with it. */
    public void press(String label) {
        List<class_4185> found = new ArrayList<>();
        for (class_339 child : children) {
            String text = child.getMessage().getString();
            if (child instanceof class_4185 button && text.equals(label)) {
                button.onPress();
                return;
            }
            if (child instanceof class_4185 button && text.startsWith(label)) found.add(button);
        }
        if (found.size() != 1) throw new IllegalArgumentException(found.size() + " buttons match \"" + label + "\" on " + field_22785.getString());
        found.get(0).onPress();
    }

    /** Host: the title, then each widget's label and tooltip, one a line. */
    public String describe() {
        StringBuilder out = new StringBuilder(field_22785.getString());
        for (class_339 child : children) out.append("\n  ").append(child.describe());
        return out.toString();
    }
}
