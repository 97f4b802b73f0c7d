/*
 * Keeps every option page that the loader's sodium:config_api_user entry points build, in one list
 * shared by the whole process, and lets the console look an option up by its id, set it from text
 * and print all pages with their current values.
 */
package standin.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.caffeinemc.mods.sodium.api.config.ConfigEntryPoint;
import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionGroupBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionPageBuilder;
import standin.loader.Loader;

/** Host: stands in for Sodium's options screen, keeping the pages the sodium:config_api_user entrypoints built. */
public final class SodiumPages {
    private static final List<OptionPageBuilder> pages = new ArrayList<>();

    private SodiumPages() {
    }

    /** Builds the pages of the loader's sodium:config_api_user entrypoints. */
    public static void load() {
        register(Loader.entrypoints("sodium:config_api_user"));
    }

    /** Runs each entry point's registerConfigLate and keeps the pages built. */
    public static void register(Iterable<?> entryPoints) {
        for (Object entryPoint : entryPoints) {
            ConfigBuilder builder = new ConfigBuilder();
            ((ConfigEntryPoint) entryPoint).registerConfigLate(builder);
            pages.addAll(builder.pages());
        }
    }

    public static List<OptionPageBuilder> pages() {
        return Collections.unmodifiableList(pages);
    }

    /** The option with this id ("namespace:path"). */
    public static OptionBuilder<?, ?> option(String id) {
        for (OptionPageBuilder page : pages) {
            for (OptionGroupBuilder group : page.groups()) {
                for (OptionBuilder<?, ?> option : group.options()) {
                    if (option.id().toString().equals(id)) return option;
                }
            }
        }
        throw new IllegalArgumentException("No Sodium option " + id);
    }

    /** Sets an option from text through its binding (see OptionBuilder.setText). */
    public static void set(String id, String value) {
        option(id).setText(value);
    }

    /** Each page's name, then its groups and their options with their values, one a line. */
    public static String describe() {
        StringBuilder out = new StringBuilder();
        for (OptionPageBuilder page : pages) {
            out.append(page.name().getString()).append('\n');
            for (int g = 0; g < page.groups().size(); g++) {
                out.append("  group ").append(g + 1).append('\n');
                for (OptionBuilder<?, ?> option : page.groups().get(g).options()) {
                    out.append("    ").append(option.id()).append("  ").append(option.describe()).append('\n');
                }
            }
        }
        return out.toString();
    }
}
