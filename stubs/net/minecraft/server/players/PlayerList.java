// Stand-in for the game's PlayerList: the players online on the server.
package net.minecraft.server.players;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final Map<UUID, ServerPlayer> players = new LinkedHashMap<>();

    public ServerPlayer getPlayer(UUID id) {
        return players.get(id);
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players.values()) {
            if (player.getGameProfile().getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public void add(ServerPlayer player) {
        players.put(player.getUUID(), player);
    }

    /**
     * Only forgets the player, unlike the game, which also saves their data.
     */
    public void remove(ServerPlayer player) {
        players.remove(player.getUUID());
    }
}
