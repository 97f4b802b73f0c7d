package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stand-in for Minecraft's OptionListWidget (intermediary class_353): an options screen's options, one widget a row. */
public class class_353 {
    private final class_315 options;
    private final int x;
    private final int top;
    private final List<class_339> widgets = new ArrayList<>();

    public class_353(class_315 options, int x, int top) {
        this.options = options;
        this.x = x;
        this.top = top;
    }

    /** addSingleOptionEntry: the option's widget, 310 wide, on a row of its own (rows 25 apart). */
    public void method_20406(class_7172<?> option) {
        widgets.add(option.createWidget(options, x, top + 25 * widgets.size(), 310));
    }

    /** Host: the rows' widgets, top to bottom. */
    public List<class_339> widgets() {
        return Collections.unmodifiableList(widgets);
    }
}
