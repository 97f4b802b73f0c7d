/*
 * Adds the mod's own page to the Sodium options screen, with one group of render toggles and
 * detail enums and a second group of two integer sliders. Each option reads and writes the live
 * settings objects returned by BloodGraphics.get() and HemodynamicsConfig.get() through setter and
 * getter lambdas. Defaults come from separate, freshly built instances. Every option shares one
 * storage handler, so a change to any option saves both settings files. Two helpers build the
 * repeated boolean and Level options from a single id string.
 */
package lorvalin.hemodynamics.client.gui;

import lorvalin.hemodynamics.Hemodynamics;
import lorvalin.hemodynamics.client.config.BloodGraphics;
import lorvalin.hemodynamics.config.HemodynamicsConfig;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.caffeinemc.mods.sodium.api.config.ConfigEntryPoint;
import net.caffeinemc.mods.sodium.api.config.StorageEventHandler;
import net.caffeinemc.mods.sodium.api.config.structure.BooleanOptionBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.EnumOptionBuilder;
import net.minecraft.class_2561;

/**
 * The mod's page in the Sodium options screen. Every option saves both the graphics
 * settings and the main config.
 */
public final class BloodSodiumPage implements ConfigEntryPoint {
    /**
     * Shared by every option built here, so which option changed makes no difference: the graphics
     * settings are saved first, then the main config, each time the handler runs.
     */
    private static final StorageEventHandler SAVE = () -> {
        BloodGraphics.save();
        HemodynamicsConfig.save();
    };

    /**
     * The page is assembled in full on each call. Its name comes from a translation key, and
     * options are added in the order written below.
     */
    @Override
    public void registerConfigLate(final ConfigBuilder builder) {
        // These instances are never stored or bound. They are built only so that their initial
        // field values can serve as each option's default, while the bindings below always go
        // through get().
        final BloodGraphics defaultGraphics = new BloodGraphics();
        // The same applies here: renderBlood, maxStainsPerChunk and fadeMinutes take their
        // defaults from this throwaway config.
        final HemodynamicsConfig defaultConfig = new HemodynamicsConfig();

        // The stain count allows 1 to 1024 in steps of 1 and shows the bare number. Fade allows 0
        // to 120 and is formatted by BloodGraphicsScreen.fadeText. The stain count is the only
        // option whose setter is a method reference, BloodGraphicsScreen::setStainLimit, rather
        // than a direct field assignment; its getter still reads the config field directly.
        builder.registerOwnModOptions()
                .addPage(builder.createOptionPage()
                        .setName(class_2561.method_43471("options.hemodynamics.page.sodium"))
                        .addOptionGroup(builder.createOptionGroup()
                                .addOption(toggle(builder, "blood", defaultConfig.renderBlood,
                                        value -> HemodynamicsConfig.get().renderBlood = value,
                                        () -> HemodynamicsConfig.get().renderBlood))
                                .addOption(level(builder, "droplets", defaultGraphics.droplets,
                                        value -> BloodGraphics.get().droplets = value,
                                        () -> BloodGraphics.get().droplets))
                                .addOption(builder
                                        .createEnumOption(Hemodynamics.id("stain_distance"), BloodGraphics.Distance.class)
                                        .setName(BloodGraphicsScreen.name("stain_distance"))
                                        .setTooltip(BloodGraphicsScreen.tooltip("stain_distance"))
                                        .setElementNameProvider(BloodGraphicsScreen::name)
                                        .setStorageHandler(SAVE)
                                        .setDefaultValue(defaultGraphics.stainDistance)
                                        .setBinding(value -> BloodGraphics.get().stainDistance = value,
                                                () -> BloodGraphics.get().stainDistance))
                                .addOption(level(builder, "water_clouds", defaultGraphics.waterClouds,
                                        value -> BloodGraphics.get().waterClouds = value,
                                        () -> BloodGraphics.get().waterClouds))
                                .addOption(toggle(builder, "body_blood", defaultGraphics.bodyBlood,
                                        value -> BloodGraphics.get().bodyBlood = value,
                                        () -> BloodGraphics.get().bodyBlood))
                                .addOption(toggle(builder, "item_blood", defaultGraphics.itemBlood,
                                        value -> BloodGraphics.get().itemBlood = value,
                                        () -> BloodGraphics.get().itemBlood))
                                .addOption(toggle(builder, "flowing", defaultGraphics.flowing,
                                        value -> BloodGraphics.get().flowing = value,
                                        () -> BloodGraphics.get().flowing)))
                        .addOptionGroup(builder.createOptionGroup()
                                .addOption(builder
                                        .createIntegerOption(Hemodynamics.id("stains_per_chunk"))
                                        .setName(BloodGraphicsScreen.name("stains_per_chunk"))
                                        .setTooltip(BloodGraphicsScreen.tooltip("stains_per_chunk"))
                                        .setRange(1, 1024, 1)
                                        .setValueFormatter(value -> class_2561.method_43470(String.valueOf(value)))
                                        .setStorageHandler(SAVE)
                                        .setDefaultValue(defaultConfig.maxStainsPerChunk)
                                        .setBinding(BloodGraphicsScreen::setStainLimit,
                                                () -> HemodynamicsConfig.get().maxStainsPerChunk))
                                .addOption(builder
                                        .createIntegerOption(Hemodynamics.id("fade_minutes"))
                                        .setName(BloodGraphicsScreen.name("fade_minutes"))
                                        .setTooltip(BloodGraphicsScreen.tooltip("fade_minutes"))
                                        .setRange(0, 120, 1)
                                        .setValueFormatter(BloodGraphicsScreen::fadeText)
                                        .setStorageHandler(SAVE)
                                        .setDefaultValue(defaultConfig.fadeMinutes)
                                        .setBinding(value -> HemodynamicsConfig.get().fadeMinutes = value,
                                                () -> HemodynamicsConfig.get().fadeMinutes))));
    }

