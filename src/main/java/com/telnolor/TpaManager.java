/*
 * In-memory bookkeeping for player-to-player teleport requests: requests keyed by requester,
 * warmup timers keyed by the player who will move, and per-requester cooldown stamps, all in
 * static concurrent maps shared by every method. sendRequest records a request, and accept or deny
 * later find it by its target. accept either teleports at once or starts a warmup that tick
 * advances. tick must run once per server tick: it expires old requests and counts warmups down,
 * and onDamage and clearFor cancel state from event hooks. Each outcome is announced with chat
 * messages built from translation keys.
 */
package com.telnolor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Holds all in-flight TPA state: outgoing requests, teleport warmups and
 * cooldowns. Everything lives in memory.
 */
public final class TpaManager {

    /** requesterUuid -> request. One pending outgoing request per player. */
    private static final Map<UUID, Request> OUTGOING = new ConcurrentHashMap<>();

    /** teleporting player uuid -> warmup. */
    private static final Map<UUID, Warmup> WARMUPS = new ConcurrentHashMap<>();

    /** requester uuid -> last request timestamp (ms). */
    private static final Map<UUID, Long> LAST_REQUEST = new ConcurrentHashMap<>();

    /**
     * Only static members are used; the private constructor prevents instances.
     */
    private TpaManager() {}

    /**
     * Snapshot of one pending request. Names are captured at send time so messages still read
     * correctly after either player logs off, and expiresAt is in epoch milliseconds, matching
     * System.currentTimeMillis in tick.
     */
    public static final class Request {
        public final UUID from;
        public final UUID to;
        public final String fromName;
        public final String toName;
        public final long expiresAt;

