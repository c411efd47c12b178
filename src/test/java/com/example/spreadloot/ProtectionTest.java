/*
 * Tests that tagged containers are protected by posting NeoForge block-break, placement and
 * explosion events straight to the event bus and checking what the mod's handlers did. A break or
 * placement counts as blocked when its event comes back cancelled. An explosion counts as blocked
 * when tagged positions are gone from its list. The last test turns protection off and expects
 * every event to go through.
 */
package com.example.spreadloot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

import org.junit.jupiter.api.Test;

/** J3: tagged containers are protected from breaking, explosions and placements next to or under them. */
class ProtectionTest extends ModTestBase {

    /**
     * True when no handler cancelled the break; the host is the one breaking.
     */
    private boolean breaks(BlockPos pos) {
        return !NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, host)).isCanceled();
    }

    /**
     * Places the block's default state with the host as placer; true when nothing cancelled it.
     */
    private boolean places(BlockPos pos, Block block) {
        return !NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, block.defaultBlockState(), host))
                .isCanceled();
    }

    @Test
    void breakingATaggedContainerIsCancelled() {
        BlockPos tagged = chest(0, 0, "Loot");
        tag(host, tagged);
        assertFalse(breaks(tagged));
        // The refusal goes to the action bar, and the untagged chest at x 5 still breaks.
        assertEquals("This container is protected by SpreadLoot.", host.getActionBar().getString());
        assertTrue(breaks(chest(5, 0, "Loot")));
    }

    @Test
    void theUntaggedHalfOfATaggedDoubleChestIsProtected() {
        BlockPos tagged = chest(0, 0, "Loot");
        tag(host, tagged);
        // The tagged chest becomes a left half with an untagged right half beside it. Breaking
        // that right half is cancelled too.
        level.setBlockAndUpdate(tagged, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.TYPE, ChestType.LEFT));
        BlockPos other = place(1, 0, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.TYPE, ChestType.RIGHT), "Loot");
        assertFalse(breaks(other));
    }

    @Test
    void explosionsLeaveTaggedBlocksOut() {
        BlockPos tagged = chest(0, 0, "Loot");
        BlockPos untagged = chest(5, 0, "Loot");
        tag(host, tagged);
        List<BlockPos> affected = new ArrayList<>(List.of(tagged, untagged));
        // Detonate carries a mutable list, and the tagged position must be removed from it while
        // the untagged one stays.
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, affected));
        assertEquals(List.of(untagged), affected);
    }

    @Test
    void placementsThatWouldJoinOrDrainATaggedContainerAreCancelled() {
        BlockPos tagged = chest(0, 0, "Loot");
        tag(host, tagged);
        chest(10, 0, "Loot");
        // Next to the tagged chest only the block at x 1 is refused. Those at z 1 and -1 are
        // allowed, and so is the one beside the untagged chest at x 10.
        assertFalse(places(new BlockPos(1, 64, 0), Blocks.CHEST));
        assertEquals("This chest would join a tagged chest into a double chest.", last(host));
        assertTrue(places(new BlockPos(11, 64, 0), Blocks.CHEST));
        assertTrue(places(new BlockPos(0, 64, 1), Blocks.CHEST));
        assertTrue(places(new BlockPos(0, 64, -1), Blocks.CHEST));

        // Directly under the tagged chest both a hopper and a rail are refused, while a rail under
        // the untagged chest is allowed.
        assertFalse(places(tagged.below(), Blocks.HOPPER));
        assertEquals("A hopper or rail cannot be placed under a tagged container.", last(host));
        assertFalse(places(tagged.below(), Blocks.RAIL));
        assertTrue(places(new BlockPos(10, 63, 0), Blocks.RAIL));
    }

    @Test
    void withProtectionOffEverythingGoesThrough() {
        BlockPos tagged = chest(0, 0, "Loot");
        tag(host, tagged);
        run(host, "/spreadloot set protection off");
        assertTrue(breaks(tagged));
        // No protection message was sent, so the action bar is still empty.
        assertNull(host.getActionBar());
        List<BlockPos> affected = new ArrayList<>(List.of(tagged));
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, affected));
        assertEquals(List.of(tagged), affected);
        assertTrue(places(new BlockPos(1, 64, 0), Blocks.CHEST));
        assertTrue(places(tagged.below(), Blocks.HOPPER));
    }
}
