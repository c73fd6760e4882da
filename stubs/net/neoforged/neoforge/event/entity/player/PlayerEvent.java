// Stand-in for NeoForge's PlayerEvent: an event about one player.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.LivingEvent;

public abstract class PlayerEvent extends LivingEvent {
    /**
     * Accepts any living entity; NeoForge's takes a Player.
     */
    protected PlayerEvent(LivingEntity player) {
        super(player);
    }

    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(LivingEntity player) {
            super(player);
        }
    }
}
