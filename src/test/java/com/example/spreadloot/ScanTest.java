/*
 * Tests the scan command, which tags named containers within a radius of the player and then fills
 * them as a spread does. A confirm step comes first, containers in unloaded chunks and double
 * chests are left out, and the reports arrive in chat after enough ticks. The radius is checked
 * against its bounds, and a scan is refused while another task runs. Results are read from chat,
 * click actions, container contents and the saved registry.
 */
package com.example.spreadloot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.properties.ChestType;

import org.junit.jupiter.api.Test;

/** J11: /spreadloot scan <radius> and scan <radius> confirm. */
class ScanTest extends ModTestBase {

    @Test
    void scanTagsNamedContainersAroundThePlayerThenDistributes() {
        // Only the loot chest at 10, 5 is a fillable single chest in range. The chest at 100, 0 is
        // outside radius 32, Plain has neither name, the pair at x 20 and 21 is a double chest,
        // and -20, -20 lies in chunk -2, -2, which is unloaded.
        BlockPos res = chest(0, 0, "res", new ItemStack(Items.DIAMOND, 3));
        BlockPos loot = chest(10, 5, "Loot");
        BlockPos far = chest(100, 0, "Loot");
        chest(-10, 0, "Plain");
        BlockPos left = place(20, 0, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.TYPE, ChestType.LEFT), "Loot");
        place(21, 0, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.TYPE, ChestType.RIGHT), "Loot");
        BlockPos unloaded = chest(-20, -20, "Loot");
        level.getChunkSource().setLoaded(-2, -2, false);

        // Without confirm the scan returns 0, and the first chat line carries the confirmed
        // command as its click.
        assertEquals(0, run(host, "/spreadloot scan 32"));
        assertEquals(List.of("/spreadloot scan 32 confirm"), clicks(host.getChat().get(0)));
        assertEquals(1, run(host, "/spreadloot scan 32 confirm"));
        // Radius 32 is 2 chunks each way, so the scan covers (2·2+1)² = 25 chunks.
        assertEquals("Scan started: radius 32, 25 chunks.", last(host));
        tick(100);
        Component done = host.getChat().get(host.getChat().size() - 1);
        // The report lists the one source and the one container filled with 3 items, then the two
        // skipped double-chest halves.
        assertTrue(done.getString().startsWith("Scan done: 1 sources (copy mode), 1 of 1 containers filled with 3 items."
                + "\nDouble chests skipped: 2"), done.getString());
        List<String> tp = clicks(done);
        assertEquals(1, tp.size());
        // The only click in the report teleports to one of the skipped halves, at x 20 or 21.
        assertTrue(tp.get(0).matches("/execute in minecraft:overworld run tp @s 2[01] 64 0"), tp.get(0));
        assertEquals("[3 Diamond]", items(loot).toString());
        // Only the res and loot chests end up in the registry, both owned by the host.
        assertEquals(List.of(entry(res), entry(loot)), saved());
        assertTrue(items(far).isEmpty() && items(unloaded).isEmpty() && items(left).isEmpty());
    }

    private ChestRegistry.Entry entry(BlockPos pos) {
        return new ChestRegistry.Entry("minecraft:overworld", pos.getX(), pos.getY(), pos.getZ(), host.getUUID());
    }

    @Test
    void tagsInUnloadedChunksStay() {
        BlockPos pos = chest(-20, -20, "Loot");
        tag(host, pos);
        container(pos).setCustomName(Component.literal("Plain"));
        level.getChunkSource().setLoaded(-2, -2, false);
        tag(host, chest(0, 0, "res", new ItemStack(Items.DIAMOND, 3)));
        tag(host, chest(2, 0, "Loot"));
        run(host, "/spreadloot scan 32 confirm");
        tick(100);
        assertTrue(last(host).startsWith("Scan done"), last(host));
        assertEquals(3, saved().size());
    }

    @Test
    void refusals() {
        // The console has no position to scan around, so it is refused.
        assertEquals(0, console("/spreadloot scan 32 confirm"));
        // The radius must lie between 32 and 10000.
        assertEquals(0, run(host, "/spreadloot scan 31 confirm"));
        assertEquals("Integer must not be less than 32, found 31", last(host));
        assertEquals(0, run(host, "/spreadloot scan 10001"));
        assertEquals("Integer must not be more than 10000, found 10001", last(host));

        tag(host, chest(0, 0, "res", new ItemStack(Items.DIAMOND, 3)));
        tag(host, chest(2, 0, "Loot"));
        // A spread still running makes a scan wait.
        run(host, "/spreadloot spread confirm");
        assertEquals(0, run(host, "/spreadloot scan 32 confirm"));
        assertEquals("Another SpreadLoot task is running; wait for it to finish.", last(host));
    }

    @Test
    void longScansReportProgress() throws InterruptedException {
        // Radius 10000 is 625 chunks each way, so there are 1251² = 1565001 chunks in all. After a
        // five-second pause and one more tick, the last line is a progress report against that
        // total.
        run(host, "/spreadloot scan 10000 confirm");
        tick(1);
        Thread.sleep(5000);
        tick(1);
        assertTrue(last(host).matches("Scanning: \\d+ of 1565001 chunks \\(\\d+%\\), 0 sources so far\\."), last(host));
    }
}
