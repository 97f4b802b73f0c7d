package net.caffeinemc.mods.sodium.api.config.structure;

import net.minecraft.class_2561;
import net.minecraft.class_2960;

/** Stand-in for Sodium's BooleanOptionBuilder: an on/off option. */
public class BooleanOptionBuilder extends OptionBuilder<Boolean, BooleanOptionBuilder> {
    BooleanOptionBuilder(class_2960 id) {
        super(id);
    }

    @Override
    Boolean parse(String text) {
        return text.equalsIgnoreCase("on") || Boolean.parseBoolean(text);
    }

    @Override
    class_2561 format(Boolean value) {
        return class_2561.method_43470(value ? "On" : "Off");
    }
}
