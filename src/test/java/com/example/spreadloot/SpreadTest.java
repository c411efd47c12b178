/*
 * Drives the spread command end to end on a test server. Containers are tagged with the host's
 * tool, source chests named res or Nres hold the stock, chests named Loot are refilled, and
 * settings come through set commands. Each test tags first, then runs spread confirm, then
 * advances ticks so the spread task can finish. Only then does it check the chests, the chat and
 * the saved registry. A bare spread only warns, and every refusal returns 0 with a chat message.
 */
package com.example.spreadloot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** J10: /spreadloot spread and spread confirm. */
class SpreadTest extends ModTestBase {

    /**
     * Places count loot chests two blocks apart along x at z 10, each holding one diamond sword,
     * and tags each one. The gap keeps any two from standing side by side, which tagging refuses
     * (see TaggingTest); for count 3 the chests sit at x 0, 2 and 4.
     */
    private List<BlockPos> lootChests(int count) {
        List<BlockPos> loot = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            BlockPos pos = chest(2 * i, 10, "Loot", new ItemStack(Items.DIAMOND_SWORD, 1));
            tag(host, pos);
            loot.add(pos);
        }
        return loot;
    }

    @Test
    void bareSpreadOnlyWarns() {
        tag(host, chest(0, 0, "res", new ItemStack(Items.DIAMOND, 3)));
        BlockPos loot = lootChests(1).get(0);
        // Result 0 and no task: the last chat line is a warning whose one click action runs the
        // confirm form.
        assertEquals(0, run(host, "/spreadloot spread"));
        Component warning = host.getChat().get(host.getChat().size() - 1);
        assertTrue(warning.getString().startsWith("This replaces the contents"), warning.getString());
        assertEquals(List.of("/spreadloot spread confirm"), clicks(warning));
        // Five ticks later the loot chest still holds its sword, so the bare command changed
        // nothing.
        tick(5);
        assertEquals(Items.DIAMOND_SWORD, items(loot).get(0).getItem());
    }

    @Test
    void confirmRefillsEveryLootContainerFromTheSources() {
        ItemStack shiny = named(new ItemStack(Items.DIAMOND, 1), "Shiny");
        BlockPos res = chest(0, 0, "res", new ItemStack(Items.DIAMOND, 3), new ItemStack(Items.BREAD, 12),
                new ItemStack(Items.DIAMOND, 7));
        // "res" and "2res" are both sources; res holds two diamond stacks that differ only by
        // count.
        BlockPos res2 = chest(2, 0, "2res", new ItemStack(Items.IRON_INGOT, 20), shiny);
        tag(host, res);
        tag(host, res2);
        List<BlockPos> loot = lootChests(6);
        // Both are tagged while named Loot, then one is renamed Plain and the other replaced by
        // air, so neither counts when the spread starts: 6 containers to fill, not 8.
        BlockPos renamed = chest(20, 0, "Loot");
        BlockPos gone = chest(22, 0, "Loot");
        tag(host, renamed);
        tag(host, gone);
        container(renamed).setCustomName(Component.literal("Plain"));
        level.setBlockAndUpdate(gone, Blocks.AIR.defaultBlockState());
        run(host, "/spreadloot set min 3");
        run(host, "/spreadloot set max 4");

        // Confirm returns 1 and starts the task; the chests fill over later ticks, so contents are
        // checked only after tick(100).
        assertEquals(1, run(host, "/spreadloot spread confirm"));
        assertEquals("Spread started: 6 loot containers to fill.", last(host));
        tick(100);
        int total = 0;
        for (BlockPos pos : loot) {
            List<ItemStack> stacks = items(pos);
            // min 3 and max 4 bound how many stacks each loot chest gets, and the old sword is
            // gone because every stack must match a source stack.
            assertTrue(stacks.size() >= 3 && stacks.size() <= 4, stacks.toString());
            Set<String> kinds = new HashSet<>();
            for (ItemStack stack : stacks) {
                // Hover names must not repeat in one chest, so "3 Diamond" and "7 Diamond" never
                // share one, while "Shiny" counts as its own kind.
                assertTrue(kinds.add(stack.getHoverName().getString()), "two stacks of one kind: " + stacks);
                // In copy mode each stack equals a whole source stack, count included.
                assertTrue(List.of("3 Diamond", "7 Diamond", "12 Bread", "20 Iron Ingot", "1 Shiny").contains(stack.toString()),
                        stack.toString());
                total += stack.getCount();
            }
        }
        // The sources keep their stacks in their order, so copy mode takes nothing from them.
        assertEquals("[3 Diamond, 12 Bread, 7 Diamond]", items(res).toString());
        assertEquals("[20 Iron Ingot, 1 Shiny]", items(res2).toString());
        // The two stale entries are the renamed chest and the air block. Of 10 tagged positions, 8
        // stay saved: 2 sources and 6 loot chests.
        assertEquals("Spread done: 2 sources (copy mode), 6 of 6 containers filled with " + total
                + " items; 2 stale entries removed.", last(host));
        assertEquals(8, saved().size());
    }

    @Test
    void randomModeCountsStayWithinMaxStackAndSourceCount() {
        // The 40 pearls exceed the pearl stack limit of 16, while bread's 5 and the sword's 1 stay
        // below their limits.
        tag(host, chest(0, 0, "res", new ItemStack(Items.ENDER_PEARL, 40), new ItemStack(Items.BREAD, 5),
                new ItemStack(Items.DIAMOND_SWORD, 1)));
        List<BlockPos> loot = lootChests(10);
        run(host, "/spreadloot set mode random");
        run(host, "/spreadloot set min 3");
        run(host, "/spreadloot spread confirm");
        tick(100);
        Set<Integer> pearls = new HashSet<>();
        for (BlockPos pos : loot) {
            for (ItemStack stack : items(pos)) {
                // A random count lies between 1 and the smaller of the item's stack limit and the
                // source count: pearls min(16, 40) = 16, bread min(64, 5) = 5, sword 1.
                int limit = stack.getItem() == Items.ENDER_PEARL ? 16 : stack.getItem() == Items.BREAD ? 5 : 1;
                assertTrue(stack.getCount() >= 1 && stack.getCount() <= limit, stack.toString());
                if (stack.getItem() == Items.ENDER_PEARL) pearls.add(stack.getCount());
            }
        }
        // Across 10 chests more than one pearl count must appear; a single value would mean the
        // counts were not drawn at random.
        assertTrue(pearls.size() > 1, "counts not random: " + pearls);
        assertTrue(last(host).contains("(random mode)"), last(host));
    }

    @Test
    void heavierSourcesComeUpMoreOften() {
        // Weight 16 against weight 1, and with max and min both 1 each of the 40 chests gets
        // exactly one stack. If picks follow the weights, a diamond's expected share is 16/17,
        // about 37.6 of 40, so the test asks for more than 30.
        tag(host, chest(0, 0, "16res", new ItemStack(Items.DIAMOND, 1)));
        tag(host, chest(2, 0, "1res", new ItemStack(Items.BREAD, 1)));
        List<BlockPos> loot = lootChests(40);
        run(host, "/spreadloot set max 1");
        run(host, "/spreadloot set min 1");
        run(host, "/spreadloot spread confirm");
        tick(100);
        long diamonds = loot.stream().filter(pos -> items(pos).get(0).getItem() == Items.DIAMOND).count();
        assertTrue(diamonds > 30, diamonds + " of 40");
    }

    @Test
    void refusals() {
        // With nothing tagged, the refusal comes before any source or loot check.
        assertEquals(0, run(host, "/spreadloot spread confirm"));
        assertEquals("No tagged containers in this dimension. Tag some with an item named \"Reg\".", last(host));

        List<BlockPos> loot = lootChests(1);
        // 17 lies outside the weight range 1 to 16 and the plain res chest is empty, so no source
        // qualifies, and the message counts the one bad name.
        tag(host, chest(0, 0, "17res", new ItemStack(Items.DIAMOND, 3)));
        tag(host, chest(2, 0, "res"));
        assertEquals(0, run(host, "/spreadloot spread confirm"));
        assertEquals("No source containers (res / Nres) with items were found.\n"
                + "1 container(s) have a bad weight name (N must be 1-16).", last(host));

        // Tagging a tagged chest again removes its tag. The loot chest is now untagged while a
        // valid res exists, which leaves no loot containers.
        tag(host, loot.get(0));
        tag(host, chest(4, 0, "res", new ItemStack(Items.DIAMOND, 3)));
        assertEquals(0, run(host, "/spreadloot spread confirm"));
        assertEquals("No loot containers were found.", last(host));

        // After re-tagging, the first confirm starts a task and a second one right after is
        // refused while it runs. After 100 ticks the chest is filled and confirm is accepted
        // again.
        tag(host, loot.get(0));
        assertEquals(1, run(host, "/spreadloot spread confirm"));
        assertEquals(0, run(host, "/spreadloot spread confirm"));
        assertEquals("Another SpreadLoot task is running; wait for it to finish.", last(host));
        tick(100);
        assertFalse(items(loot.get(0)).isEmpty());
        assertEquals(1, run(host, "/spreadloot spread confirm"));
    }
}
