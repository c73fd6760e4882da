// Stand-in for Brigadier's CommandDispatcher: a tree of literal and argument nodes that runs a
// typed line (without its leading slash) for a source, and lists suggestions for a partial one.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>(null, null, null, s -> true, null, null);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        String[] words = input.split(" ", -1);
        CommandContext<S> context = new CommandContext<>(source);
        CommandNode<S> node = walk(words, words.length, context);
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command");
        }
        return node.getCommand().run(context);
    }

    /** The suggestions for the last word of the input, which may be empty. */
    public Suggestions getCompletionSuggestions(String input, S source) throws CommandSyntaxException {
        String[] words = input.split(" ", -1);
        CommandContext<S> context = new CommandContext<>(source);
        CommandNode<S> node = walk(words, words.length - 1, context);
        SuggestionsBuilder builder = new SuggestionsBuilder(words[words.length - 1]);
        return (node == null ? builder.buildFuture() : node.listSuggestions(context, builder)).join();
    }

    private CommandNode<S> walk(String[] words, int count, CommandContext<S> context) throws CommandSyntaxException {
        CommandNode<S> node = root;
        for (int i = 0; i < count && node != null; i++) {
            node = node.findChild(words[i], context);
        }
        return node;
    }
}
