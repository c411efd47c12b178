/*
 * Tests how the tool tags and untags containers. A sneaking player clicks a container with an item
 * named Reg in the main hand; the first click registers it, the next removes it, and each handled
 * click is canceled. Checks read the chat, its colors and saved(), the registry as written.
 * Refused tags leave the registry as it was: a paused player, a chest that is or could become a
 * double chest, a hopper or rail below, or a tag owned by another player.
 */
package com.example.spreadloot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.properties.ChestType;

import org.junit.jupiter.api.Test;

/** J2: tagging and untagging with the tool. */
class TaggingTest extends ModTestBase {

    @Test
    void firstClickTagsAndSecondUntags() {
        BlockPos pos = chest(0, 0, "4res");
        // A handled click is canceled. The entry records dimension, position and the tagging
        // player's UUID, and the message is green.
        assertTrue(tag(host, pos).isCanceled());
        Component registered = host.getChat().get(0);
        assertEquals("Container registered: 4res [chest] @ 0, 64, 0", registered.getString());
        assertEquals(ChatFormatting.GREEN, registered.getStyle().getColor());
        assertEquals(List.of(new ChestRegistry.Entry("minecraft:overworld", 0, 64, 0, host.getUUID())), saved());

        assertTrue(tag(host, pos).isCanceled());
        assertEquals("Tag removed: 4res [chest] @ 0, 64, 0", last(host));
        assertEquals(List.of(), saved());

        // beside and joined are tagged as single chests. A chest is then set next to beside, and
        // joined is made the left half of a double chest with its right half at x 21.
        BlockPos beside = chest(10, 0, "Loot");
        BlockPos joined = chest(20, 0, "Loot");
        tag(host, beside);
        tag(host, joined);
        chest(11, 0, "Loot");
        level.setBlockAndUpdate(joined, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.TYPE, ChestType.LEFT));
        place(21, 0, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.TYPE, ChestType.RIGHT), "Loot");
        // Tags on chests that have since gained a neighbour or become a double chest can still be
        // removed, though tagging them now would be refused.
        tag(host, beside);
        assertEquals("Tag removed: Loot [chest] @ 10, 64, 0", last(host));
        tag(host, joined);
        assertEquals("Tag removed: Loot [chest] @ 20, 64, 0", last(host));
        assertEquals(List.of(), saved());
    }

    @Test
    void onlySneakingMainHandToolClicksOnContainersTag() {
        BlockPos pos = chest(0, 0, "Loot");
        ItemStack tool = named(new ItemStack(Items.STICK, 1), "Reg");
        host.setItemInHand(InteractionHand.MAIN_HAND, tool);
        // Not sneaking: the click is not handled, even with the right tool in the main hand.
        assertFalse(click(host, InteractionHand.MAIN_HAND, pos).isCanceled());

        host.setShiftKeyDown(true);
        host.setItemInHand(InteractionHand.OFF_HAND, tool);
        host.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // The tool in the off hand does not count, even while sneaking.
        assertFalse(click(host, InteractionHand.OFF_HAND, pos).isCanceled());

        host.setItemInHand(InteractionHand.MAIN_HAND, named(new ItemStack(Items.STICK, 1), "Wand"));
        assertFalse(click(host, InteractionHand.MAIN_HAND, pos).isCanceled());
        // A wrongly named tool is ignored without any chat message.
        assertTrue(host.getChat().isEmpty());

        level.setBlockAndUpdate(new BlockPos(5, 64, 0), Blocks.STONE.defaultBlockState());
        // Stone is not a container, so the click passes through.
        assertFalse(tag(host, new BlockPos(5, 64, 0)).isCanceled());

        // The tool name matches ignoring case and surrounding spaces: " reg " counts as Reg.
        host.setItemInHand(InteractionHand.MAIN_HAND, named(new ItemStack(Items.STICK, 1), " reg "));
        assertTrue(click(host, InteractionHand.MAIN_HAND, pos).isCanceled());
        assertEquals(1, saved().size());
    }

    @Test
    void refusalsLeaveTheRegistryAlone() {
        ServerPlayer bob = join("Bob", 0);
        // The host pauses Bob by name, and Bob's tag is refused with a red message.
        run(host, "/spreadloot pause on Bob");
        tag(bob, chest(0, 0, "Loot"));
        assertEquals("You are paused and cannot use SpreadLoot.", last(bob));
        assertEquals(ChatFormatting.RED, bob.getChat().get(bob.getChat().size() - 1).getStyle().getColor());

        BlockPos left = place(10, 0, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.TYPE, ChestType.LEFT), "Loot");
        BlockPos right = place(11, 0, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.TYPE, ChestType.RIGHT), "Loot");
        // Each half of a double chest is refused on its own.
        for (BlockPos half : List.of(left, right)) {
            tag(host, half);
            assertEquals("Double chests cannot be tagged.", last(host));
        }

        BlockPos single = chest(20, 0, "Loot");
        // A single chest with another chest right beside it is refused too.
        chest(21, 0, "Loot");
        tag(host, single);
        assertEquals("A chest next to this one could join it into a double chest; it cannot be tagged.", last(host));

        // A hopper or a rail under the chest blocks tagging. The same position is reused, with the
        // block below swapped on each pass.
        for (var below : List.of(Blocks.HOPPER, Blocks.RAIL)) {
            BlockPos pos = chest(30, 0, "Loot");
            level.setBlockAndUpdate(pos.below(), below.defaultBlockState());
            tag(host, pos);
            assertEquals("A hopper or rail below would drain this container; it cannot be tagged.", last(host));
        }
        // None of the refused attempts saved an entry.
        assertEquals(List.of(), saved());

        // An east-facing chest beside a chest in its default state, and a trapped chest beside a
        // plain chest: the test expects both to register, giving 2 entries.
        BlockPos turned = place(40, 0, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.EAST), "Loot");
        chest(40, 1, "Loot");
        tag(host, turned);
        chest(50, 0, "Loot");
        tag(host, place(51, 0, Blocks.TRAPPED_CHEST.defaultBlockState(), "Loot"));
        assertEquals("Container registered: Loot [trapped chest] @ 51, 64, 0", last(host));
        assertEquals(2, saved().size());
    }

    @Test
    void anotherPlayersTagIsKeptFromAllButTheHost() throws Exception {
        ServerPlayer bob = join("Bob", 0);
        ServerPlayer alice = join("Alice", 3);
        BlockPos pos = chest(0, 0, "Loot");
        tag(bob, pos);
        // Bob leaves first, yet Alice is still refused with Bob's name and the entry stays; the
        // host can still remove it.
        server.getPlayerList().remove(bob);
        tag(alice, pos);
        assertEquals("This container was tagged by Bob.", last(alice));
        assertEquals(1, saved().size());
        tag(host, pos);
        assertEquals(0, saved().size());

        tag(alice, pos);
        // After the restart, a new chest at the same position is tagged by Carol, and again the
        // host can remove that tag.
        restart(false, Files.readString(world.resolve("spreadloot_settings.json")));
        pos = chest(0, 0, "Loot");
        tag(join("Carol", 3), pos);
        assertEquals(1, saved().size());
        tag(host, pos);
        assertEquals(0, saved().size());
    }

    @Test
    void hintsFollowTheTagForUnnamedAndBadWeightNames() {
        // An unnamed chest is still registered. A gray hint follows at chat index 1, right after
        // the registration message.
        tag(host, chest(0, 0, null));
        Component hint = host.getChat().get(1);
        assertEquals("Hint: this container has no name. Name it \"Loot\" or \"res\" / \"Nres\" for it to take part.",
                hint.getString());
        assertEquals(ChatFormatting.GRAY, hint.getStyle().getColor());

        tag(host, chest(5, 0, " 17res "));
        // The name is trimmed in the warning. Index 3 follows the second registration message at
        // index 2, and both chests stay tagged.
        Component warning = host.getChat().get(3);
        assertEquals("Warning: \"17res\" has a bad weight; use res or Nres with N from 1 to 16.", warning.getString());
        assertEquals(ChatFormatting.YELLOW, warning.getStyle().getColor());
        assertEquals(2, saved().size());
    }
}
