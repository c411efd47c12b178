// Stand-in for the host (Minecraft 1.21.1), not the real game: just what the mod, its example and tests call.
package net.minecraft.world.level.block;

/** A hopper, which drains the container above it. */
public class HopperBlock extends Block {
    public HopperBlock(String name) {
        super(name);
    }
}
