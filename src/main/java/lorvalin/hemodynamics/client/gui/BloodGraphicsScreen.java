/*
 * Shows a two-column grid of cycling buttons. Each button reads its value through a getter,
 * advances it on press, relabels itself from the new value and saves. Droplets, distance, water
 * clouds, body, item and flowing change the object from BloodGraphics.get(). The blood switch,
 * fade time and stain limit change HemodynamicsConfig and are saved there. Labels come from
 * translation keys under the OPTIONS prefix, with the value coloured. Closing saves the graphics
 * file once more and returns to the parent screen.
 */
package lorvalin.hemodynamics.client.gui;

import lorvalin.hemodynamics.client.compat.ClientCompat;
import lorvalin.hemodynamics.client.config.BloodGraphics;
import lorvalin.hemodynamics.config.HemodynamicsConfig;

import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_7919;

/**
 * Blood graphics settings on one screen: the renderer switches stored in
 * {@link BloodGraphics} plus the stain limit and fade time stored in
 * {@link HemodynamicsConfig}. Changes save immediately.
 */
public final class BloodGraphicsScreen extends class_437 {
    private static final String OPTIONS = "options.hemodynamics.";
    /**
     * A press moves to the next entry and wraps from 1024 to 128; a stored value not in this list,
     * such as 300, jumps to 128.
     */
    private static final int[] STAIN_LIMITS = {128, 256, 512, 1024};
    /**
     * 0 sits last, so the cycle runs 10, 30, 60, 120, then 0 (shown by fadeText as the forever
     * key), then back to 10.
     */
    private static final int[] FADE_MINUTES = {10, 30, 60, 120, 0};

    /**
     * Sets the per-chunk stain limit and raises the world limit to at least
     * 128 chunks' worth of stains.
     */
    public static void setStainLimit(int limit) {
        // Only fields are set here; limitButton saves afterwards, and any other caller has to call
        // HemodynamicsConfig.save itself.
        var config = config();
        config.maxStainsPerChunk = limit;
        // For example, a limit of 1024 lifts the world limit to at least 131072. Because of max it
        // is never lowered, so stepping back to 128 keeps a world limit left by an earlier larger
        // choice.
        config.maxStainsPerWorld = Math.max(config.maxStainsPerWorld, limit * 128);
    }

    private final class_437 parent;

    public BloodGraphicsScreen(class_437 parent) {
        super(class_2561.method_43471("screen.hemodynamics.graphics"));
        this.parent = parent;
    }

