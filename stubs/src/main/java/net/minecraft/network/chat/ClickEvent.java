// Stand-in for the host (Minecraft 1.21.1), not the real game: just what the mod, its example and tests call.
package net.minecraft.network.chat;

/** What a click on a chat text does. */
public record ClickEvent(Action action, String value) {
    public String getValue() { return value; }

    /** Puts the value in the player's chat line. */
    public enum Action { SUGGEST_COMMAND }
}
