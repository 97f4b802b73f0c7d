/*
 * Registers the console's commands on the server's dispatcher and adds Create's shaft block and
 * contraption entity to the registries when the class loads. Some commands follow vanilla ones
 * with fewer arguments; others (join, leave, dimension, packets, contraption, speed, sublevel,
 * mantis, attack) have no vanilla counterpart.
 */
package standin.game;

import static com.mojang.brigadier.arguments.DoubleArgumentType.doubleArg;
import static com.mojang.brigadier.arguments.DoubleArgumentType.getDouble;
import static com.mojang.brigadier.arguments.IntegerArgumentType.getInteger;
import static com.mojang.brigadier.arguments.IntegerArgumentType.integer;
import static com.mojang.brigadier.arguments.StringArgumentType.getString;
import static com.mojang.brigadier.arguments.StringArgumentType.string;
import static net.minecraft.class_2170.method_9244;
import static net.minecraft.class_2170.method_9247;

import static com.mojang.brigadier.arguments.FloatArgumentType.floatArg;
import static com.mojang.brigadier.arguments.FloatArgumentType.getFloat;

import com.chromeware.mantis.MantisImplant;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.simpleRelays.AbstractSimpleShaftBlock;

import dev.ryanhcode.sable.companion.SableCompanion;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_2168;
import net.minecraft.class_1282;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2186;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8110;
import net.minecraft.class_8111;
import net.minecraft.server.MinecraftServer;

import yesman.epicfight.world.damagesource.EpicFightDamageSource;

/** The plain vanilla commands of the stand-in server's console. */
public final class VanillaCommands {
    private VanillaCommands() {}

    /** Whether payloads sent to console players are printed. */
    private static boolean packets;

    private static final Map<String, class_1304> SLOTS = Map.of("weapon.mainhand", class_1304.MAINHAND,
            "weapon.offhand", class_1304.OFFHAND, "armor.head", class_1304.field_6169, "armor.chest", class_1304.field_6174,
            "armor.legs", class_1304.field_6172, "armor.feet", class_1304.field_6166);

    private static class_2960 id(String text) {
        return class_2960.method_12829(text.contains(":") ? text : "minecraft:" + text);
    }

    /** An id such as {@code create:shaft}: a word that may hold ':' and '/'. */
    private static final ArgumentType<String> ID = reader -> {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    };

    /* Create's shaft block and contraption entity, registered as Create registers them. */
    static {
        class_2248 shaft = new AbstractSimpleShaftBlock(id("create:shaft"));
        class_2246.BY_ID.put(shaft.getId(), shaft);
        class_1299.register(id("create:contraption"), 1, 1, 0, AbstractContraptionEntity::new);
    }

    /** Runs the action on each target of the type. */
    private static <T> int each(CommandContext<class_2168> ctx, Class<T> type, String done, Consumer<T> action) throws CommandSyntaxException {
        int count = 0;
        for (class_1297 entity : class_2186.method_9317(ctx, "targets")) {
            if (type.isInstance(entity)) {
                action.accept(type.cast(entity));
                count++;
            }
        }
        ctx.getSource().sendMessage(done + " " + count + " entities");
        return count;
    }

    /** Runs the action on the sub-level with the index. */
    private static int subLevel(CommandContext<class_2168> ctx, String done, Consumer<SableCompanion.SubLevel> action) {
        SableCompanion.SubLevel subLevel = SableCompanion.INSTANCE.get(getInteger(ctx, "index"));
        if (subLevel != null) action.accept(subLevel);
        ctx.getSource().sendMessage((subLevel == null ? "No" : done) + " sub-level " + getInteger(ctx, "index"));
        return subLevel == null ? 0 : 1;
    }

    private static class_2338 pos(CommandContext<class_2168> ctx) {
        return new class_2338(getInteger(ctx, "x"), getInteger(ctx, "y"), getInteger(ctx, "z"));
    }

