// Stand-in for the host (NeoForge), not the real loader: just what the mod, its example and tests call.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.IEventBus;

/** Holds the game's event bus. */
public final class NeoForge {
    public static final IEventBus EVENT_BUS = new IEventBus();

    private NeoForge() {
    }
}
