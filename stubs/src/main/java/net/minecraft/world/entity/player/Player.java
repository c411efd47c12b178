// Stand-in for the host (Minecraft 1.21.1), not the real game: just what the mod, its example and tests call.
package net.minecraft.world.entity.player;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/** A player, on either side. */
public abstract class Player extends Entity {
    public abstract ItemStack getItemInHand(InteractionHand hand);
}
