// Stand-in for NeoForge's LivingIncomingDamageEvent: an entity is about to be hurt; cancelling it
// nullifies the hit.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingIncomingDamageEvent extends LivingEvent implements ICancellableEvent {
    public LivingIncomingDamageEvent(LivingEntity entity) {
        super(entity);
    }
}
