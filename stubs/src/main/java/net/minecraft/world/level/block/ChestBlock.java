// Stand-in for the host (Minecraft 1.21.1), not the real game: just what the mod, its example and tests call.
package net.minecraft.world.level.block;

import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * A chest, which two of the same block and facing side by side join into a double chest. Seen from
 * the front, the left half has its partner on its clockwise side, the right half counter-clockwise.
 */
public class ChestBlock extends Block {
    public static final Property<Direction> FACING = new Property<>("facing");
    public static final Property<ChestType> TYPE = new Property<>("type");

    public ChestBlock(String name, BiFunction<BlockPos, BlockState, BlockEntity> blockEntity) {
        super(name, blockEntity, Map.of(FACING, Direction.NORTH, TYPE, ChestType.SINGLE));
    }

    /** The side where the other half stands. */
    public static Direction getConnectedDirection(BlockState state) {
        Direction facing = state.getValue(FACING);
        return state.getValue(TYPE) == ChestType.LEFT ? facing.getClockWise() : facing.getCounterClockWise();
    }
}
