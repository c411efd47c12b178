// Stand-in for the host (Minecraft 1.21.1), not the real game: just what the mod, its example and tests call.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** A player on the server; what it is sent stays in its chat and action bar so it can be read. */
public class ServerPlayer extends Player {
    @Nullable public ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;
    private final ServerLevel level;
    private final GameProfile gameProfile;
    /**
     * Fixed in this stub, unlike the game, where the position follows the player.
     */
    private final Vec3 position = new Vec3(0, 64, 0);
    private boolean shiftKeyDown;
    private ItemStack mainHand = ItemStack.EMPTY;
    private ItemStack offHand = ItemStack.EMPTY;
    private final List<Component> chat = new ArrayList<>();
    @Nullable private Component actionBar;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile) {
        this.server = server;
        this.level = level;
        this.gameProfile = gameProfile;
    }

    @Override public ServerLevel level() { return level; }
    public MinecraftServer getServer() { return server; }
    public GameProfile getGameProfile() { return gameProfile; }
    public UUID getUUID() { return gameProfile.getId(); }
    public Component getName() { return Component.literal(gameProfile.getName()); }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean shiftKeyDown) { this.shiftKeyDown = shiftKeyDown; }

    public boolean hasPermissions(int level) {
        return server.getProfilePermissions(gameProfile) >= level;
    }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? mainHand : offHand;
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) mainHand = stack; else offHand = stack;
    }

    /** Shows the message in chat, or in the action bar above the hotbar. */
    public void displayClientMessage(Component message, boolean actionBar) {
        // Kept here rather than sent, unlike the game, which sends it to the player's client.
        if (actionBar) this.actionBar = message; else chat.add(message);
    }

    public void sendSystemMessage(Component message) {
        displayClientMessage(message, false);
    }

    public List<Component> getChat() { return chat; }
    @Nullable public Component getActionBar() { return actionBar; }

    /** The source of the commands this player types. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, level, position, server.getProfilePermissions(gameProfile), this,
                this::sendSystemMessage);
    }
}