    protected void method_25426() {
        // The lambdas below capture this instance, so once BloodGraphics.reset swaps in a new one
        // they edit a detached object until this method runs again.
        BloodGraphics graphics = BloodGraphics.get();

        // Example: with field_22789 at 854, (854 - 30) / 2 = 412, which is capped to 300. Then
        // leftX = 427 - 300 - 5 = 122 and rightX = 432, leaving a 10-pixel gap centred on 427.
        int buttonWidth = Math.min(300, (field_22789 - 30) / 2);
        int buttonGap = 10;
        int leftX = field_22789 / 2 - buttonWidth - buttonGap / 2;
        int rightX = field_22789 / 2 + buttonGap / 2;

        // Rows start below the title (y 18) and the note (y 34) drawn in render, and step by 24: a
        // 20-high button plus a 4-pixel gap.
        int top = 56;
        // Global blood switch and droplets; stain distance and water clouds.
        method_37063(toggleButton(leftX, top, buttonWidth, "blood",
                () -> config().renderBlood, value -> {
                    // This value lives in HemodynamicsConfig, so it is saved here. toggleButton
                    // still calls BloodGraphics.save on every press as well.
                    config().renderBlood = value;
                    HemodynamicsConfig.save();
                }));
        method_37063(levelButton(rightX, top, buttonWidth, "droplets",
                () -> graphics.droplets, value -> graphics.droplets = value));

        // distanceButton fetches BloodGraphics.get() itself, so it captures the same instance as
        // graphics above.
        method_37063(distanceButton(leftX, top + 24, buttonWidth));
        method_37063(levelButton(rightX, top + 24, buttonWidth, "water_clouds",
                () -> graphics.waterClouds, value -> graphics.waterClouds = value));

        // Body and item blood.
        method_37063(toggleButton(leftX, top + 48, buttonWidth, "body_blood",
                () -> graphics.bodyBlood, value -> graphics.bodyBlood = value));
        method_37063(toggleButton(rightX, top + 48, buttonWidth, "item_blood",
                () -> graphics.itemBlood, value -> graphics.itemBlood = value));

        // How long stains last and how many a chunk carries.
        method_37063(fadeButton(leftX, top + 72, buttonWidth));
        method_37063(limitButton(rightX, top + 72, buttonWidth));

        // Flowing surfaces.
        method_37063(toggleButton(leftX, top + 96, buttonWidth, "flowing",
                () -> graphics.flowing, value -> graphics.flowing = value));

        // The footer buttons sit 6 pixels either side of the centre and 30 above the bottom edge,
        // each (field_22789 - 30) / 2 wide and capped at 220.
        int footerWidth = Math.min(220, (field_22789 - 30) / 2);
        method_37063(class_4185.method_46430(class_2561.method_43471("controls.reset"), button -> {
            // Only BloodGraphics returns to defaults; the blood switch, fade time and stain limit
            // in HemodynamicsConfig keep their values.
            BloodGraphics.reset();
            method_41843();
        }).method_46434(field_22789 / 2 - footerWidth - 6, field_22790 - 30, footerWidth, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), button -> method_25419())
                .method_46434(field_22789 / 2 + 6, field_22790 - 30, footerWidth, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // The background comes first and the super call next, so the title and the note are drawn
        // on top of both.
        ClientCompat.renderBackground(this, graphics, mouseX, mouseY, partialTick);
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        graphics.method_27534(field_22793, field_22785, field_22789 / 2, 18, 0xFFFFFF);
        graphics.method_27534(field_22793, class_2561.method_43471("screen.hemodynamics.graphics.note"),
                field_22789 / 2, 34, 0xA0A0A0);
    }

    public void method_25419() {
        // Graphics are saved again on close even though every press already saved; the parent is
        // shown only when field_22787 is non-null.
        BloodGraphics.save();
        if (field_22787 != null) field_22787.method_1507(parent);
    }

    private static HemodynamicsConfig config() {
        return HemodynamicsConfig.get();
    }

    private static class_4185 levelButton(int x, int y, int width, String id,
                                          Supplier<BloodGraphics.Level> get, Consumer<BloodGraphics.Level> set) {
        return button(x, y, width, id, levelText(id, get.get()), press -> {
            // The value is advanced through the setter and then read back through the getter, so
            // the new label shows what was actually stored.
            set.accept(get.get().next());
            press.method_25355(levelText(id, get.get()));
            BloodGraphics.save();
        });
    }

    private static class_4185 toggleButton(int x, int y, int width, String id,
                                           BooleanSupplier get, Consumer<Boolean> set) {
        return button(x, y, width, id, toggleText(id, get.getAsBoolean()), press -> {
            // Negates the current value, then builds the label from a fresh read, as levelButton
            // does.
            set.accept(!get.getAsBoolean());
            press.method_25355(toggleText(id, get.getAsBoolean()));
            BloodGraphics.save();
        });
    }

    private static class_4185 distanceButton(int x, int y, int width) {
        BloodGraphics graphics = BloodGraphics.get();
        return button(x, y, width, "stain_distance", distanceText(graphics.stainDistance), press -> {
            // Writes to the instance captured when this button was built.
            graphics.stainDistance = graphics.stainDistance.next();
            press.method_25355(distanceText(graphics.stainDistance));
            BloodGraphics.save();
        });
    }

    private static class_4185 limitButton(int x, int y, int width) {
        return button(x, y, width, "stains_per_chunk",
                limitText(), press -> {
                    // Steps from the current per-chunk value, raises the world limit through
                    // setStainLimit, saves, and only then relabels from the stored value.
                    setStainLimit(next(STAIN_LIMITS, config().maxStainsPerChunk));
                    HemodynamicsConfig.save();
                    press.method_25355(limitText());
                });
    }

    private static class_4185 fadeButton(int x, int y, int width) {
        return button(x, y, width, "fade_minutes",
                fadeLabel(), press -> {
                    // Both the current value and the new one go through config(), so a value
                    // edited elsewhere is stepped from its latest state.
                    config().fadeMinutes = next(FADE_MINUTES, config().fadeMinutes);
                    HemodynamicsConfig.save();
                    press.method_25355(fadeLabel());
                });
    }

    private static class_4185 button(int x, int y, int width, String id, class_2561 message, class_4185.class_4241 press) {
        // Every button is 20 high and carries the tooltip from key id + ".tooltip".
        return class_4185.method_46430(message, press).method_46434(x, y, width, 20)
                .method_46436(class_7919.method_47407(tooltip(id))).method_46431();
    }

    private static int next(int[] steps, int current) {
        // The first match wins. Example with FADE_MINUTES: 120 is at index 3, giving steps[4] = 0;
        // 0 is at index 4, and (4 + 1) % 5 = 0 gives 10; an unlisted 45 falls through to steps[0]
        // = 10.
        for (int i = 0; i < steps.length; i++) {
            if (steps[i] == current) return steps[(i + 1) % steps.length];
        }
        return steps[0];
    }

    private static class_5250 labelled(String id, class_2561 value, class_124 color) {
        // Fills the "labelled" key with the option's name and the value styled in the given
        // colour.
        return class_2561.method_43469(OPTIONS + "labelled", name(id), value.method_27661().method_27692(color));
    }

    public static class_2561 name(String id) {
        return class_2561.method_43471(OPTIONS + id);
    }

    public static class_2561 name(BloodGraphics.Level level) {
        return class_2561.method_43471(OPTIONS + "level." + level.name().toLowerCase(Locale.ROOT));
    }

    public static class_2561 name(BloodGraphics.Distance distance) {
        // The block count is passed as an int argument, so NORMAL formats with 72.
        return class_2561.method_43469(OPTIONS + "distance." + distance.name().toLowerCase(Locale.ROOT),
                (int) distance.blocks);
    }

    public static class_2561 tooltip(String id) {
        return class_2561.method_43471(OPTIONS + id + ".tooltip");
    }

    // Each button leads with the option's name; the value is coloured
    // (green, yellow or red for most options, white for the fade time).
    public static class_2561 fadeText(int minutes) {
        // 0 minutes selects the forever key instead of a count.
        if (minutes == 0) return class_2561.method_43471(OPTIONS + "fade.forever");
        return class_2561.method_43469(OPTIONS + "fade.minutes", minutes);
    }

    private static class_5250 fadeLabel() {
        return labelled("fade_minutes", fadeText(config().fadeMinutes), class_124.field_1068);
    }

    private static class_5250 limitText() {
        int perColumn = config().maxStainsPerChunk;
        // At 512 or more (512, 1024) the value takes field_1060, at 256 it takes field_1054, and
        // anything below takes field_1061; levelText and distanceText use the same three colours.
        var color = perColumn >= 512 ? class_124.field_1060
                : perColumn >= 256 ? class_124.field_1054
                : class_124.field_1061;
        return labelled("stains_per_chunk", class_2561.method_43470(String.valueOf(perColumn)), color);
    }

    private static class_5250 levelText(String id, BloodGraphics.Level level) {
        // ON takes field_1060, REDUCED takes field_1054, and OFF falls through to field_1061.
        var color = level == BloodGraphics.Level.ON
                ? class_124.field_1060
                : level == BloodGraphics.Level.REDUCED
                ? class_124.field_1054
                : class_124.field_1061;
        return labelled(id, name(level), color);
    }

    private static class_5250 toggleText(String id, boolean on) {
        return labelled(id, class_2561.method_43471(OPTIONS + (on ? "on" : "off")),
                on ? class_124.field_1060 : class_124.field_1061);
    }

    private static class_5250 distanceText(BloodGraphics.Distance distance) {
        // FAR, the widest reach, takes field_1060; NORMAL takes field_1054 and NEAR falls through
        // to field_1061.
        var color = distance == BloodGraphics.Distance.FAR
                ? class_124.field_1060
                : distance == BloodGraphics.Distance.NORMAL
                ? class_124.field_1054
                : class_124.field_1061;
        return labelled("stain_distance", name(distance), color);
    }
}
