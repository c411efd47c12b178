/*
 * Covers server start, restart and stop for the mod. Start writes the settings file, its .bak copy
 * and the registry file into the world folder, and registers the spreadloot and sl commands. A
 * restart reads both files back, and stopping writes tags still held in memory.
 */
package com.example.spreadloot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.tree.CommandNode;

import java.nio.file.Files;

import net.minecraft.commands.CommandSourceStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.junit.jupiter.api.Test;

/** J1: start, and J5: stop. */
class StartTest extends ModTestBase {

    @Test
    void startWritesBothFilesAndRegistersTheCommandsOnce() throws Exception {
        assertTrue(Files.exists(world.resolve("spreadloot_settings.json")));
        assertTrue(Files.exists(world.resolve("spreadloot_settings.json.bak")));
        assertTrue(Files.exists(world.resolve("spreadloot_registry.json")));
        CommandNode<CommandSourceStack> root = server.getCommands().getDispatcher().getRoot();
        CommandNode<CommandSourceStack> spreadloot = root.getChild("spreadloot");
        CommandNode<CommandSourceStack> sl = root.getChild("sl");
        assertNotNull(spreadloot);
        assertNotNull(sl);

        // Posting the registration event a second time must leave the very same node objects under
        // both names, which the assertSame checks prove.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        assertSame(spreadloot, root.getChild("spreadloot"));
        assertSame(sl, root.getChild("sl"));
    }

    @Test
    void restartedServerLoadsBothFilesAgain() throws Exception {
        tag(host, chest(0, 0, "Loot"));
        run(host, "/spreadloot set tool Wand");
        // The settings text read from disk is handed to the restart. The test then checks that the
        // tool name and the one tagged chest came back.
        restart(true, Files.readString(world.resolve("spreadloot_settings.json")));

        assertEquals(1, run(host, "/spreadloot help"));
        assertTrue(last(host).contains("\"Wand\""), last(host));
        assertEquals(1, new ChestRegistry(server).count());
        run(host, "/spreadloot chests");
        assertTrue(last(host).contains("0, 64, 0"), last(host));
    }

    @Test
    void stopWritesUnsavedTags() throws Exception {
        // With a flush interval of 1000 ticks a tag stays in memory: one tick later a fresh
        // ChestRegistry still counts 0, and only stopServer writes it, giving 1.
        restart(true, "{\"flushIntervalTicks\": 1000}");
        tag(host, chest(0, 0, "Loot"));
        tick(1);
        assertEquals(0, new ChestRegistry(server).count());
        server.stopServer();
        assertEquals(1, new ChestRegistry(server).count());
        server.startServer();
    }
}
