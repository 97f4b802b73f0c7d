package net.minecraft;

import org.jetbrains.annotations.Nullable;

/** Stand-in for Minecraft's GameOptionsScreen (intermediary class_4667): an options screen listing its options' widgets, with Done below. */
public abstract class class_4667 extends class_437 {
    /** parent */
    @Nullable protected final class_437 field_21335;
    /** gameOptions */
    protected final class_315 field_21336;
    /** body: the option list, made anew at each init. */
    protected class_353 field_51824;

    public class_4667(@Nullable class_437 parent, class_315 gameOptions, class_2561 title) {
        super(title);
        this.field_21335 = parent;
        this.field_21336 = gameOptions;
    }

    /** init: the list filled by addOptions, its widgets, then Done. */
    @Override
    protected void method_25426() {
        field_51824 = new class_353(field_21336, field_22789 / 2 - 155, 32);
        method_60325();
        // Minecraft adds the option list itself as one scrolling child; this stub adds each of its
        // widgets to the screen directly.
        for (class_339 widget : field_51824.widgets()) method_37063(widget);
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), button -> method_25419())
                .method_46434(field_22789 / 2 - 100, field_22790 - 27, 200, 20).method_46431());
    }

    /** addOptions: adds the screen's options to the body. */
    protected abstract void method_60325();

    /** close: back to the parent screen. */
    @Override
    public void method_25419() {
        if (field_22787 != null) field_22787.method_1507(field_21335);
    }
}
