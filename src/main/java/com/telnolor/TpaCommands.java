/*
 * Registers the teleport-request commands with Brigadier and turns each one into a call on
 * TpaManager. The command layer only resolves the calling player and the argument. It then reports
 * any Component that TpaManager returns through sendFailure, while a null return means nothing is
 * printed. Every node's requires predicate returns true, so no permission level gates any command.
 * The alias literals reuse the main nodes through redirect, and the accept and deny arguments get
 * tab completion from suggestIncoming.
 */
package com.telnolor;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * The user-facing commands:
 *
 *   /tpa (/tparequest)   /tpaccept (/tpyes)   /tpdeny (/tpno)
 *   /tpacancel  cancel your own pending request
 *
 * Everything is open to everyone - the whole point of the mod.
 */
public final class TpaCommands {
    private TpaCommands() {
    }

    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();

        // Only the argument node executes, so a bare /tpa with no player is rejected by Brigadier
        // as incomplete; the returned node is kept so the alias below can redirect to it.
        LiteralCommandNode<CommandSourceStack> tpa = d.register(Commands.literal("tpa")
                .requires(src -> true)
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(TpaCommands::sendRequest)));

        // Redirecting makes /tparequest <player> parse the same player argument and run
        // sendRequest; with no executes of its own, a bare /tparequest is incomplete as well.
        d.register(Commands.literal("tparequest").requires(src -> true).redirect(tpa));

        // The bare form passes null as the requester name, while the word argument passes the
        // typed text as a raw string rather than a resolved player.
        LiteralCommandNode<CommandSourceStack> accept = d.register(Commands.literal("tpaccept")
                .requires(src -> true)
                .executes(ctx -> decide(ctx, null, true))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(TpaCommands::suggestIncoming)
                        .executes(ctx -> decide(ctx, StringArgumentType.getString(ctx, "player"), true))));
        // The alias needs its own executes because redirect only forwards what follows the
        // literal: /tpyes alone runs here, while /tpyes <name> continues into the accept node's
        // argument.
        d.register(Commands.literal("tpyes").requires(src -> true)
                .executes(ctx -> decide(ctx, null, true)).redirect(accept));

        LiteralCommandNode<CommandSourceStack> deny = d.register(Commands.literal("tpdeny")
                .requires(src -> true)
                .executes(ctx -> decide(ctx, null, false))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(TpaCommands::suggestIncoming)
                        .executes(ctx -> decide(ctx, StringArgumentType.getString(ctx, "player"), false))));
        // Same split as tpyes: a bare /tpno denies here, and /tpno <name> is forwarded to the deny
        // node.
        d.register(Commands.literal("tpno").requires(src -> true)
                .executes(ctx -> decide(ctx, null, false)).redirect(deny));

        d.register(Commands.literal("tpacancel")
                .requires(src -> true)
                .executes(ctx -> {
                    // getPlayerOrException throws a CommandSyntaxException for a non-player source
                    // such as the console, so only players reach TpaManager.
                    ServerPlayer self = ctx.getSource().getPlayerOrException();
                    Component reason = TpaManager.cancelOwn(self);
                    if (reason != null) {
                        ctx.getSource().sendFailure(reason);
                    }
                    return 1;
                }));
    }

    private static int sendRequest(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer sender = ctx.getSource().getPlayerOrException();
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
        Component error = TpaManager.sendRequest(sender, target);
        if (error != null) {
            ctx.getSource().sendFailure(error);
        }
        return 1;
    }

    /**
     * Shared by accept, deny and their aliases. The caller is the target of the request, and the
     * accepting flag picks which TpaManager method runs.
     */
    private static int decide(CommandContext<CommandSourceStack> ctx, String requesterName, boolean accepting)
            throws CommandSyntaxException {
        ServerPlayer target = ctx.getSource().getPlayerOrException();
        Component error = accepting
                ? TpaManager.accept(target, requesterName)
                : TpaManager.deny(target, requesterName);
        if (error != null) {
            ctx.getSource().sendFailure(error);
        }
        return 1;
    }

    /** Tab-completes with the players currently waiting on a reply:
     *  /tpaccept <Tab> lists the pending requesters. */
    private static CompletableFuture<Suggestions> suggestIncoming(CommandContext<CommandSourceStack> ctx,
                                                                  SuggestionsBuilder builder) {
        try {
            ServerPlayer target = ctx.getSource().getPlayerOrException();
            for (String name : TpaManager.incomingNames(target)) {
                // getRemainingLowerCase is the partial word already typed, lowercased, so matching
                // ignores case: typing "al" suggests "Alex" but not "Sam".
                if (name.toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase())) {
                    builder.suggest(name);
                }
            }
        } catch (Exception ignored) {
            // Completion must never throw back into the client.
        }
        return builder.buildFuture();
    }
}