    /**
     * Builds a boolean option whose id string is used three ways: wrapped by Hemodynamics.id for
     * the option id, and passed to BloodGraphicsScreen.name and tooltip. The value is boxed as
     * Boolean because the binding takes a Consumer and a Supplier.
     */
    private static BooleanOptionBuilder toggle(final ConfigBuilder builder, final String id, final boolean fallback,
                                               final Consumer<Boolean> set, final Supplier<Boolean> get) {
        // The storage handler is set before the binding, so this option saves through the same
        // handler as all the others.
        return builder.createBooleanOption(Hemodynamics.id(id))
                .setName(BloodGraphicsScreen.name(id))
                .setTooltip(BloodGraphicsScreen.tooltip(id))
                .setStorageHandler(SAVE)
                .setDefaultValue(fallback)
                .setBinding(set, get);
    }

    /**
     * Builds an option over the BloodGraphics.Level constants in the same way as toggle, used for
     * droplets and water clouds. The stain distance option uses BloodGraphics.Distance, so it is
     * built inline above instead.
     */
    private static EnumOptionBuilder<BloodGraphics.Level> level(final ConfigBuilder builder, final String id,
                                                                final BloodGraphics.Level fallback, final Consumer<BloodGraphics.Level> set,
                                                                final Supplier<BloodGraphics.Level> get) {
        // Each Level constant's label comes from BloodGraphicsScreen.name, the same provider that
        // the inline Distance option uses.
        return builder.createEnumOption(Hemodynamics.id(id), BloodGraphics.Level.class)
                .setName(BloodGraphicsScreen.name(id))
                .setTooltip(BloodGraphicsScreen.tooltip(id))
                .setElementNameProvider(BloodGraphicsScreen::name)
                .setStorageHandler(SAVE)
                .setDefaultValue(fallback)
                .setBinding(set, get);
    }
}