    private static int damage(CommandContext<class_2168> ctx, class_5321<class_8110> type, class_1297 attacker) throws CommandSyntaxException {
        float amount = getFloat(ctx, "amount");
        int hurt = 0;
        for (class_1297 target : class_2186.method_9317(ctx, "targets")) {
            if (target instanceof class_1309 living && living.method_5643(new class_1282(type, attacker, attacker, null), amount)) hurt++;
        }
        ctx.getSource().sendMessage("Applied " + amount + " damage to " + hurt + " entities");
        return hurt;
    }

    private static int weather(class_2168 source, boolean rain) {
        source.getServer().getWorlds().forEach(world -> world.setRaining(rain));
        source.sendMessage(rain ? "Set the weather to rain" : "Set the weather to clear");
        return 1;
    }

    private static int packets(class_2168 source, boolean on) {
        packets = on;
        source.sendMessage("Payloads to players are " + (on ? "printed" : "not printed"));
        return 1;
    }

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
        // Unlike vanilla, where stepping takes tick step, tick n runs the server's gameTick n
        // times at once. On a client that means n full client ticks, each with a frame drawn.
        dispatcher.register(method_9247("tick").requires(s -> s.method_9259(2))
                .then(method_9244("ticks", integer(1)).executes(ctx -> {
                    int ticks = getInteger(ctx, "ticks");
                    for (int i = 0; i < ticks; i++) ctx.getSource().getServer().gameTick.run();
                    ctx.getSource().sendMessage("Ran " + ticks + " ticks");
                    return ticks;
                })));
        // Unlike vanilla summon, the position is required here and no NBT argument is taken.
        dispatcher.register(method_9247("summon").requires(s -> s.method_9259(2))
                .then(method_9244("type", ID)
                        .then(method_9244("x", doubleArg()).then(method_9244("y", doubleArg()).then(method_9244("z", doubleArg()).executes(ctx -> {
                            class_2960 id = id(getString(ctx, "type"));
                            class_1299<?> type = class_1299.BY_ID.get(id);
                            class_1297 entity = type == null ? null : Game.spawn(ctx.getSource().method_9225(), type,
                                    getDouble(ctx, "x"), getDouble(ctx, "y"), getDouble(ctx, "z"));
                            if (entity == null) {
                                ctx.getSource().sendMessage("Unable to summon entity " + id);
                                return 0;
                            }
                            if (entity instanceof AbstractContraptionEntity contraption) contraption.assemble();
                            ctx.getSource().sendMessage("Summoned new " + entity);
                            return 1;
                        }))))));
        dispatcher.register(method_9247("damage").requires(s -> s.method_9259(2))
                .then(method_9244("targets", class_2186.method_9306()).then(method_9244("amount", floatArg(0))
                        .executes(ctx -> damage(ctx, class_8111.GENERIC, null))
                        .then(method_9244("type", string())
                                .executes(ctx -> damage(ctx, class_8111.key(getString(ctx, "type")), null))
                                .then(method_9247("by").then(method_9244("attacker", class_2186.method_9306())
                                        .executes(ctx -> damage(ctx, class_8111.key(getString(ctx, "type")),
                                                class_2186.method_9317(ctx, "attacker").iterator().next()))))))));
        // Takes only a block id and sets its default state. Vanilla setblock also takes
        // block-state properties and a replace, destroy or keep mode.
        dispatcher.register(method_9247("setblock").requires(s -> s.method_9259(2))
                .then(method_9244("x", integer()).then(method_9244("y", integer()).then(method_9244("z", integer())
                        .then(method_9244("block", ID).executes(ctx -> {
                            class_2248 block = class_2246.BY_ID.get(id(getString(ctx, "block")));
                            if (block == null) {
                                ctx.getSource().sendMessage("Unknown block type '" + getString(ctx, "block") + "'");
                                return 0;
                            }
                            class_2338 pos = new class_2338(getInteger(ctx, "x"), getInteger(ctx, "y"), getInteger(ctx, "z"));
                            boolean changed = ctx.getSource().method_9225().setBlockState(pos, block.method_9564());
                            ctx.getSource().sendMessage(changed ? "Changed the block at " + pos.method_10263() + ", " + pos.method_10264() + ", " + pos.method_10260() : "Could not set the block");
                            return changed ? 1 : 0;
                        }))))));
        dispatcher.register(method_9247("weather").requires(s -> s.method_9259(2))
                .then(method_9247("clear").executes(ctx -> weather(ctx.getSource(), false)))
                .then(method_9247("rain").executes(ctx -> weather(ctx.getSource(), true))));
        // Only the six slots in SLOTS are known, where vanilla accepts many more, such as hotbar
        // and container slots. The stack is always one item, as vanilla has no count argument to
        // read here.
        dispatcher.register(method_9247("item").requires(s -> s.method_9259(2))
                .then(method_9247("replace").then(method_9247("entity").then(method_9244("targets", class_2186.method_9306())
                        .then(method_9244("slot", string()).then(method_9247("with").then(method_9244("item", string()).executes(ctx -> {
                            class_1304 slot = SLOTS.get(getString(ctx, "slot"));
                            class_1792 item = class_7923.field_41178.get(id(getString(ctx, "item")));
                            if (slot == null || item == null) {
                                ctx.getSource().sendMessage("Unknown slot or item");
                                return 0;
                            }
                            int count = 0;
                            for (class_1297 entity : class_2186.method_9317(ctx, "targets")) {
                                if (entity instanceof class_1309 living) {
                                    living.equipStack(slot, new class_1799(item, 1));
                                    count++;
                                }
                            }
                            ctx.getSource().sendMessage("Replaced a slot on " + count + " entities with " + item);
                            return count;
                        }))))))));
        dispatcher.register(method_9247("join").requires(s -> s.method_9259(4))
                .then(method_9244("name", string()).executes(ctx -> {
                    String name = getString(ctx, "name");
                    ctx.getSource().getServer().addPlayer(name, (payload, buffer) -> {
                        if (packets) ctx.getSource().sendMessage("payload to " + name + ": " + payload + " (" + buffer.readableBytes() + " bytes)");
                    });
                    ctx.getSource().sendMessage(name + " joined the game");
                    return 1;
                })));
        dispatcher.register(method_9247("leave").requires(s -> s.method_9259(4))
                .then(method_9244("player", class_2186.method_9306()).executes(ctx -> {
                    for (class_1297 entity : class_2186.method_9317(ctx, "player")) {
                        if (entity instanceof class_3222 player) {
                            ctx.getSource().getServer().removePlayer(player);
                            ctx.getSource().sendMessage(player.getName() + " left the game");
                        }
                    }
                    return 1;
                })));
        dispatcher.register(method_9247("dimension").requires(s -> s.method_9259(2))
                .then(method_9244("player", class_2186.method_9306()).then(method_9244("world", string()).executes(ctx -> {
                    MinecraftServer server = ctx.getSource().getServer();
                    class_5321<class_1937> key = class_5321.of(class_7924.WORLD, id(getString(ctx, "world")));
                    if (server.method_3847(key) == null) {
                        ctx.getSource().sendMessage("Unknown dimension " + key.getValue());
                        return 0;
                    }
                    for (class_1297 entity : class_2186.method_9317(ctx, "player")) {
                        if (entity instanceof class_3222 player) server.changeDimension(player, key);
                    }
                    ctx.getSource().sendMessage("Moved to " + key.getValue());
                    return 1;
                }))));
        dispatcher.register(method_9247("packets").requires(s -> s.method_9259(4))
                .then(method_9247("on").executes(ctx -> packets(ctx.getSource(), true)))
                .then(method_9247("off").executes(ctx -> packets(ctx.getSource(), false))));
        dispatcher.register(method_9247("contraption").requires(s -> s.method_9259(2))
                .then(method_9244("targets", class_2186.method_9306())
                        .then(method_9247("move").then(method_9244("dx", doubleArg()).then(method_9244("dy", doubleArg()).then(method_9244("dz", doubleArg())
                                .executes(ctx -> each(ctx, AbstractContraptionEntity.class, "Moved", contraption ->
                                        contraption.moveBy(getDouble(ctx, "dx"), getDouble(ctx, "dy"), getDouble(ctx, "dz"))))))))
                        .then(method_9247("rotate").then(method_9244("degrees", floatArg())
                                .executes(ctx -> each(ctx, AbstractContraptionEntity.class, "Turned", contraption -> contraption.turnBy(getFloat(ctx, "degrees"))))))
                        .then(method_9247("disassemble")
                                .executes(ctx -> each(ctx, AbstractContraptionEntity.class, "Disassembled", AbstractContraptionEntity::disassemble)))));
        dispatcher.register(method_9247("speed").requires(s -> s.method_9259(2))
                .then(method_9244("x", integer()).then(method_9244("y", integer()).then(method_9244("z", integer())
                        .then(method_9244("rpm", floatArg()).executes(ctx -> {
                            if (!(ctx.getSource().method_9225().method_8321(pos(ctx)) instanceof KineticBlockEntity kinetic)) {
                                ctx.getSource().sendMessage("No turning block there");
                                return 0;
                            }
                            kinetic.setSpeed(getFloat(ctx, "rpm"));
                            ctx.getSource().sendMessage("It turns at " + getFloat(ctx, "rpm") + " rpm");
                            return 1;
                        }))))));
        dispatcher.register(method_9247("sublevel").requires(s -> s.method_9259(2))
                .then(method_9247("create").then(method_9244("x", integer()).then(method_9244("y", integer()).then(method_9244("z", integer()).executes(ctx -> {
                    int index = SableCompanion.INSTANCE.assemble(ctx.getSource().method_9225(), pos(ctx)).index;
                    ctx.getSource().sendMessage("Created sub-level " + index);
                    return 1;
                })))))
                .then(method_9247("move").then(method_9244("index", integer(0)).then(method_9244("dx", doubleArg()).then(method_9244("dy", doubleArg()).then(method_9244("dz", doubleArg())
                        .executes(ctx -> subLevel(ctx, "Moved", subLevel -> subLevel.moveBy(getDouble(ctx, "dx"), getDouble(ctx, "dy"), getDouble(ctx, "dz")))))))))
                .then(method_9247("rotate").then(method_9244("index", integer(0)).then(method_9244("degrees", doubleArg())
                        .executes(ctx -> subLevel(ctx, "Turned", subLevel -> subLevel.turnBy(getDouble(ctx, "degrees"))))))));
        dispatcher.register(method_9247("mantis").requires(s -> s.method_9259(2))
                .then(method_9244("targets", class_2186.method_9306())
                        .then(method_9247("install").executes(ctx -> each(ctx, class_3222.class, "Fitted mantis blades to", MantisImplant::install)))
                        .then(method_9247("deploy").executes(ctx -> each(ctx, class_3222.class, "Deployed the blades of", player -> MantisImplant.deploy(player, true))))
                        .then(method_9247("retract").executes(ctx -> each(ctx, class_3222.class, "Retracted the blades of", player -> MantisImplant.deploy(player, false))))
                        .then(method_9247("strike").executes(ctx -> each(ctx, class_3222.class, "Struck with the main arm's blade of",
                                player -> MantisImplant.strike(player, player.method_6068()))))));
        dispatcher.register(method_9247("attack").requires(s -> s.method_9259(2))
                .then(method_9244("attacker", class_2186.method_9306()).then(method_9244("targets", class_2186.method_9306())
                        .then(method_9244("amount", floatArg(0)).then(method_9244("animation", ID).executes(ctx -> {
                            class_1297 attacker = class_2186.method_9317(ctx, "attacker").iterator().next();
                            class_1282 source = new EpicFightDamageSource(class_8111.key(attacker instanceof class_3222 ? "player_attack" : "mob_attack"),
                                    attacker, id(getString(ctx, "animation")));
                            return each(ctx, class_1309.class, "Attacked", target -> target.method_5643(source, getFloat(ctx, "amount")));
                        }))))));
        // Vanilla list names the online players. This one lists every entity in the source's world
        // with its position to one decimal place.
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
