package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import java.util.Map;
import java.util.function.Predicate;

/** Stand-in for Brigadier's LiteralCommandNode: a node matching one exact word. */
public class LiteralCommandNode<S> extends CommandNode<S> {
    private static final DynamicCommandExceptionType EXPECTED_LITERAL =
            new DynamicCommandExceptionType(l -> new LiteralMessage("Expected literal " + l));

    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    @Override
    public String getName() {
        return literal;
    }

    /** Matches when the input here is the literal followed by a space or the end. */
    @Override
    public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        int end = reader.getCursor() + literal.length();
        String input = reader.getString();
        if (!input.startsWith(literal, reader.getCursor()) || end < input.length() && input.charAt(end) != ' ') {
            throw EXPECTED_LITERAL.createWithContext(reader, literal);
        }
        // Only moves the cursor, whereas Brigadier also records the matched node and its text
        // range in the context builder.
        reader.setCursor(end);
    }
}
