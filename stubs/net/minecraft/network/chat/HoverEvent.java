// Stand-in for the game's HoverEvent: what hovering a part of a chat message shows.
package net.minecraft.network.chat;

public record HoverEvent(Action getAction, Component getValue) {
    public enum Action {
        SHOW_TEXT
    }
}
