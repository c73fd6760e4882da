// Stand-in for the game's ServerLevel: one dimension of the world, the server holds one of each.
package net.minecraft.server.level;

public record ServerLevel(String dimension) {
}
