// Stand-in for the host (Minecraft 1.21.1), not the real game: just what the mod, its example and tests call.
package net.minecraft.world;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/** Something a player can name, as with an anvil. */
public interface Nameable {
    @Nullable
    Component getCustomName();

    default boolean hasCustomName() {
        return getCustomName() != null;
    }
}
