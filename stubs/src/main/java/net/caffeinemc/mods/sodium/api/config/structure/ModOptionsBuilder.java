package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stand-in for Sodium's ModOptionsBuilder: one mod's option pages. */
public class ModOptionsBuilder {
    private final List<OptionPageBuilder> pages = new ArrayList<>();

    public ModOptionsBuilder addPage(OptionPageBuilder page) {
        pages.add(page);
        return this;
    }

    /** Host: the pages added. */
    public List<OptionPageBuilder> pages() {
        return Collections.unmodifiableList(pages);
    }
}
