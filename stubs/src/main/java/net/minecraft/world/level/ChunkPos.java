// Stand-in for the host (Minecraft 1.21.1), not the real game: just what the mod, its example and tests call.
package net.minecraft.world.level;

/** A chunk's position: block coordinates shifted right by 4. */
public class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChunkPos p && x == p.x && z == p.z;
    }

    @Override
    public int hashCode() {
        return 31 * x + z;
    }
}
