/*
 * Registers a permission-gated "hemodynamics" command tree through Architectury's command
 * registration event. The explode and burst forms take a target selector and an optional heavy
 * flag. The rupture and cough forms take only targets. Each of these spills blood from every
 * selected living entity that has blood and is in a server world, then reports how many bled. The
 * clear form clears blood in the command source's world.
 */
package lorvalin.hemodynamics.command;

import lorvalin.hemodynamics.api.HemodynamicsAPI;
import lorvalin.hemodynamics.blood.BloodSpillManager;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.architectury.event.events.common.CommandRegistrationEvent;

import java.util.Collection;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3218;

/** Operator commands that spill blood from selected entities, or clear it.
 *
 *  The spilling forms take a selector (@s, @p, @e, a player name) so one command
 *  drives a whole crowd. */
public final class HemodynamicsCommand {

    private HemodynamicsCommand() {}

    public static void register() {
        // The registry and selection arguments are ignored, so the same tree is registered on
        // every firing of the event.
        CommandRegistrationEvent.EVENT.register((dispatcher, registry, selection) -> register(dispatcher));
    }

    private static void register(CommandDispatcher<class_2168> dispatcher) {
        // The requires check sits on the root literal, so it gates every subcommand beneath it.
        dispatcher.register(class_2170.method_9247("hemodynamics")
                .requires(source -> source.method_9259(2))
                .then(sized("explode", HemodynamicsAPI::explode))
                .then(sized("burst", HemodynamicsAPI::goreBurst))
                .then(targeted("rupture", (w, e, h) -> HemodynamicsAPI.rupture(w, e)))
                .then(targeted("cough", (w, e, h) -> HemodynamicsAPI.mouthJet(w, e, 96, 0.45f)))
                .then(class_2170.method_9247("clear").executes(ctx -> {
                    HemodynamicsAPI.clear(ctx.getSource().method_9225());
                    ctx.getSource().method_9226(() -> class_2561.method_43471("commands.hemodynamics.clear"), true);
                    // Clear always reports success as 1, whether or not any blood existed.
                    return 1;
                })));
    }

    /** {@code <targets> [heavy]} - for the forms where weight changes the output. */
    private static LiteralArgumentBuilder<class_2168> sized(String name, Spill action) {
        // Both branches reach run, and omitting heavy passes false. For example, "explode @e" runs
        // unheavy and "explode @e true" runs heavy.
        return class_2170.<class_2168>method_9247(name)
                .then(class_2170.method_9244("targets", class_2186.method_9306())
                        .executes(ctx -> run(ctx, action, false))
                        .then(class_2170.method_9244("heavy", BoolArgumentType.bool())
                                .executes(ctx -> run(ctx, action, BoolArgumentType.getBool(ctx, "heavy")))));
    }

    /**
     * The action still receives a heavy argument, but this form always passes false.
     */
    private static LiteralArgumentBuilder<class_2168> targeted(String name, Spill action) {
        return class_2170.<class_2168>method_9247(name)
                .then(class_2170.method_9244("targets", class_2186.method_9306())
                        .executes(ctx -> run(ctx, action, false)));
    }

    private static int run(CommandContext<class_2168> ctx, Spill action, boolean heavy)
            throws CommandSyntaxException {
        Collection<? extends class_1297> targets = class_2186.method_9317(ctx, "targets");
        int bled = 0;
        for (class_1297 entity : targets) {
            // Only living entities that can bleed, in a server world, get sprayed.
            if (entity instanceof class_1309 living && BloodSpillManager.hasBlood(living)
                    && living.method_37908() instanceof class_3218 world) {
                action.spill(world, living, heavy);
                bled++;
            }
        }
        // The lambda below can capture only an effectively final value, hence this copy of bled.
        final int count = bled;
        // Report an error when no target could bleed.
        if (count == 0) {
            ctx.getSource().method_9213(class_2561.method_43471("commands.hemodynamics.bloodless"));
        } else {
            // One target picks the ".one" key and any larger count picks ".many". The count fills
            // the key's argument either way.
            ctx.getSource().method_9226(() -> class_2561.method_43469(
                    count == 1 ? "commands.hemodynamics.spilled.one" : "commands.hemodynamics.spilled.many",
                    count), true);
        }
        // The result is the number of entities sprayed, so a selector that matched only bloodless
        // or non-living entities yields 0.
        return bled;
    }

    @FunctionalInterface
    private interface Spill {
        /**
         * The adapter gives API methods with differing parameters one shape. The rupture and cough
         * lambdas drop arguments they do not use.
         */
        void spill(class_3218 world, class_1309 entity, boolean heavy);
    }
}
