// Stand-in for the host (Minecraft 1.21.1), not the real game: just what the mod, its example and tests call.
package net.minecraft.network.chat;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;

/** Colour, underline and click action of a component. */
public record Style(@Nullable ChatFormatting color, boolean underlined, @Nullable ClickEvent clickEvent) {
    public static final Style EMPTY = new Style(null, false, null);

    public Style withColor(ChatFormatting color) {
        return new Style(color, underlined, clickEvent);
    }

    /**
     * A null value throws here; Minecraft takes null as unset.
     */
    public Style withUnderlined(Boolean underlined) {
        return new Style(color, underlined, clickEvent);
    }

    public Style withClickEvent(ClickEvent clickEvent) {
        return new Style(color, underlined, clickEvent);
    }

    @Nullable public ChatFormatting getColor() { return color; }
    @Nullable public ClickEvent getClickEvent() { return clickEvent; }
}
