package standin.game;

import static com.mojang.brigadier.arguments.DoubleArgumentType.doubleArg;
import static com.mojang.brigadier.arguments.DoubleArgumentType.getDouble;
import static com.mojang.brigadier.arguments.IntegerArgumentType.getInteger;
import static com.mojang.brigadier.arguments.IntegerArgumentType.integer;
import static com.mojang.brigadier.arguments.StringArgumentType.getString;
import static com.mojang.brigadier.arguments.StringArgumentType.string;
import static net.minecraft.class_2170.method_9244;
import static net.minecraft.class_2170.method_9247;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_2168;
import net.minecraft.class_2960;

/** The plain vanilla commands of the stand-in server's console. */
public final class VanillaCommands {
    private VanillaCommands() {}

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(method_9247("stop").requires(s -> s.method_9259(4)).executes(ctx -> {
            ctx.getSource().sendMessage("Stopping the server");
            ctx.getSource().getServer().stop();
            return 1;
        }));
        dispatcher.register(method_9247("save-all").requires(s -> s.method_9259(4)).executes(ctx -> {
            ctx.getSource().getServer().save();
            ctx.getSource().sendMessage("Saved the game");
            return 1;
        }));
        dispatcher.register(method_9247("tick").requires(s -> s.method_9259(2))
                .then(method_9244("ticks", integer(1)).executes(ctx -> {
                    int ticks = getInteger(ctx, "ticks");
                    for (int i = 0; i < ticks; i++) ctx.getSource().getServer().tick();
                    ctx.getSource().sendMessage("Ran " + ticks + " ticks");
                    return ticks;
                })));
        dispatcher.register(method_9247("summon").requires(s -> s.method_9259(2))
                .then(method_9244("type", string())
                        .then(method_9244("x", doubleArg()).then(method_9244("y", doubleArg()).then(method_9244("z", doubleArg()).executes(ctx -> {
                            class_2960 id = class_2960.method_12829(getString(ctx, "type").contains(":") ? getString(ctx, "type") : "minecraft:" + getString(ctx, "type"));
                            class_1299<?> type = class_1299.BY_ID.get(id);
                            class_1297 entity = type == null ? null : Game.spawn(ctx.getSource().method_9225(), type,
                                    getDouble(ctx, "x"), getDouble(ctx, "y"), getDouble(ctx, "z"));
                            if (entity == null) {
                                ctx.getSource().sendMessage("Unable to summon entity " + id);
                                return 0;
                            }
                            ctx.getSource().sendMessage("Summoned new " + entity);
                            return 1;
                        }))))));
        dispatcher.register(method_9247("list").executes(ctx -> {
            var entities = ctx.getSource().method_9225().entities();
            StringBuilder line = new StringBuilder("Entities (" + entities.size() + "):");
            for (class_1297 entity : entities) {
                line.append(String.format(java.util.Locale.ROOT, " %s@%.1f,%.1f,%.1f", entity, entity.method_23317(), entity.getY(), entity.method_23321()));
            }
            ctx.getSource().sendMessage(line.toString());
            return entities.size();
        }));
    }
}
