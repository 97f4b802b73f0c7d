/*
 * Builds a class_7172 entry whose value is always Unit and whose widget is a button that opens
 * BloodGraphicsScreen over the given parent. The value function, validator, codec and change
 * callback all ignore their input. As a result the entry carries no setting of its own and never
 * changes anything in the options it belongs to.
 */
package lorvalin.hemodynamics.client.gui;

import com.mojang.datafixers.util.Unit;
import com.mojang.serialization.Codec;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7172;

/**
 * Options entry whose button opens the {@link BloodGraphicsScreen}.
 */
public final class BloodGraphicsOption {
    private BloodGraphicsOption() {
    }

    public static class_7172<Unit> create(class_437 parent) {
        return new class_7172<>(
                "screen.hemodynamics.graphics",
                class_7172.method_42399(),
                (prefix, value) -> prefix,
                new OpenScreen(parent),
                Unit.INSTANCE,
                ignored -> {});
    }

    /**
     * tooltipFactory, options, changeCallback and the option passed to the returned function are
     * all ignored; only the position, the width and parent shape the button.
     */
    private record OpenScreen(class_437 parent) implements class_7172.class_7178<Unit> {
        public Function<class_7172<Unit>, class_339> method_41756(
                class_7172.class_7277<Unit> tooltipFactory,
                class_315 options,
                int x,
                int y,
                int width,
                Consumer<Unit> changeCallback
        ) {
            return option -> class_4185.method_46430(
                    class_2561.method_43471("screen.hemodynamics.graphics.open"),
                    button -> class_310.method_1551().method_1507(new BloodGraphicsScreen(parent))
            ).method_46434(x, y, width, 20).method_46431();
        }

        @Override
        public Optional<Unit> method_41758(Unit value) {
            // Every input maps to Unit, so whatever value is offered is accepted.
            return Optional.of(Unit.INSTANCE);
        }

        public Codec<Unit> comp_675() {
            // An empty codec encodes and decodes nothing, so this entry writes no data.
            return Codec.EMPTY.codec();
        }
    }
}
