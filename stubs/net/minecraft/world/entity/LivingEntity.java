// Stand-in for the game's LivingEntity: what the living-entity events carry.
package net.minecraft.world.entity;

public abstract class LivingEntity {
    public abstract boolean isAlive();
}
