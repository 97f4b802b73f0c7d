package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stand-in for Sodium's OptionGroupBuilder: options shown together on a page. */
public class OptionGroupBuilder {
    private final List<OptionBuilder<?, ?>> options = new ArrayList<>();

    public OptionGroupBuilder addOption(OptionBuilder<?, ?> option) {
        options.add(option);
        return this;
    }

    /** Host: the options added. */
    public List<OptionBuilder<?, ?>> options() {
        return Collections.unmodifiableList(options);
    }
}
