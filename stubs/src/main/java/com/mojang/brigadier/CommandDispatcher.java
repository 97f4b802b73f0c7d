/*
 * Follows no redirects or forks and offers no parse results, suggestions or result consumers,
 * unlike Brigadier's dispatcher.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses input against it and runs it. */
public class CommandDispatcher<S> {
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command"));
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT =
            new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command"));
    private static final SimpleCommandExceptionType EXPECTED_SEPARATOR = new SimpleCommandExceptionType(
            new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Builds command and adds it under the root, merging with a literal of the same name. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Parses input from the root, one space-separated word per node, trying the nodes source may use
     * (literals first) and backing up on failure; runs the command of the node the whole input ends on.
     * Throws the error that got furthest into the input when no such node exists.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = walk(root, input, 0, source, new LinkedHashMap<>());
        if (parse.command == null) {
            throw parse.error;
        }
        return parse.command.run(new CommandContext<>(source, input, parse.arguments));
    }

    private Parse<S> walk(CommandNode<S> node, String input, int start, S source, Map<String, Object> arguments) {
        Parse<S> best = null;
        // Every usable child is tried in order, even after a literal matches the word; Brigadier
        // tries only that literal when one matches, and the arguments otherwise.
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            StringReader reader = new StringReader(input);
            reader.setCursor(start);
            Map<String, Object> parsed = new LinkedHashMap<>(arguments);
            Parse<S> result;
            try {
                child.parse(reader, parsed);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw EXPECTED_SEPARATOR.createWithContext(reader);
                }
                if (reader.canRead()) {
                    reader.skip();
                    result = walk(child, input, reader.getCursor(), source, parsed);
                } else if (child.getCommand() != null) {
                    return new Parse<>(child.getCommand(), parsed, null);
                } else {
                    result = new Parse<>(null, null, UNKNOWN_COMMAND.createWithContext(reader));
                }
            } catch (CommandSyntaxException e) {
                if (child instanceof LiteralCommandNode) {
                    continue; // a word that is not this literal says nothing about the input
                }
                result = new Parse<>(null, null, e.getInput() != null ? e
                        : new CommandSyntaxException(e.getRawMessage(), input, start));
            }
            if (result.command != null) {
                return result;
            }
            if (best == null || result.error.getCursor() > best.error.getCursor()) {
                best = result;
            }
        }
        if (best == null) {
            StringReader reader = new StringReader(input);
            reader.setCursor(start);
            best = new Parse<>(null, null,
                    (node == root ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT).createWithContext(reader));
        }
        return best;
    }

    /** A command found with its arguments, or the error met instead. */
    private static final class Parse<S> {
        final Command<S> command;
        final Map<String, Object> arguments;
        final CommandSyntaxException error;

        Parse(Command<S> command, Map<String, Object> arguments, CommandSyntaxException error) {
            this.command = command;
            this.arguments = arguments;
            this.error = error;
        }
    }
}
