// Stand-in for the game's ServerPlayer: a connected player with a place, health and a chat window.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.LivingEntity;

public class ServerPlayer extends LivingEntity {
    private final MinecraftServer server;
    private final GameProfile profile;
    private ServerLevel level;
    private double x, y, z;
    private float yRot, xRot;
    private float health = 20;
    private boolean removed;

    public ServerPlayer(MinecraftServer server, GameProfile profile, ServerLevel level, double x, double y, double z) {
        this.server = server;
        this.profile = profile;
        teleportTo(level, x, y, z, 0, 0);
    }

    public UUID getUUID() {
        return profile.getId();
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel serverLevel() {
        return level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public float getHealth() {
        return health;
    }

    /**
     * Stores any value, unlike the game, which clamps health between zero and the maximum health.
     */
    public void setHealth(float health) {
        this.health = health;
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    /**
     * Prints through the server stub instead of sending the message to the player's client as the
     * game does.
     */
    public void sendSystemMessage(Component message) {
        server.print(profile.getName(), "chat", message);
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        server.print(profile.getName(), actionBar ? "action bar" : "chat", message);
    }

    public void setRemoved() {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }

    @Override
    public boolean isAlive() {
        return !removed && health > 0;
    }
}
