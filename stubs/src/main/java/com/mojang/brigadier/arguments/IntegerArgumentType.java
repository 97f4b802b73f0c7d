package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

/** Stand-in for Brigadier's IntegerArgumentType: an int within [min, max]. */
public class IntegerArgumentType implements ArgumentType<Integer> {
    /**
     * Range errors read "Number must not be less/more than" the bound for int, float and double
     * alike, while Brigadier names the type and adds the value found.
     */
    private static final DynamicCommandExceptionType TOO_LOW =
            new DynamicCommandExceptionType(m -> new LiteralMessage("Number must not be less than " + m));
    private static final DynamicCommandExceptionType TOO_HIGH =
            new DynamicCommandExceptionType(m -> new LiteralMessage("Number must not be more than " + m));

    private final int minimum;
    private final int maximum;

    private IntegerArgumentType(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static IntegerArgumentType integer() {
        return integer(Integer.MIN_VALUE);
    }

    public static IntegerArgumentType integer(int min) {
        return integer(min, Integer.MAX_VALUE);
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        return checkRange(reader, start, reader.readInt(), minimum, maximum);
    }

    /** Returns value if within [min, max], else moves reader back to start and throws. */
    static <N extends Comparable<N>> N checkRange(StringReader reader, int start, N value, N min, N max)
            throws CommandSyntaxException {
        if (value.compareTo(min) < 0 || value.compareTo(max) > 0) {
            reader.setCursor(start);
            throw value.compareTo(min) < 0 ? TOO_LOW.createWithContext(reader, min)
                    : TOO_HIGH.createWithContext(reader, max);
        }
        return value;
    }
}