        Request(UUID from, UUID to, String fromName, String toName, long expiresAt) {
            this.from = from;
            this.to = to;
            this.fromName = fromName;
            this.toName = toName;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * The start coordinates feed the movement check in tick. ticksLeft drops by one per tick call,
     * and shownSecond starts at -1 so the first countdown value always differs and is displayed.
     */
    public static final class Warmup {
        public final UUID player;
        public final UUID target;
        public final String targetName;
        public final double startX, startY, startZ;
        public int ticksLeft;
        public int shownSecond = -1;

        Warmup(UUID player, UUID target, String targetName, double x, double y, double z, int ticks) {
            this.player = player;
            this.target = target;
            this.targetName = targetName;
            this.startX = x;
            this.startY = y;
            this.startZ = z;
            this.ticksLeft = ticks;
        }
    }

    // ---------------------------------------------------------------------
    // Request
    // ---------------------------------------------------------------------

    /** Sends a request. Returns null on success, or an error component. */
    public static Component sendRequest(ServerPlayer from, ServerPlayer to) {
        // Checks run in this order: self, existing request, cooldown, dimension; the cooldown
        // stamp is written only after all pass, so a rejected attempt never restarts the cooldown.
        if (from.getUUID().equals(to.getUUID()) && !TpaConfig.allowSelfTpa()) {
            return msg("self");
        }
        // Only one outgoing request per requester; it must be cancelled, answered or expired
        // before another can be sent.
        if (OUTGOING.containsKey(from.getUUID())) {
            return msg("already_pending");
        }
        long now = System.currentTimeMillis();
        Long last = LAST_REQUEST.get(from.getUUID());
        if (last != null && TpaConfig.cooldownSeconds() > 0) {
            // Example: a 30 s cooldown with the last request 12,500 ms ago gives waitMs = 30000 -
            // 12500 = 17500, and (17500 + 999) / 1000 rounds up to 18 s, so a positive wait never
            // shows as 0.
            long waitMs = TpaConfig.cooldownSeconds() * 1000L - (now - last);
            if (waitMs > 0) {
                return msg("cooldown", (waitMs + 999) / 1000L);
            }
        }
        // Dimension equality is compared by identity of the level objects.
        if (!TpaConfig.allowCrossDimension() && from.serverLevel() != to.serverLevel()) {
            return msg("cross_dimension_denied");
        }

        // The cooldown counts from sending, whatever later happens to the request (deny, cancel,
        // timeout).
        LAST_REQUEST.put(from.getUUID(), now);
        // Example: a 60 s timeout puts expiresAt 60,000 ms ahead; tick drops the request once that
        // moment is strictly past.
        long expiresAt = now + TpaConfig.requestTimeoutSeconds() * 1000L;
        OUTGOING.put(from.getUUID(), new Request(from.getUUID(), to.getUUID(),
                from.getGameProfile().getName(), to.getGameProfile().getName(), expiresAt));

        from.sendSystemMessage(msg("sent", to.getGameProfile().getName()).withStyle(ChatFormatting.GRAY));
        to.sendSystemMessage(incomingMessage(from.getGameProfile().getName()));
        // Null tells the caller there is nothing to report; both players have already been
        // messaged.
        return null;
    }

    /** Builds the clickable prompt shown to the request target. */
    static MutableComponent incomingMessage(String requesterName) {
        // Each button, when clicked, makes the client run the command text with the requester's
        // name appended, so the target need not type it.
        MutableComponent accept = Component.translatable("permissionless_tp.button.accept")
                .withStyle(Style.EMPTY.withColor(ChatFormatting.GREEN).withBold(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/tpaccept " + requesterName))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.translatable("permissionless_tp.button.accept.hover"))));
        MutableComponent deny = Component.translatable("permissionless_tp.button.deny")
                .withStyle(Style.EMPTY.withColor(ChatFormatting.RED).withBold(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/tpdeny " + requesterName))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.translatable("permissionless_tp.button.deny.hover"))));
        return Component.empty()
                .append(msg("received", requesterName).withStyle(ChatFormatting.YELLOW))
                .append(" ").append(accept)
                .append(Component.literal(" ").withStyle(ChatFormatting.GRAY))
                .append(deny);
    }

    /**
     * Withdraws the caller's own request, tells the target if online, and always returns feedback
     * text rather than null.
     */
    public static Component cancelOwn(ServerPlayer from) {
        Request r = OUTGOING.remove(from.getUUID());
        if (r == null) {
            return msg("no_pending");
        }
        ServerPlayer target = from.getServer().getPlayerList().getPlayer(r.to);
        if (target != null) {
            target.sendSystemMessage(msg("cancelled_target", r.fromName).withStyle(ChatFormatting.GRAY));
        }
        return msg("cancelled_self").withStyle(ChatFormatting.GRAY);
    }

    // ---------------------------------------------------------------------
    // Accept / deny
    // ---------------------------------------------------------------------

    /**
     * Accepts a pending request. If requesterName is null, the pending request
     * with the latest expiry for the target is used. Returns null on success.
     */
    public static Component accept(ServerPlayer target, String requesterName) {
        Request r = findIncoming(target, requesterName);
        if (r == null) {
            return requesterName == null ? msg("no_incoming")
                    : msg("no_request_from", requesterName);
        }
        // The request is consumed before the online and warmup checks, so a failure below still
        // discards it and the requester must send again.
        OUTGOING.remove(r.from);

        ServerPlayer from = target.getServer().getPlayerList().getPlayer(r.from);
        if (from == null) {
            return msg("requester_offline", r.fromName);
        }
        // A player holds at most one warmup; putting a second would silently overwrite the first,
        // so the accept is refused instead.
        if (WARMUPS.containsKey(from.getUUID())) {
            return msg("already_warming", r.fromName);
        }

        // Seconds are converted at 20 ticks per second because tick decrements once per call. A
        // zero or negative warmup teleports immediately and returns the confirmation for the
        // caller to show instead of null.
        int ticks = TpaConfig.warmupSeconds() * 20;
        if (ticks <= 0) {
            teleport(from, target);
            return msg("accepted_target", r.fromName).withStyle(ChatFormatting.GREEN);
        }

        // The requester is the one who moves, so their current position is the reference for the
        // movement check.
        WARMUPS.put(from.getUUID(), new Warmup(from.getUUID(), target.getUUID(),
                target.getGameProfile().getName(), from.getX(), from.getY(), from.getZ(), ticks));
        from.sendSystemMessage(msg("accepted_sender",
                target.getGameProfile().getName(), TpaConfig.warmupSeconds())
                .withStyle(ChatFormatting.GREEN));
        // The warning is shown only when damage can actually cancel the warmup.
        if (TpaConfig.cancelOnDamage()) {
            from.sendSystemMessage(msg("warmup_warning").withStyle(ChatFormatting.GRAY));
        }
        target.sendSystemMessage(msg("accepted_target", r.fromName).withStyle(ChatFormatting.GREEN));
        return null;
    }

    /** Denies a pending request. */
    public static Component deny(ServerPlayer target, String requesterName) {
        Request r = findIncoming(target, requesterName);
        if (r == null) {
            return requesterName == null ? msg("no_incoming")
                    : msg("no_request_from", requesterName);
        }
        // Removing by requester UUID is exact because OUTGOING is keyed by each request's from
        // field.
        OUTGOING.remove(r.from);
        ServerPlayer from = target.getServer().getPlayerList().getPlayer(r.from);
        if (from != null) {
            from.sendSystemMessage(msg("denied_sender", r.toName).withStyle(ChatFormatting.RED));
        }
        return msg("denied_target", r.fromName).withStyle(ChatFormatting.GRAY);
    }

    /**
     * Scans every pending request for those aimed at target, optionally filtered by requester name
     * ignoring case, and keeps the one with the latest expiry. Since the map holds one request per
     * requester, with an unchanged timeout the latest expiry is the most recently sent, e.g.
     * expiries 5000 and 8000 pick the 8000 one.
     */
    private static Request findIncoming(ServerPlayer target, String requesterName) {
        Request best = null;
        for (Request r : OUTGOING.values()) {
            if (!r.to.equals(target.getUUID())) {
                continue;
            }
            if (requesterName != null && !r.fromName.equalsIgnoreCase(requesterName)) {
                continue;
            }
            if (best == null || r.expiresAt > best.expiresAt) {
                best = r;
            }
        }
        return best;
    }

    /** Names of players with a pending request to target. */
    public static List<String> incomingNames(ServerPlayer target) {
        // Order follows the concurrent map's iteration and is not sorted.
        List<String> names = new ArrayList<>();
        for (Request r : OUTGOING.values()) {
            if (r.to.equals(target.getUUID())) {
                names.add(r.fromName);
            }
        }
        return names;
    }

    /** Wipes all state. */
    public static void clearAll() {
        // Also resets cooldowns, so every player can send immediately afterwards.
        OUTGOING.clear();
        WARMUPS.clear();
        LAST_REQUEST.clear();
    }

    // ---------------------------------------------------------------------
    // Cancellation hooks
    // ---------------------------------------------------------------------

    /** Returns true if the damage cancelled a warmup. */
    public static boolean onDamage(ServerPlayer player) {
        // Returns false both when the player has no warmup and when damage cancellation is off;
        // the warmup then continues.
        Warmup w = WARMUPS.get(player.getUUID());
        if (w == null) {
            return false;
        }
        if (!TpaConfig.cancelOnDamage()) {
            return false;
        }
        // The warmup is removed before messaging, so the next tick no longer sees it.
        WARMUPS.remove(player.getUUID());
        player.sendSystemMessage(msg("cancelled_damage").withStyle(ChatFormatting.RED));
        announceTarget(player.getServer(), w, msg("cancelled_damage_target",
                player.getGameProfile().getName()));
        return true;
    }

    /** Drops every request and warmup referencing the player. */
    public static void clearFor(MinecraftServer server, UUID playerId, String playerName) {
        // The player's own outgoing request is dropped without telling its target. A warmup in
        // which this player is the target is not removed here; tick drops it silently once the
        // target is offline.
        OUTGOING.remove(playerId);
        Warmup w = WARMUPS.remove(playerId);
        if (w != null) {
            announceTarget(server, w, msg("cancelled_target_left", playerName));
        }
        // incoming requests to the player
        OUTGOING.entrySet().removeIf(e -> {
            if (e.getValue().to.equals(playerId)) {
                ServerPlayer from = server.getPlayerList().getPlayer(e.getKey());
                if (from != null) {
                    from.sendSystemMessage(msg("target_left", playerName).withStyle(ChatFormatting.RED));
                }
                return true;
            }
            return false;
        });
    }

    /**
     * Messages the warmup's target in gray, skipping the message if they are offline.
     */
    private static void announceTarget(MinecraftServer server, Warmup w, MutableComponent message) {
        ServerPlayer target = server.getPlayerList().getPlayer(w.target);
        if (target != null) {
            target.sendSystemMessage(message.withStyle(ChatFormatting.GRAY));
        }
    }

    // ---------------------------------------------------------------------
    // Tick
    // ---------------------------------------------------------------------

    public static void tick(MinecraftServer server) {
        // Wall-clock time drives request expiry, while warmups count in ticks.
        long now = System.currentTimeMillis();

        Iterator<Map.Entry<UUID, Request>> reqIt = OUTGOING.entrySet().iterator();
        while (reqIt.hasNext()) {
            Request r = reqIt.next().getValue();
            // A request whose expiry equals now is kept for one more pass; only strictly past ones
            // are removed and both sides told.
            if (r.expiresAt >= now) {
                continue;
            }
            reqIt.remove();
            ServerPlayer from = server.getPlayerList().getPlayer(r.from);
            if (from != null) {
                from.sendSystemMessage(msg("timeout").withStyle(ChatFormatting.RED));
            }
            ServerPlayer to = server.getPlayerList().getPlayer(r.to);
            if (to != null) {
                to.sendSystemMessage(msg("timeout_target", r.fromName)
                        .withStyle(ChatFormatting.GRAY));
            }
        }

        Iterator<Map.Entry<UUID, Warmup>> it = WARMUPS.entrySet().iterator();
        while (it.hasNext()) {
            Warmup w = it.next().getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(w.player);
            ServerPlayer target = server.getPlayerList().getPlayer(w.target);

            // A warmup whose player or target is gone, removed or dead is dropped with no message.
            if (player == null || target == null || player.isRemoved() || !player.isAlive()) {
                it.remove();
                continue;
            }
            // Dimension is rechecked every tick, since either player may change dimension during
            // the warmup.
            if (!TpaConfig.allowCrossDimension() && player.serverLevel() != target.serverLevel()) {
                it.remove();
                player.sendSystemMessage(msg("cancelled_dimension").withStyle(ChatFormatting.RED));
                continue;
            }
            if (TpaConfig.cancelOnMove()) {
                // Only horizontal distance counts, so jumping or falling never cancels. Squared
                // distance is compared with squared tolerance, e.g. tolerance 1.0 with dx 0.6 and
                // dz 0.9 gives 0.36 + 0.81 = 1.17 > 1, which cancels.
                double dx = player.getX() - w.startX;
                double dz = player.getZ() - w.startZ;
                if (dx * dx + dz * dz > TpaConfig.moveTolerance() * TpaConfig.moveTolerance()) {
                    it.remove();
                    player.sendSystemMessage(msg("cancelled_move").withStyle(ChatFormatting.RED));
                    continue;
                }
            }

            // Decrementing before the check means a 100-tick warmup teleports on the 100th call.
            w.ticksLeft--;
            if (w.ticksLeft <= 0) {
                it.remove();
                teleport(player, target);
                continue;
            }
            // Rounds remaining ticks up to whole seconds: 81 to 100 ticks show 5, 1 to 20 show 1.
            // The text goes to the action bar, and only when the second changes.
            int second = (w.ticksLeft + 19) / 20;
            if (second != w.shownSecond) {
                w.shownSecond = second;
                player.displayClientMessage(msg("countdown", second)
                        .withStyle(ChatFormatting.AQUA), true);
            }
        }
    }

    /**
     * Moves the player to the target's level, position and facing, then messages both players.
     */
    private static void teleport(ServerPlayer player, ServerPlayer target) {
        player.teleportTo(target.serverLevel(), target.getX(), target.getY(), target.getZ(),
                target.getYRot(), target.getXRot());
        player.sendSystemMessage(msg("teleported", target.getGameProfile().getName())
                .withStyle(ChatFormatting.GREEN));
        target.sendSystemMessage(msg("arrived", player.getGameProfile().getName())
                .withStyle(ChatFormatting.GRAY));
    }

    public static boolean isWarmingUp(UUID playerId) {
        return WARMUPS.containsKey(playerId);
    }

    /**
     * Every message key is prefixed with the mod's namespace, and the arguments fill the
     * translation's placeholders.
     */
    private static MutableComponent msg(String key, Object... args) {
        return Component.translatable("permissionless_tp.msg." + key, args);
    }
}
