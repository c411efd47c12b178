// Stand-in for the host (Minecraft 1.21.1), not the real game: just what the mod, its example and tests call.
package net.minecraft.core.particles;

/** The particles the mod sends. */
public final class ParticleTypes {
    public static final ParticleOptions HAPPY_VILLAGER = new ParticleOptions() {
    };

    private ParticleTypes() {
    }
}
