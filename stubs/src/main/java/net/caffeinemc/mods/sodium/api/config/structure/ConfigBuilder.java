package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_2960;

/** Stand-in for Sodium's ConfigBuilder: creates the builders a mod fills and keeps the mod options registered. */
public class ConfigBuilder {
    private final List<ModOptionsBuilder> mods = new ArrayList<>();

    public ModOptionsBuilder registerOwnModOptions() {
        ModOptionsBuilder mod = new ModOptionsBuilder();
        mods.add(mod);
        return mod;
    }

    public OptionPageBuilder createOptionPage() {
        return new OptionPageBuilder();
    }

    public OptionGroupBuilder createOptionGroup() {
        return new OptionGroupBuilder();
    }

    public BooleanOptionBuilder createBooleanOption(class_2960 id) {
        return new BooleanOptionBuilder(id);
    }

    public IntegerOptionBuilder createIntegerOption(class_2960 id) {
        return new IntegerOptionBuilder(id);
    }

    public <E extends Enum<E>> EnumOptionBuilder<E> createEnumOption(class_2960 id, Class<E> type) {
        return new EnumOptionBuilder<>(id, type);
    }

    /** Host: the pages of every registered mod, in order. */
    public List<OptionPageBuilder> pages() {
        List<OptionPageBuilder> pages = new ArrayList<>();
        for (ModOptionsBuilder mod : mods) pages.addAll(mod.pages());
        return pages;
    }
}
