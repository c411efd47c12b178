// Stand-in for the host (Minecraft 1.21.1), not the real game: just what the mod, its example and tests call.
package net.minecraft.world.level.block;

/** A rail, on which a hopper minecart can drain the container above it. */
public abstract class BaseRailBlock extends Block {
    protected BaseRailBlock(String name) {
        super(name);
    }
}
