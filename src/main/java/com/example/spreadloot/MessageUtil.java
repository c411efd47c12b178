package com.example.spreadloot;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Nameable;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Chat helpers shared by the manager and the command: player names, container names and
 * clickable positions.
 */
public final class MessageUtil {

    /**
     * Only static helpers; there is nothing to instantiate.
     */
    private MessageUtil() {
    }

    // ---------------------------------------------------------------- names

    /** The online player's name, else the one in the server's profile cache, else null. */
    @Nullable
    public static String getPlayerName(@Nullable MinecraftServer server, UUID id) {
        // Without a server there is no player list or profile cache, so no name can be known.
        if (server == null) return null;
        ServerPlayer online = server.getPlayerList().getPlayer(id);
        if (online != null) return online.getName().getString();
        // With no profile cache, an offline player's name stays unknown.
        if (server.getProfileCache() == null) return null;
        return server.getProfileCache().get(id).map(GameProfile::getName).orElse(null);
    }

    /** The container's custom name, or null when it has none. */
    @Nullable
    public static Component getCustomName(BlockEntity be) {
        // Only Nameable block entities can carry a custom name; any other block entity counts as
        // unnamed.
        return be instanceof Nameable nameable && nameable.hasCustomName() ? nameable.getCustomName() : null;
    }

    // ---------------------------------------------------------------- positions

    /** The position, yellow and underlined; a click suggests teleporting there. */
    public static Component clickablePos(String dim, BlockPos pos) {
        // "execute in" lands the teleport in the container's dimension even from another one. For
        // minecraft:overworld at 0 64 0 this gives "/execute in minecraft:overworld run tp @s 0 64
        // 0".
        String tp = "/execute in " + dim + " run tp @s " + pos.getX() + " " + pos.getY() + " " + pos.getZ();
        return Component.literal(pos.toShortString())
                .withStyle(Style.EMPTY
                        .withColor(ChatFormatting.YELLOW)
                        .withUnderlined(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, tp)));
    }
}
