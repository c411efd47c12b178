package com.example.spreadloot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** J4: the registry flush, the cleanup of dead entries and the particles, each at its interval. */
class BackgroundTest extends ModTestBase {

    @Test
    void registryIsWrittenAtTheFlushInterval() throws Exception {
        restart(true, "{\"flushIntervalTicks\": 5, \"particleIntervalTicks\": 1000}");
        tag(host, chest(0, 0, "Loot"));
        tick(4);
        assertEquals("[]", Files.readString(world.resolve("spreadloot_registry.json")));
        tick(1);
        assertEquals(1, new ChestRegistry(server).count());
        assertEquals(Files.readString(world.resolve("spreadloot_registry.json")),
                Files.readString(world.resolve("spreadloot_registry.json.bak")));
    }

    @Test
    void cleanupDropsDeadEntriesAtItsIntervalAndKeepsUnloadedOnes() throws Exception {
        restart(true, "{\"flushIntervalTicks\": 1, \"autoCleanupIntervalTicks\": 10}");
        BlockPos gone = chest(0, 0, "Loot");
        BlockPos renamed = chest(2, 0, "res");
        BlockPos left = chest(4, 0, "Loot");
        BlockPos right = place(5, 0, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.EAST), "Loot");
        BlockPos unloaded = chest(40, 40, "Loot");
        BlockPos alive = chest(8, 0, "Loot");
        for (BlockPos pos : List.of(gone, renamed, left, right, unloaded, alive)) tag(host, pos);
        tick(8);
        level.setBlockAndUpdate(gone, Blocks.AIR.defaultBlockState());
        container(renamed).setCustomName(Component.literal("Plain"));
        BlockState chest = Blocks.CHEST.defaultBlockState();
        level.setBlockAndUpdate(left, chest.setValue(ChestBlock.TYPE, ChestType.LEFT));
        level.setBlockAndUpdate(right, chest.setValue(ChestBlock.TYPE, ChestType.RIGHT));
        level.setBlockAndUpdate(unloaded, Blocks.AIR.defaultBlockState());
        level.getChunkSource().setLoaded(2, 2, false);
        assertEquals(6, saved().size());
        assertEquals(List.of(new BlockPos(40, 64, 40), alive), saved().stream().map(e -> new BlockPos(e.x(), e.y(), e.z())).toList());
    }

    @Test
    void particlesTakeTurnsOverLoadedTaggedContainersWhileOn() throws Exception {
        restart(true, "{\"particleIntervalTicks\": 2, \"maxParticlesPerUpdate\": 2}");
        for (int x = 0; x < 6; x += 2) tag(host, chest(x, 0, "Loot"));
        tag(host, chest(40, 40, "Loot"));
        level.getChunkSource().setLoaded(2, 2, false);
        tick(1);
        assertEquals(0, level.getSentParticles().size());
        tick(1);
        assertEquals(2, level.getSentParticles().size());
        tick(2);
        List<Vec3> sent = level.getSentParticles();
        assertEquals(4, sent.size());
        Set<String> over = new HashSet<>();
        for (Vec3 p : sent) over.add(p.x + " " + p.y + " " + p.z);
        assertEquals(Set.of("0.5 65.2 0.5", "2.5 65.2 0.5", "4.5 65.2 0.5"), over);

        run(host, "/spreadloot set particles off");
        tick(4);
        assertEquals(4, sent.size());
    }
}
