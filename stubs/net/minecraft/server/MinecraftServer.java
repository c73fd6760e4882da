// Stand-in for the game's dedicated server with its mod loader: loads the mod, reads its server
// config from <world>/serverconfig (world folder: first argument, "world" by default), and runs
// 20 ticks a second on the lines typed on standard input, in the syntax that the README gives.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final Map<String, ServerLevel> levels = Map.of("overworld", new ServerLevel("overworld"),
            "the_nether", new ServerLevel("the_nether"), "the_end", new ServerLevel("the_end"));
    private final PlayerList playerList = new PlayerList();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final IEventBus bus = BusBuilder.builder().build();
    private final Queue<String> typed = new ConcurrentLinkedQueue<>();
    private final PrintStream out;
    private final List<ModConfig> configs;
    private int tickCount;
    private boolean stopped;

    public MinecraftServer(Path world, PrintStream out) throws Exception {
        this.out = out;
        configs = ModLoader.load(bus).getConfigs();
        for (ModConfig config : configs) {
            config.load(world);
            bus.post(new ModConfigEvent.Loading(config));
        }
        bus.post(new RegisterCommandsEvent(dispatcher));
    }

    public static void main(String[] args) throws Exception {
        MinecraftServer server = new MinecraftServer(Path.of(args.length > 0 ? args[0] : "world"), System.out);
        Thread console = new Thread(() -> {
            Scanner in = new Scanner(System.in, StandardCharsets.UTF_8);
            while (in.hasNextLine()) {
                server.input(in.nextLine());
            }
            server.input("stop");
        });
        console.setDaemon(true);
        console.start();
        while (!server.stopped) {
            server.tick();
            Thread.sleep(50);
        }
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public void print(String who, String kind, Component message) {
        out.println(who + " " + kind + ": " + message.getString());
    }

    /** Queues one line of input for the next tick. */
    public void input(String line) {
        typed.add(line);
    }

    /** Runs the lines typed since the last tick, then the tick event; looks at the config files once a second. */
    public void tick() throws IOException {
        for (String line; !stopped && (line = typed.poll()) != null; ) {
            handle(line);
        }
        if (stopped) {
            return;
        }
        bus.post(new ServerTickEvent.Post(this));
        // Polls for changes on the tick thread, while NeoForge watches config files on its own
        // thread.
        if (++tickCount % 20 == 0) {
            for (ModConfig config : configs) {
                if (config.reloadIfChanged()) {
                    bus.post(new ModConfigEvent.Reloading(config));
                }
            }
        }
    }

    private void handle(String line) {
        String[] words = line.split(" +", 3);
        try {
            switch (words[0]) {
                case "join" -> join(words[1], words.length > 2 ? words[2] : "overworld");
                case "run" -> perform(new CommandSourceStack(this, player(words[1])), words[2]);
                case "console" -> perform(new CommandSourceStack(this, null), line.split(" +", 2)[1]);
                case "tab" -> out.println(words[1] + " tab: " + String.join(" ", dispatcher.getCompletionSuggestions(
                        unslashed(words[2]), new CommandSourceStack(this, player(words[1]))).getList()));
                case "move" -> {
                    ServerPlayer player = player(words[1]);
                    String[] xyz = words[2].split(" +");
                    player.teleportTo(player.serverLevel(), Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]),
                            Double.parseDouble(xyz[2]), player.getYRot(), player.getXRot());
                }
                case "dim" -> {
                    ServerPlayer player = player(words[1]);
                    player.teleportTo(level(words[2]), player.getX(), player.getY(), player.getZ(),
                            player.getYRot(), player.getXRot());
                }
                case "pos" -> {
                    ServerPlayer player = player(words[1]);
                    out.println(words[1] + " is in " + player.serverLevel().dimension() + " at " + player.getX() + " "
                            + player.getY() + " " + player.getZ() + ", health " + player.getHealth());
                }
                case "hurt" -> hurt(player(words[1]), Float.parseFloat(words[2]));
                case "leave" -> {
                    ServerPlayer player = player(words[1]);
                    bus.post(new PlayerEvent.PlayerLoggedOutEvent(player));
                    player.setRemoved();
                    playerList.remove(player);
                }
                case "stop" -> {
                    // Posts only the stopped event; the game's shutdown also fires a stopping
                    // event and logs out each player still online.
                    stopped = true;
                    bus.post(new ServerStoppedEvent());
                }
                default -> throw new IllegalArgumentException("unknown input");
            }
        } catch (RuntimeException | CommandSyntaxException e) {
            out.println("cannot do '" + line + "': " + e);
        }
    }

    private void join(String name, String dimension) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        playerList.add(new ServerPlayer(this, new GameProfile(id, name), level(dimension), 0, 64, 0));
    }

    /** Runs a typed command line; a command that cannot run shows its message as a failure. */
    private void perform(CommandSourceStack source, String command) {
        try {
            dispatcher.execute(unslashed(command), source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        }
    }

    private static String unslashed(String command) {
        return command.startsWith("/") ? command.substring(1) : command;
    }

    /** An uncancelled hit costs health; at 0 the player dies and respawns at spawn with full health. */
    private void hurt(ServerPlayer player, float amount) {
        if (bus.post(new LivingIncomingDamageEvent(player)).isCanceled()) {
            return;
        }
        player.setHealth(player.getHealth() - amount);
        if (!player.isAlive()) {
            // Cancelling the death event is ignored here; in the game it keeps the entity alive.
            bus.post(new LivingDeathEvent(player));
            // Respawns at once in the same object; in the game a dead player stays dead until the
            // client asks to respawn, and then gets a new player object.
            player.setHealth(20);
            player.teleportTo(level("overworld"), 0, 64, 0, 0, 0);
        }
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = playerList.getPlayerByName(name);
        if (player == null) {
            throw new IllegalArgumentException("no player named " + name);
        }
        return player;
    }

    private ServerLevel level(String dimension) {
        ServerLevel level = levels.get(dimension);
        if (level == null) {
            throw new IllegalArgumentException("no dimension " + dimension);
        }
        return level;
    }
}
