package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.function.Consumer;
import java.util.function.Supplier;
import net.caffeinemc.mods.sodium.api.config.StorageEventHandler;
import net.minecraft.class_2561;
import net.minecraft.class_2960;

/** Stand-in for Sodium's option builders (their common part): an option's texts, default, binding and storage handler. */
public abstract class OptionBuilder<V, B extends OptionBuilder<V, B>> {
    private final class_2960 id;
    private class_2561 name;
    private class_2561 tooltip;
    private StorageEventHandler storage;
    private V defaultValue;
    private Consumer<V> setter;
    private Supplier<V> getter;

    OptionBuilder(class_2960 id) {
        this.id = id;
    }

    @SuppressWarnings("unchecked")
    private B self() {
        return (B) this;
    }

    public B setName(class_2561 name) {
        this.name = name;
        return self();
    }

    public B setTooltip(class_2561 tooltip) {
        this.tooltip = tooltip;
        return self();
    }

    public B setStorageHandler(StorageEventHandler storage) {
        this.storage = storage;
        return self();
    }

    public B setDefaultValue(V value) {
        this.defaultValue = value;
        return self();
    }

    public B setBinding(Consumer<V> setter, Supplier<V> getter) {
        this.setter = setter;
        this.getter = getter;
        return self();
    }

    /** Host: the option's id. */
    public class_2960 id() {
        return id;
    }

    /** Host: the value read through the binding. */
    public V get() {
        return getter.get();
    }

    /** Host: stores value through the binding, then runs the storage handler, as Sodium's Apply does. */
    public void set(V value) {
        check(value);
        setter.accept(value);
        if (storage != null) storage.afterSave();
    }

    /** Host: sets the value written as text (true/false, a number, an enum constant's name). */
    public void setText(String text) {
        set(parse(text));
    }

    /** Host: "name: value (default value) - tooltip". */
    public String describe() {
        return name.getString() + ": " + format(get()).getString() + " (default " + format(defaultValue).getString() + ")"
                + (tooltip == null ? "" : " - " + tooltip.getString());
    }

    /** Throws IllegalArgumentException when the option cannot take value. */
    void check(V value) {
    }

    abstract V parse(String text);

    abstract class_2561 format(V value);
}
