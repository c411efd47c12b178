// Stand-in for the host (Minecraft 1.21.1), not the real game: just what the mod, its example and tests call.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * A server on a world folder with the three vanilla dimensions: singleplayer when it has an owner
 * (who has permission level 4), else dedicated. Its start, ticks and stop post NeoForge's events.
 */
public class MinecraftServer {
    private final Path worldFolder;
    @Nullable private final GameProfile singleplayerProfile;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Commands commands = new Commands();
    private final PlayerList playerList = new PlayerList(this);
    private final GameProfileCache profileCache = new GameProfileCache();

    public MinecraftServer(Path worldFolder, @Nullable GameProfile singleplayerProfile) {
        this.worldFolder = worldFolder;
        this.singleplayerProfile = singleplayerProfile;
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(key, new ServerLevel(key));
        }
    }

    public void startServer() {
        ServerLifecycleHooks.handleServerAboutToStart(this);
    }

    public void tickServer() {
        // Only the post-tick event is posted; NeoForge's server tick also posts the pre-tick
        // event, and Minecraft ticks levels and players as well.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post());
    }

    public void stopServer() {
        ServerLifecycleHooks.handleServerStopping(this);
        ServerLifecycleHooks.handleServerStopped(this);
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.getId()).normalize();
    }

    @Nullable
    public ServerLevel getLevel(@Nullable ResourceKey<Level> key) {
        return key == null ? null : levels.get(key);
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public Set<ResourceKey<Level>> levelKeys() { return levels.keySet(); }
    public Commands getCommands() { return commands; }
    public PlayerList getPlayerList() { return playerList; }
    public GameProfileCache getProfileCache() { return profileCache; }
    public boolean isSingleplayer() { return singleplayerProfile != null; }

    public boolean isSingleplayerOwner(GameProfile profile) {
        // Whole profiles are compared here; Minecraft matches the owner by name alone, ignoring
        // case.
        return profile.equals(singleplayerProfile);
    }

    public int getProfilePermissions(GameProfile profile) {
        // The owner always gets 4 here; in Minecraft a profile that is not on the operator list
        // gets 0, the owner included.
        return isSingleplayerOwner(profile) ? 4 : playerList.getOpLevel(profile);
    }

    /** The console's command source: no entity, permission level 4, replies printed. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, overworld(), new Vec3(0, 0, 0), 4, null, this::sendSystemMessage);
    }

    public void sendSystemMessage(Component message) {
        System.out.println(message.getString());
    }
}
