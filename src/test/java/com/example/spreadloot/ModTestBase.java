/*
 * Shared fixture for the mod's tests. Each test gets a new MinecraftServer over a JUnit temp
 * folder whose settings file is written before the server starts, and the owner profile joins as
 * host. The helpers build containers at y 64, tag them by posting a sneaking right-click with a
 * stick named Reg, and run commands as a player or the console. They also advance ticks and read
 * back chat, click actions and the saved registry. restart starts a new server over the same
 * folder, so the files written so far carry over.
 */
package com.example.spreadloot;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * A stand-in server per test with the mod as the loader makes it (once per process), a world
 * folder whose settings flush the registry every tick, and the singleplayer owner {@link #host}.
 */
abstract class ModTestBase {
    /**
     * Static, so it is built once when this class is first loaded, not once per test.
     */
    static final SpreadLootMod MOD = new SpreadLootMod();

    /**
     * A random UUID per test instance. The same profile is reused by restart, so the host keeps
     * its identity and its tags across servers.
     */
    final GameProfile owner = new GameProfile(UUID.randomUUID(), "Host");
    /**
     * JUnit gives each test a new empty folder, so no files leak between tests.
     */
    @TempDir Path world;
    MinecraftServer server;
    ServerLevel level;
    ServerPlayer host;

    @BeforeEach
    void startServer() throws IOException {
        // Flushing every tick is what lets saved() read the registry after a single tick.
        start(true, "{\"flushIntervalTicks\": 1}");
    }

    @AfterEach
    void stopServer() {
        server.stopServer();
    }

    /** Stops the running server and starts a new one on the same world with these settings. */
    void restart(boolean singleplayer, String settings) throws IOException {
        server.stopServer();
        start(singleplayer, settings);
    }

    private void start(boolean singleplayer, String settings) throws IOException {
        // The settings file is written first so it is already on disk when the server starts.
        Files.writeString(world.resolve("spreadloot_settings.json"), settings);
        // In singleplayer the owner profile is the server's owner; on a dedicated server none is
        // given and the host is made op level 4 instead.
        server = new MinecraftServer(world, singleplayer ? owner : null);
        server.startServer();
        level = server.overworld();
        host = new ServerPlayer(server, level, owner);
        if (!singleplayer) server.getPlayerList().op(owner, 4);
        server.getPlayerList().placeNewPlayer(host);
    }

    ServerPlayer join(String name, int opLevel) {
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), name));
        // Op level 0 is passed for plain players, as the tests do with join(name, 0).
        server.getPlayerList().op(player.getGameProfile(), opLevel);
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    /** A container block at y 64 with this name (or none) and items. */
    BlockPos place(int x, int z, BlockState state, @Nullable String name, ItemStack... items) {
        // Every placed container sits at y 64, so tests address blocks by x and z only.
        BlockPos pos = new BlockPos(x, 64, z);
        level.setBlockAndUpdate(pos, state);
        BaseContainerBlockEntity container = container(pos);
        if (name != null) container.setCustomName(Component.literal(name));
        // Items go into slots 0, 1, 2 ... in argument order.
        for (int i = 0; i < items.length; i++) container.setItem(i, items[i]);
        return pos;
    }

    BlockPos chest(int x, int z, @Nullable String name, ItemStack... items) {
        return place(x, z, Blocks.CHEST.defaultBlockState(), name, items);
    }

    BaseContainerBlockEntity container(BlockPos pos) {
        return (BaseContainerBlockEntity) level.getBlockEntity(pos);
    }

    /** The stacks in the container, in slot order. */
    List<ItemStack> items(BlockPos pos) {
        BaseContainerBlockEntity container = container(pos);
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < container.getContainerSize(); i++) {
            // Empty slots are skipped, so a fresh chest yields an empty list.
            if (!container.getItem(i).isEmpty()) out.add(container.getItem(i));
        }
        return out;
    }

    static ItemStack named(ItemStack stack, String name) {
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        return stack;
    }

    /** Sneak + right-click with the main hand holding an item named Reg. */
    PlayerInteractEvent.RightClickBlock tag(ServerPlayer player, BlockPos pos) {
        // Sneaking while holding a stick named Reg, the tool name in the default settings, is what
        // makes the click a tag.
        player.setShiftKeyDown(true);
        player.setItemInHand(InteractionHand.MAIN_HAND, named(new ItemStack(Items.STICK, 1), "Reg"));
        return click(player, InteractionHand.MAIN_HAND, pos);
    }

    /** Tags a chest at 0 64 0 in the nether as that player. */
    void tagInNether(GameProfile player) {
        ServerLevel nether = server.getLevel(Level.NETHER);
        nether.setBlockAndUpdate(new BlockPos(0, 64, 0), Blocks.CHEST.defaultBlockState());
        // A new player object in the nether with the given profile does the clicking. It is never
        // placed in the player list, so its chat goes nowhere the tests read.
        tag(new ServerPlayer(server, nether, player), new BlockPos(0, 64, 0));
    }

    PlayerInteractEvent.RightClickBlock click(ServerPlayer player, InteractionHand hand, BlockPos pos) {
        // The posted event is returned so callers can check whether it was cancelled.
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos));
    }

    int run(ServerPlayer player, String command) {
        // The command text may keep its leading slash. The returned value is the command's result,
        // which the tests read as 1 for success and 0 for refusal.
        return server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
    }

    int console(String command) {
        return server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
    }

    void tick(int times) {
        for (int i = 0; i < times; i++) server.tickServer();
    }

    static String last(ServerPlayer player) {
        List<Component> chat = player.getChat();
        // An empty string stands for no chat yet, so callers need no null check.
        return chat.isEmpty() ? "" : chat.get(chat.size() - 1).getString();
    }

    /** The click actions anywhere in the component: its style, its arguments and its siblings. */
    static List<String> clicks(Component component) {
        List<String> out = new ArrayList<>();
        // The walk is depth-first: first this component's own click, then clicks inside
        // translatable arguments, then those in siblings. For example, a line whose sibling holds
        // a confirm link yields that one command.
        if (component.getStyle().getClickEvent() != null) out.add(component.getStyle().getClickEvent().getValue());
        if (component.getContents() instanceof TranslatableContents contents) {
            for (Object arg : contents.args()) if (arg instanceof Component c) out.addAll(clicks(c));
        }
        for (Component sibling : component.getSiblings()) out.addAll(clicks(sibling));
        return out;
    }

    /** The registry as saved, after one tick's flush. */
    List<ChestRegistry.Entry> saved() {
        // One tick triggers the every-tick flush, and a new ChestRegistry reads the file rather
        // than the mod's live copy.
        tick(1);
        return new ChestRegistry(server).all();
    }
}
