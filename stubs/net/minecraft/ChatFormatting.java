// Stand-in for the game's ChatFormatting: the text colours that the mod uses.
package net.minecraft;

public enum ChatFormatting {
    AQUA, GRAY, GREEN, RED, YELLOW
}
