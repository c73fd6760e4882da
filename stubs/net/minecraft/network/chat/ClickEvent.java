// Stand-in for the game's ClickEvent: what clicking a part of a chat message does.
package net.minecraft.network.chat;

public record ClickEvent(Action getAction, String getValue) {
    public enum Action {
        RUN_COMMAND
    }
}
