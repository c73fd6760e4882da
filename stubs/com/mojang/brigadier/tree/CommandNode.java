// Stand-in for Brigadier's CommandNode: one literal (no type) or argument node of the command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Command<S> command;
    private final Predicate<S> requirement;
    private final CommandNode<S> redirect;
    private final SuggestionProvider<S> suggestions;
    private final List<CommandNode<S>> children = new ArrayList<>();

    public CommandNode(String name, ArgumentType<?> type, Command<S> command, Predicate<S> requirement,
                       CommandNode<S> redirect, SuggestionProvider<S> suggestions) {
        this.name = name;
        this.type = type;
        this.command = command;
        this.requirement = requirement;
        this.redirect = redirect;
        this.suggestions = suggestions;
    }

    public Command<S> getCommand() {
        return command;
    }

    public void addChild(CommandNode<S> node) {
        children.add(node);
    }

    /** The child that the next word matches, its argument put in the context; null if none. */
    public CommandNode<S> findChild(String word, CommandContext<S> context) throws CommandSyntaxException {
        for (CommandNode<S> child : usableChildren(context.getSource())) {
            // Children are tried in order and the first match wins, with an argument taking any
            // non-empty word; Brigadier prefers a matching literal and tries each argument until
            // one parses.
            if (child.type == null ? child.name.equals(word) : !word.isEmpty()) {
                if (child.type != null) {
                    context.putArgument(child.name, child.type.parse(word));
                }
                return child;
            }
        }
        return null;
    }

    /** The children that the next word may match for this source: a redirect's are its target's. */
    private List<CommandNode<S>> usableChildren(S source) {
        return (redirect != null ? redirect.children : children).stream()
                .filter(child -> child.requirement.test(source)).toList();
    }

    public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder)
            throws CommandSyntaxException {
        for (CommandNode<S> child : usableChildren(context.getSource())) {
            if (child.type == null && child.name.startsWith(builder.getRemainingLowerCase())) {
                builder.suggest(child.name);
            } else if (child.suggestions != null) {
                // Returns at once, so later children are skipped; Brigadier merges the suggestions
                // of all children.
                return child.suggestions.getSuggestions(context, builder);
            }
        }
        return builder.buildFuture();
    }
}
