// Stand-in for the host (Minecraft 1.21.1), not the real game: just what the mod, its example and tests call.
package net.minecraft.server.network;

/** A player's connection; there is no network here, only whether the player is still connected. */
public class ServerGamePacketListenerImpl {
}
