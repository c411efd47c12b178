// Stand-in for the host (Minecraft 1.21.1), not the real game: just what the mod, its example and tests call.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.TrappedChestBlockEntity;

/** The blocks the example and tests place. */
public final class Blocks {
    public static final Block AIR = new Block("air");
    public static final Block STONE = new Block("stone");
    public static final Block CHEST = new ChestBlock("chest", ChestBlockEntity::new);
    public static final Block TRAPPED_CHEST = new ChestBlock("trapped_chest", TrappedChestBlockEntity::new);
    public static final Block BARREL = new Block("barrel", BarrelBlockEntity::new, Map.of());
    public static final Block HOPPER = new HopperBlock("hopper");
    public static final Block RAIL = new BaseRailBlock("rail") {
    };

    private Blocks() {
    }
}
