/*
 * Tests the host-only subcommands set, clear, deleteChest, pause, reload and reset, and who may
 * reach them. Commands run as the host, as joined players at given op levels, or as the console.
 * Each test checks the command's return value (1 when it ran, 0 when refused), the last chat line,
 * the settings JSON the mod writes in the world folder, and the registry as saved. restart
 * switches the world between singleplayer and dedicated to test access rules.
 */
package com.example.spreadloot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.properties.ChestType;

import org.junit.jupiter.api.Test;

/** J9 set, J12 clear, J13 deleteChest, J14 pause, J15 reload, J16 reset: the host's commands. */
class HostCommandsTest extends ModTestBase {

    /**
     * Parses the settings file as it is on disk at this moment, so each call sees the latest
     * write.
     */
    private JsonObject settingsFile() throws Exception {
        return JsonParser.parseString(Files.readString(world.resolve("spreadloot_settings.json"))).getAsJsonObject();
    }

    @Test
    void setStoresEachSettingAndKeepsMinAtMostMax() throws Exception {
        // Raising min to 10 above the default max of 5 lifts max to 10. Setting max to 3 then
        // pulls min down to 3, so min never exceeds max.
        run(host, "/spreadloot set min 10");
        assertEquals("Min items per chest set to 10.", last(host));
        assertEquals(10, settingsFile().get("maxItemsPerChest").getAsInt());
        run(host, "/spreadloot set max 3");
        assertEquals(3, settingsFile().get("minItemsPerChest").getAsInt());
        // Each of these settings must return 1.
        for (String set : List.of("tool Wand", "loot Box", "mode random", "particles off", "protection off")) {
            assertEquals(1, run(host, "/spreadloot set " + set));
        }
        assertEquals("Protection turned off.", last(host));
        // The written JSON's field order and values are checked: random mode is stored as
        // wholeStackMode false.
        assertTrue(settingsFile().toString().startsWith("{\"toolName\":\"Wand\",\"lootName\":\"Box\",\"minItemsPerChest\":3,\"maxItemsPerChest\":3,"
                + "\"wholeStackMode\":false,\"showParticles\":false,\"protectContainers\":false,"));
        // 65 exceeds the argument's upper bound of 64, so Brigadier rejects it before the command
        // runs.
        assertEquals(0, run(host, "/spreadloot set min 65"));
        assertEquals("Integer must not be more than 64, found 65", last(host));
    }

    @Test
    void hostOnlyCommandsAreUnknownToOthers() throws Exception {
        // In the singleplayer world even op level 3 is refused, and the command is not shown to
        // that player, while the console may run it.
        ServerPlayer alice = join("Alice", 3);
        assertEquals(0, run(alice, "/spreadloot reset"));
        assertTrue(last(alice).startsWith("Unknown or incomplete command"), last(alice));
        assertEquals(0, run(join("Bob", 1), "/spreadloot spread"));
        assertEquals(1, console("/spreadloot reset"));

        // On a dedicated server the host is made op level 4 in start and is allowed, while level 3
        // is still refused.
        restart(false, "{}");
        assertEquals(1, run(host, "/spreadloot reset"));
        assertEquals(0, run(join("Carol", 3), "/spreadloot reset"));
        assertEquals(1, console("/spreadloot reset"));
    }

    @Test
    void clearRemovesEntriesButNotBlocks() {
        ServerPlayer bob = join("Bob", 0);
        BlockPos pos = chest(0, 0, "Loot");
        tag(bob, pos);
        tag(host, chest(4, 0, "Loot"));
        // This adds a third entry in the nether, owned by the host's profile.
        tagInNether(owner);
        // Without confirm nothing is removed and the command returns 0. Its last line carries a
        // click that runs the confirmed form.
        assertEquals(0, run(host, "/spreadloot clear"));
        assertEquals(List.of("/spreadloot clear confirm"), clicks(host.getChat().get(host.getChat().size() - 1)));
        assertEquals(3, saved().size());

        // An unknown dimension or player is refused with a message, and nothing is removed.
        assertEquals(0, run(host, "/spreadloot clear foo:bar confirm"));
        assertEquals("Unknown dimension: foo:bar", last(host));
        assertEquals(0, run(host, "/spreadloot clear player Nobody confirm"));
        assertEquals("Unknown player: Nobody", last(host));

        // Entries are removed by dimension (1), then by Bob (1), and finally the host's overworld
        // entry by a bare clear. Only entries go; the chest block stays.
        run(host, "/spreadloot clear minecraft:the_nether confirm");
        assertEquals("Tags removed in minecraft:the_nether: 1.", last(host));
        run(host, "/spreadloot clear player Bob confirm");
        assertEquals("Tags of Bob removed: 1.", last(host));
        assertEquals(1, new ChestRegistry(server).count());
        run(host, "/spreadloot clear confirm");
        assertEquals("1 tags removed.", last(host));
        assertEquals(0, new ChestRegistry(server).count());
        assertTrue(level.getBlockState(pos).getBlock() == Blocks.CHEST);
    }

