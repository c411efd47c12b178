// Stand-in for the host (NeoForge), not the real loader: just what the mod, its example and tests call.
package net.neoforged.bus.api;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Hands each posted event to the listeners whose parameter type it has.
 * <p>
 * A listener is a method reference, whose parameter type Consumer does not show. Its cast is made
 * in the reference's own frame, which stack traces leave out; so a ClassCastException whose top
 * frame is {@link Listener#accept} comes from that cast and marks the event class as not the
 * listener's own, while one thrown from the listener's body goes on to the poster. Once that cast
 * has failed often, the JVM may throw it without a stack trace, which marks the same.
 */
public class IEventBus {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        listeners.add(new Listener((Consumer<Event>) listener));
    }

    public <T extends Event> T post(T event) {
        // No priorities or cancellation here; listeners run in the order added.
        for (Listener listener : listeners) listener.accept(event);
        return event;
    }

    private record Listener(Consumer<Event> consumer, Set<Class<?>> foreign) {
        Listener(Consumer<Event> consumer) {
            this(consumer, ConcurrentHashMap.newKeySet());
        }

        void accept(Event event) {
            if (foreign.contains(event.getClass())) return;
            try {
                consumer.accept(event);
            } catch (ClassCastException e) {
                StackTraceElement[] trace = e.getStackTrace();
                if (trace.length > 0 && (!trace[0].getClassName().equals(Listener.class.getName())
                        || !trace[0].getMethodName().equals("accept"))) throw e;
                foreign.add(event.getClass());
            }
        }
    }
}
