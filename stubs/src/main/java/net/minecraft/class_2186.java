package net.minecraft;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for Minecraft's EntityArgumentType (intermediary class_2186): {@code @e}, {@code @s},
 * {@code @p}, {@code @a}, optionally {@code [type=<id>]} or {@code [limit=<n>]}, or a player's name.
 */
public class class_2186 implements ArgumentType<class_2186.Selector> {
    private static final SimpleCommandExceptionType NOT_FOUND = new SimpleCommandExceptionType(new LiteralMessage("No entity was found"));

    /** A parsed selector: its kind ('e', 's', 'p', 'a' or 'n' for a name), the name, and the type and limit filters. */
    public record Selector(char kind, String name, class_2960 type, int limit) {
        public List<class_1297> find(class_2168 source) {
            List<class_1297> found = new ArrayList<>();
            class_3218 world = source.method_9225();
            switch (kind) {
                case 's' -> { if (source.getEntity() != null) found.add(source.getEntity()); }
                // A name finds the player in whichever world it is.
                case 'n' -> source.getServer().getPlayers().stream().filter(p -> p.getName().equals(name)).forEach(found::add);
                case 'a', 'p' -> found.addAll(world.method_18456());
                default -> world.entities().stream().filter(e -> !e.method_31481()).forEach(found::add);
            }
            found.removeIf(e -> type != null && !e.method_5864().getId().equals(type));
            if (kind == 'p') found.sort(Comparator.comparingDouble(e -> e.method_5707(source.getPosition())));
            int max = kind == 'p' ? 1 : limit;
            return found.size() > max ? found.subList(0, max) : found;
        }
    }

    public static class_2186 method_9306() {
        return new class_2186();
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        // Any text not starting with @ becomes a player name; Minecraft's selector reader also
        // accepts an entity UUID here.
        if (!text.startsWith("@")) return new Selector('n', text, null, Integer.MAX_VALUE);
        // Only @e, @s, @p and @a parse in this stub; Minecraft's @r is rejected here as an unknown
        // selector type.
        if (text.length() < 2 || "espa".indexOf(text.charAt(1)) < 0) {
            reader.setCursor(start);
            throw new SimpleCommandExceptionType(new LiteralMessage("Unknown selector type '" + text + "'")).createWithContext(reader);
        }
        class_2960 type = null;
        int limit = Integer.MAX_VALUE;
        if (text.length() > 2) {
            if (text.charAt(2) != '[' || !text.endsWith("]")) throw new SimpleCommandExceptionType(new LiteralMessage("Expected '[' and ']' around the selector's options")).createWithContext(reader);
            // Only type and limit are read, with no ! or # forms; Minecraft's other options, such
            // as distance, sort and tag, fail here as unknown.
            for (String option : text.substring(3, text.length() - 1).split(",")) {
                String[] pair = option.split("=", 2);
                if (pair.length == 2 && pair[0].equals("type")) type = class_2960.method_12829(pair[1].contains(":") ? pair[1] : "minecraft:" + pair[1]);
                else if (pair.length == 2 && pair[0].equals("limit")) limit = Integer.parseInt(pair[1]);
                else throw new SimpleCommandExceptionType(new LiteralMessage("Unknown option '" + option + "'")).createWithContext(reader);
            }
        }
        return new Selector(text.charAt(1), null, type, limit);
    }

    /** The entities the selector finds; none found is an error. */
    public static Collection<? extends class_1297> method_9317(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        List<class_1297> found = context.getArgument(name, Selector.class).find(context.getSource());
        if (found.isEmpty()) throw NOT_FOUND.create();
        return found;
    }
}