    @Test
    void deleteChestDestroysMatchingTaggedContainers() {
        // Bob tags four chests. The half chest is then turned into a left half with an untagged
        // right half at x 9, and the far chest's chunk, 2, 2, is unloaded.
        ServerPlayer bob = join("Bob", 0);
        BlockPos loot = chest(0, 0, "Loot", new ItemStack(Items.DIAMOND, 3));
        BlockPos res = chest(4, 0, "res", new ItemStack(Items.DIAMOND, 3));
        BlockPos half = chest(8, 0, "Loot");
        BlockPos far = chest(40, 40, "Loot");
        for (BlockPos pos : List.of(loot, res, half, far)) tag(bob, pos);
        level.setBlockAndUpdate(half, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.TYPE, ChestType.LEFT));
        BlockPos other = place(9, 0, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.TYPE, ChestType.RIGHT), "Loot");
        level.getChunkSource().setLoaded(2, 2, false);

        // With no arguments the confirm prompt fills in the all filter.
        assertEquals(0, run(host, "/spreadloot deleteChest"));
        assertEquals(List.of("/spreadloot deleteChest all confirm"), clicks(host.getChat().get(host.getChat().size() - 1)));
        // Without confirm only a prompt is sent; the chest is still there.
        run(host, "/spreadloot deleteChest loot player Bob");
        assertEquals(List.of("/spreadloot deleteChest loot player Bob confirm"),
                clicks(host.getChat().get(host.getChat().size() - 1)));
        assertEquals(Blocks.CHEST, level.getBlockState(loot).getBlock());
        assertEquals(0, run(host, "/spreadloot deleteChest res player Nobody confirm"));
        assertEquals("Unknown player: Nobody", last(host));

        // Three blocks go: the loot chest, the tagged half and its untagged other half. The res
        // chest does not match the loot filter, so two entries are removed and the far entry is
        // kept as unloaded.
        assertEquals(1, run(host, "/spreadloot deleteChest loot player Bob confirm"));
        assertEquals("Containers of Bob destroyed: 3.\nEntries removed: 2; kept in unloaded chunks: 1.", last(host));
        for (BlockPos pos : List.of(loot, half, other)) assertEquals(Blocks.AIR, level.getBlockState(pos).getBlock());
        assertEquals(List.of(res, far), saved().stream().map(e -> new BlockPos(e.x(), e.y(), e.z())).toList());

        // Reloading the chunk lets the res chest be destroyed; a second run then finds nothing to
        // match.
        level.getChunkSource().setLoaded(2, 2, true);
        run(host, "/spreadloot deleteChest res confirm");
        assertEquals("1 tagged source containers destroyed.\nEntries removed: 1; kept in unloaded chunks: 0.", last(host));
        run(host, "/spreadloot deleteChest res confirm");
        assertEquals("Nothing matched.", last(host));
    }

    @Test
    void pausedPlayersAreRefusedAllButHelp() throws Exception {
        ServerPlayer bob = join("Bob", 2);
        // Pausing tells both the host and Bob, and stores Bob's UUID in the settings file's paused
        // array.
        assertEquals(1, run(host, "/spreadloot pause on Bob"));
        assertEquals("Bob is paused.", last(host));
        assertEquals("You have been paused: SpreadLoot is closed to you.", last(bob));
        assertEquals(bob.getUUID().toString(), settingsFile().getAsJsonArray("paused").get(0).getAsString());
        // Bob has op level 2 but is still refused here; the help command is tested elsewhere.
        for (String command : List.of("chests", "settings", "spread confirm")) {
            assertEquals(0, run(bob, "/spreadloot " + command));
            assertEquals("You are paused and cannot use SpreadLoot.", last(bob));
        }
        // The console may lift a pause, after which Bob's command runs again.
        assertEquals(1, console("/spreadloot pause off Bob"));
        assertEquals("Your pause has been lifted.", last(bob));
        assertEquals(1, run(bob, "/spreadloot settings"));
    }

    @Test
    void reloadReadsTheFileAndFallsBackToTheBackup() throws Exception {
        Path file = world.resolve("spreadloot_settings.json");
        // The file is edited on disk, and reload must pick up the new max of 9.
        Files.writeString(file, "{\"maxItemsPerChest\": 9}");
        assertEquals(1, run(host, "/spreadloot reload"));
        assertEquals("Settings reloaded.", last(host));
        assertEquals(9, settingsFile().get("maxItemsPerChest").getAsInt());

        // A broken file still reloads: the command returns 1 and the file reads max 9 again, from
        // the backup.
        Files.writeString(file, "{broken");
        assertEquals(1, run(host, "/spreadloot reload"));
        assertEquals(9, settingsFile().get("maxItemsPerChest").getAsInt());

        // With both the file and its .bak broken, reload returns 0 and reports failure.
        Files.writeString(file, "{broken");
        Files.writeString(world.resolve("spreadloot_settings.json.bak"), "{broken");
        assertEquals(0, run(host, "/spreadloot reload"));
        assertEquals("The settings could not be reloaded.", last(host));
    }

    @Test
    void resetKeepsNamesAndPauses() throws Exception {
        ServerPlayer bob = join("Bob", 0);
        // Setting a name, a number, the mode, protection and a pause before the reset shows which
        // settings survive it.
        for (String command : List.of("set tool Wand", "set min 4", "set mode random", "set protection off", "pause on Bob")) {
            run(host, "/spreadloot " + command);
        }
        assertEquals(1, run(host, "/spreadloot reset"));
        assertEquals("Settings reset to defaults (names and pauses kept).", last(host));
        JsonObject settings = settingsFile();
        assertEquals("Wand", settings.get("toolName").getAsString());
        // Min returns to 1, whole-stack mode and protection return to true, but the tool name
        // stays Wand and Bob stays paused.
        assertEquals(1, settings.get("minItemsPerChest").getAsInt());
        assertTrue(settings.get("wholeStackMode").getAsBoolean() && settings.get("protectContainers").getAsBoolean());
        assertEquals(0, run(bob, "/spreadloot chests"));
    }
}
