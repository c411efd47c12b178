// Stand-in for the host (Minecraft 1.21.1), not the real game: just what the mod, its example and tests call.
package net.minecraft.network.chat;

/** The own part of a component, without style and siblings. */
public interface ComponentContents {
    String render();
}
