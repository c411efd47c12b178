/*
 * Tests the mod's per-tick background work. A spread task advances under a one-millisecond tick
 * budget until it reports, the registry file is written only when the flush interval comes round,
 * cleanup of dead entries runs periodically, and particle bursts rotate over loaded tagged
 * containers. Each test restarts the server with its own settings JSON and drives time with tick.
 * It then reads results from chat, from the registry files in the world folder, or from the
 * level's sent particles.
 */
package com.example.spreadloot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** J4: a task's steps within the tick budget, the registry flush, the cleanup of dead entries and the particles, each at its interval. */
class BackgroundTest extends ModTestBase {

    @Test
    void aSpreadAdvancesWithinTheTickBudgetUntilItsReport() throws Exception {
        // A one-millisecond budget keeps the 3000-container job from finishing in one tick, and
        // min = max = 27 fixes how many items each container gets, so the total in the report is
        // predictable.
        restart(true, "{\"tickBudgetMs\": 1, \"minItemsPerChest\": 27, \"maxItemsPerChest\": 27}");
        ItemStack[] gems = new ItemStack[27];
        // Each stack holds one diamond under its own name, giving the source chest 27 different
        // items to copy.
        for (int i = 0; i < gems.length; i++) gems[i] = named(new ItemStack(Items.DIAMOND, 1), "Gem " + i);
        tag(host, chest(0, 0, "res", gems));
        // The loot chests stand at x = 2, 4, ..., 6000 with a one-block gap between each.
        for (int i = 1; i <= 3000; i++) tag(host, chest(2 * i, 0, "Loot"));
        run(host, "/spreadloot spread confirm");
        // One tick is enough for the start message to reach the host.
        tick(1);
        assertEquals("Spread started: 3000 loot containers to fill.", last(host));
        // The 10,000-tick cap ends the loop even if the task never reports, so the assertion below
        // fails instead of the test hanging.
        for (int ticks = 0; ticks < 10_000 && !last(host).startsWith("Spread done"); ticks++) tick(1);
        // 3000 containers × 27 items each = 81000 items, from the single source in copy mode.
        assertEquals("Spread done: 1 sources (copy mode), 3000 of 3000 containers filled with 81000 items; "
                + "0 stale entries removed.", last(host));
    }

    @Test
    void registryIsWrittenAtTheFlushInterval() throws Exception {
        // Flushing every 5 ticks while particles wait 1000 ticks keeps particles out of this test.
        restart(true, "{\"flushIntervalTicks\": 5, \"particleIntervalTicks\": 1000}");
        tag(host, chest(0, 0, "Loot"));
        // After four ticks the registry file still holds the empty list; only the fifth tick
        // writes the tagged entry.
        tick(4);
        assertEquals("[]", Files.readString(world.resolve("spreadloot_registry.json")));
        tick(1);
        // A new ChestRegistry reads from disk, so a count of 1 shows the flush happened, and the
        // backup file must match the main file byte for byte.
        assertEquals(1, new ChestRegistry(server).count());
        assertEquals(Files.readString(world.resolve("spreadloot_registry.json")),
                Files.readString(world.resolve("spreadloot_registry.json.bak")));
    }

    @Test
    void cleanupDropsDeadEntriesAtItsIntervalAndKeepsUnloadedOnes() throws Exception {
        // The registry is flushed every tick, so each saved() sees the current state, while
        // cleanup runs every 10 ticks.
        restart(true, "{\"flushIntervalTicks\": 1, \"autoCleanupIntervalTicks\": 10}");
        BlockPos gone = chest(0, 0, "Loot");
        BlockPos renamed = chest(2, 0, "res");
        BlockPos left = chest(4, 0, "Loot");
        // This east-facing chest at x 5 stands next to the one at x 4, so the two can later be set
        // up as halves of a double chest.
        BlockPos right = place(5, 0, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.EAST), "Loot");
        // x and z 40 lie in chunk 2, 2, which is unloaded below.
        BlockPos unloaded = chest(40, 40, "Loot");
        BlockPos alive = chest(8, 0, "Loot");
        for (BlockPos pos : List.of(gone, renamed, left, right, unloaded, alive)) tag(host, pos);
        // Eight ticks here, plus one tick in each saved() call, make the first saved() tick 9,
        // where all six entries remain. The second saved() is tick 10, where cleanup runs.
        tick(8);
        // Four entries are made dead: one removed, one renamed to a name it was not tagged under,
        // and a pair turned into double-chest halves. The fifth chest is removed too, but its
        // chunk is unloaded.
        level.setBlockAndUpdate(gone, Blocks.AIR.defaultBlockState());
        container(renamed).setCustomName(Component.literal("Plain"));
        BlockState chest = Blocks.CHEST.defaultBlockState();
        level.setBlockAndUpdate(left, chest.setValue(ChestBlock.TYPE, ChestType.LEFT));
        level.setBlockAndUpdate(right, chest.setValue(ChestBlock.TYPE, ChestType.RIGHT));
        level.setBlockAndUpdate(unloaded, Blocks.AIR.defaultBlockState());
        // Chunk 2, 2 covers x and z 32 to 47, so the unloaded entry at 40, 64, 40 is kept even
        // though its block is gone.
        level.getChunkSource().setLoaded(2, 2, false);
        assertEquals(6, saved().size());
        // After cleanup only the unloaded entry and the untouched chest remain, in that order.
        assertEquals(List.of(new BlockPos(40, 64, 40), alive), saved().stream().map(e -> new BlockPos(e.x(), e.y(), e.z())).toList());
    }

    @Test
    void particlesTakeTurnsOverLoadedTaggedContainersWhileOn() throws Exception {
        // Bursts come every second tick, with at most two containers per burst.
        restart(true, "{\"particleIntervalTicks\": 2, \"maxParticlesPerUpdate\": 2}");
        // Three loaded chests at x 0, 2 and 4, plus one at 40, 40 whose chunk is unloaded next.
        for (int x = 0; x < 6; x += 2) tag(host, chest(x, 0, "Loot"));
        tag(host, chest(40, 40, "Loot"));
        level.getChunkSource().setLoaded(2, 2, false);
        // Tick 1 sends nothing; tick 2 sends the first two particles; ticks 3 and 4 bring the
        // total to four.
        tick(1);
        assertEquals(0, level.getSentParticles().size());
        tick(1);
        assertEquals(2, level.getSentParticles().size());
        tick(2);
        List<Vec3> sent = level.getSentParticles();
        assertEquals(4, sent.size());
        Set<String> over = new HashSet<>();
        for (Vec3 p : sent) over.add(p.x + " " + p.y + " " + p.z);
        // Four particles fall on all three loaded chests, each 0.5 into the block and at y 65.2,
        // which shows the containers take turns. None appears at the unloaded one.
        assertEquals(Set.of("0.5 65.2 0.5", "2.5 65.2 0.5", "4.5 65.2 0.5"), over);

        // With particles turned off, four more ticks must leave the count at four.
        run(host, "/spreadloot set particles off");
        tick(4);
        assertEquals(4, sent.size());
    }
}
