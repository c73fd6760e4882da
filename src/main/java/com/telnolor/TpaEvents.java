/*
 * Connects the mod to NeoForge events: command registration goes to TpaCommands, and damage,
 * logout, death, tick and server-stop events are forwarded to TpaManager. Only the damage handler
 * makes a decision here, and it uses the two interrupt flags from TpaConfig.
 */
package com.telnolor;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = TelnoLor.MOD_ID)
public final class TpaEvents {
    private TpaEvents() {
    }

    @SubscribeEvent
    static void onRegisterCommands(RegisterCommandsEvent event) {
        TpaCommands.register(event);
    }

    /**
     * Damage to a player in a warm-up countdown: depending on the config it
     * cancels the teleport and/or nullifies the hit.
     */
    @SubscribeEvent
    static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Players who are not in a countdown return here, so their damage events are left
        // untouched.
        if (!TpaManager.isWarmingUp(player.getUUID())) {
            return;
        }

        // The two flags act independently. With cancel_on_damage off and
        // invulnerable_during_warmup on, the hit is still cancelled but onDamage is not called.
        // With both on, onDamage runs first and then the hit is swallowed.
        if (TpaConfig.cancelOnDamage()) {
            TpaManager.onDamage(player);
        }
        if (TpaConfig.invulnerableDuringWarmup()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Logout and death run the same cleanup, passing the profile name along with the UUID.
            TpaManager.clearFor(player.getServer(), player.getUUID(), player.getGameProfile().getName());
        }
    }

    @SubscribeEvent
    static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            TpaManager.clearFor(player.getServer(), player.getUUID(), player.getGameProfile().getName());
        }
    }

    @SubscribeEvent
    static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }
        // Post fires after each server tick, and this call is the only per-tick entry into
        // TpaManager in this class.
        TpaManager.tick(server);
    }

    @SubscribeEvent
    static void onServerStopped(ServerStoppedEvent event) {
        TpaManager.clearAll();
    }
}
