// Stand-in for the host (Minecraft 1.21.1), not the real game: just what the mod, its example and tests call.
package net.minecraft.world.level.block;

import java.util.Map;
import java.util.function.BiFunction;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** A kind of block; one with a block entity makes it when it is set in a level. */
public class Block {
    private final String name;
    @Nullable private final BiFunction<BlockPos, BlockState, BlockEntity> blockEntity;
    private final BlockState defaultState;

    public Block(String name) {
        this(name, null, Map.of());
    }

    public Block(String name, @Nullable BiFunction<BlockPos, BlockState, BlockEntity> blockEntity,
                 Map<Property<?>, Object> defaults) {
        this.name = name;
        this.blockEntity = blockEntity;
        this.defaultState = new BlockState(this, defaults);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return blockEntity == null ? null : blockEntity.apply(pos, state);
    }

    @Override
    public String toString() {
        return name;
    }
}
