// Example of the host's part, run on the stand-in host of stubs/: it starts a singleplayer server
// with the mod, tags a few containers and runs each line of standard input as a command.
package example;

import com.example.spreadloot.SpreadLootMod;
import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class SpreadLootExample {

    public static void main(String[] args) throws IOException {
        GameProfile owner = new GameProfile(UUID.randomUUID(), "Dev");
        MinecraftServer server = new MinecraftServer(Files.createTempDirectory("spreadloot-world"), owner);
        new SpreadLootMod();
        server.startServer();

        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, level, owner);
        server.getPlayerList().placeNewPlayer(player);

        // ---------------- the world: two sources, three loot chests, one unnamed barrel ----------------
        container(level, new BlockPos(0, 64, 0), Blocks.CHEST, "res",
                new ItemStack(Items.DIAMOND, 3), new ItemStack(Items.BREAD, 12));
        container(level, new BlockPos(2, 64, 0), Blocks.CHEST, "4res",
                new ItemStack(Items.IRON_INGOT, 20), new ItemStack(Items.ENDER_PEARL, 8));
        List<BlockPos> loot = List.of(new BlockPos(4, 64, 0), new BlockPos(6, 64, 0), new BlockPos(8, 64, 0));
        for (BlockPos pos : loot) container(level, pos, Blocks.CHEST, "Loot");
        container(level, new BlockPos(10, 64, 0), Blocks.BARREL, null);

        // ---------------- the owner tags each of them ----------------
        ItemStack tool = new ItemStack(Items.STICK, 1);
        tool.set(DataComponents.CUSTOM_NAME, Component.literal("Reg"));
        player.setItemInHand(InteractionHand.MAIN_HAND, tool);
        player.setShiftKeyDown(true);
        // x runs 0, 2, ..., 10, so the six right-clicks, made while the player sneaks holding the
        // stick named Reg, hit every container placed above, in order.
        for (int x = 0; x <= 10; x += 2) {
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND,
                    new BlockPos(x, 64, 0)));
        }
        // print returns the chat size, so each later call shows only the lines added since.
        int printed = print(player, 0);

        // ---------------- each input line is the player's command ----------------
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
            // Twenty ticks follow each command; with this host a tick only posts the post-tick
            // event.
            for (int i = 0; i < 20; i++) server.tickServer();
            printed = print(player, printed);
        }

        for (BlockPos pos : loot) {
            BaseContainerBlockEntity chest = (BaseContainerBlockEntity) level.getBlockEntity(pos);
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < chest.getContainerSize(); i++) {
                // Empty slots are skipped, and a comma comes before each item after the first.
                if (!chest.getItem(i).isEmpty()) items.append(items.length() == 0 ? "" : ", ").append(chest.getItem(i));
            }
            System.out.println("Loot chest at " + pos.toShortString() + ": " + (items.length() == 0 ? "empty" : items));
        }
        server.stopServer();
    }

    private static void container(ServerLevel level, BlockPos pos, Block block, @Nullable String name,
                                  ItemStack... items) {
        level.setBlockAndUpdate(pos, block.defaultBlockState());
        BaseContainerBlockEntity container = (BaseContainerBlockEntity) level.getBlockEntity(pos);
        if (name != null) container.setCustomName(Component.literal(name));
        for (int i = 0; i < items.length; i++) container.setItem(i, items[i]);
    }

    /** Prints the chat lines the player got since the first one not printed yet. */
    private static int print(ServerPlayer player, int from) {
        List<Component> chat = player.getChat();
        for (int i = from; i < chat.size(); i++) System.out.println(chat.get(i).getString());
        return chat.size();
    }
}
