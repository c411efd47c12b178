// Stand-in for the host (Minecraft 1.21.1), not the real game: just what the mod, its example and tests call.
package net.minecraft;

/** The chat colours the mod uses. */
public enum ChatFormatting {
    AQUA, GOLD, GRAY, GREEN, RED, YELLOW
}
