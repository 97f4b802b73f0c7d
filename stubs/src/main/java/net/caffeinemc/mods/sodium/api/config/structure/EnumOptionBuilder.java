package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.Locale;
import java.util.function.Function;
import net.minecraft.class_2561;
import net.minecraft.class_2960;

/** Stand-in for Sodium's EnumOptionBuilder: a choice among an enum's constants, each shown through a name provider. */
public class EnumOptionBuilder<E extends Enum<E>> extends OptionBuilder<E, EnumOptionBuilder<E>> {
    private final Class<E> type;
    private Function<E, class_2561> names = value -> class_2561.method_43470(value.name());

    EnumOptionBuilder(class_2960 id, Class<E> type) {
        super(id);
        this.type = type;
    }

    public EnumOptionBuilder<E> setElementNameProvider(Function<E, class_2561> names) {
        this.names = names;
        return this;
    }

    @Override
    E parse(String text) {
        return Enum.valueOf(type, text.trim().toUpperCase(Locale.ROOT));
    }

    @Override
    class_2561 format(E value) {
        return names.apply(value);
    }
}
