// Stand-in for the host (Minecraft 1.21.1), not the real game: just what the mod, its example and tests call.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockState;

/** A container that a loot table may fill when it is first opened. */
public abstract class RandomizableContainerBlockEntity extends BaseContainerBlockEntity {
    @Nullable private ResourceKey<?> lootTable;

    protected RandomizableContainerBlockEntity(BlockPos pos, BlockState state, int size) {
        super(pos, state, size);
    }

    public void setLootTable(@Nullable ResourceKey<?> lootTable) {
        // Only kept here; the game fills the slots from it.
        this.lootTable = lootTable;
    }
}
