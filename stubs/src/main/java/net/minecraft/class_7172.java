package net.minecraft;

import com.mojang.serialization.Codec;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import org.jetbrains.annotations.Nullable;

/** Stand-in for Minecraft's SimpleOption (intermediary class_7172): one setting with a value and the widget that edits it. */
public final class class_7172<T> {
    private final String key;
    private final class_7277<T> tooltipFactory;
    private final class_7178<T> callbacks;
    private final Consumer<T> changeCallback;
    private T value;

    public class_7172(String key, class_7277<T> tooltipFactory, ValueTextGetter<T> valueTextGetter,
                      class_7178<T> callbacks, T defaultValue, Consumer<T> changeCallback) {
        // The value text getter is not kept, unlike Minecraft, which builds the widget's caption
        // with it.
        this.key = key;
        this.tooltipFactory = tooltipFactory;
        this.callbacks = callbacks;
        this.value = defaultValue;
        this.changeCallback = changeCallback;
    }

    /** emptyTooltip: no tooltip for any value. */
    public static <T> class_7277<T> method_42399() {
        return value -> null;
    }

    /** Host: sets a value the callbacks accept, then runs the change callback if it changed. */
    public void setValue(T value) {
        // An invalid value throws here, unlike Minecraft, which logs an error and stores the
        // default value instead.
        T valid = callbacks.method_41758(value).orElseThrow(() -> new IllegalArgumentException("Invalid value for " + key + ": " + value));
        if (!valid.equals(this.value)) {
            this.value = valid;
            changeCallback.accept(valid);
        }
    }

    /** Host: the widget the callbacks create for this option at x, y. */
    public class_339 createWidget(class_315 options, int x, int y, int width) {
        return callbacks.method_41756(tooltipFactory, options, x, y, width, this::setValue).apply(this);
    }

    /** Stand-in for SimpleOption.Callbacks (intermediary class_7178): widget, validation and codec of an option's values. */
    public interface class_7178<T> {
        /** getWidgetCreator */
        Function<class_7172<T>, class_339> method_41756(class_7277<T> tooltipFactory, class_315 options,
                                                         int x, int y, int width, Consumer<T> changeCallback);

        /** validate: the value to store, or empty to reject it. */
        Optional<T> method_41758(T value);

        /** codec */
        Codec<T> comp_675();
    }

    /** Stand-in for SimpleOption.TooltipFactory (intermediary class_7277): the tooltip for a value, or null. */
    @FunctionalInterface
    public interface class_7277<T> {
        @Nullable
        class_7919 apply(T value);
    }

    /** Stand-in for SimpleOption.ValueTextGetter: the caption from the option's name and its value. */
    @FunctionalInterface
    public interface ValueTextGetter<T> {
        class_2561 toString(class_2561 prefix, T value);
    }
}
