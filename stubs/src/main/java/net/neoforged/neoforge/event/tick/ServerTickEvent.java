// Stand-in for the host (NeoForge), not the real loader: just what the mod, its example and tests call.
package net.neoforged.neoforge.event.tick;

import net.neoforged.bus.api.Event;

/** A server tick. */
public abstract class ServerTickEvent extends Event {

    /** Posted after the server ticked. */
    public static class Post extends ServerTickEvent {
    }
}
