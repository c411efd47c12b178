// Stand-in for the host (Minecraft 1.21.1), not the real game: just what the mod, its example and tests call.
package net.minecraft.world.level.block.state.properties;

/** A single chest, or the left or right half of a double chest. */
public enum ChestType {
    SINGLE, LEFT, RIGHT
}
