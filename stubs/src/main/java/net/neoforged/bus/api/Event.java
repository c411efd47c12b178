// Stand-in for the host (NeoForge), not the real loader: just what the mod, its example and tests call.
package net.neoforged.bus.api;

/** Base of everything posted on an event bus. */
public abstract class Event {
}
