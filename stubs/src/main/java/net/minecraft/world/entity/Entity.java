// Stand-in for the host (Minecraft 1.21.1), not the real game: just what the mod, its example and tests call.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** Something that moves in a level. */
public abstract class Entity {
    private boolean removed;

    public abstract Level level();

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        removed = true;
    }
}
