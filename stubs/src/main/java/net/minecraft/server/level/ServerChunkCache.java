// Stand-in for the host (Minecraft 1.21.1), not the real game: just what the mod, its example and tests call.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/** Which of a level's chunks are loaded: each one that holds blocks, unless it was unloaded. */
public class ServerChunkCache {
    private final ServerLevel level;
    private final Set<ChunkPos> unloaded = new HashSet<>();

    ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** The chunk if it is loaded, without loading it. */
    @Nullable
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        ChunkPos pos = new ChunkPos(chunkX, chunkZ);
        return unloaded.contains(pos) ? null : level.chunks.get(pos);
    }

    public void setLoaded(int chunkX, int chunkZ, boolean loaded) {
        ChunkPos pos = new ChunkPos(chunkX, chunkZ);
        if (loaded) unloaded.remove(pos); else unloaded.add(pos);
    }
}
