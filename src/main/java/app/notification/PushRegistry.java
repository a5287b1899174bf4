/*
 * A single shared event bus keyed by exact event class. Lookup uses event.getClass(), so a
 * listener registered for a superclass or interface never receives events of a subclass.
 */
package app.notification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's event bus: post(event) hands the event to every listener registered for its class,
 * on the posting thread.
 */
public class PushRegistry {
    private static final PushRegistry instance = new PushRegistry();
    private final Map<Class<?>, List<Listener<?>>> listeners = new HashMap<>();

    public interface Listener<T> {
        void onEvent(T event);
    }

    public static PushRegistry getInstance() {
        return instance;
    }

    public synchronized <T> void register(Class<T> type, Listener<T> listener) {
        List<Listener<?>> list = listeners.get(type);
        if (list == null) {
            listeners.put(type, list = new ArrayList<>());
        }
        list.add(listener);
    }

    @SuppressWarnings("unchecked")
    public void post(Object event) {
        List<Listener<?>> list;
        synchronized (this) {
            // The list is copied under the lock and listeners run outside it, so a listener may
            // register or post without deadlock; listeners registered during a post wait for the
            // next post.
            list = listeners.containsKey(event.getClass()) ? new ArrayList<>(listeners.get(event.getClass())) : new ArrayList<Listener<?>>();
        }
        for (Listener<?> l : list) {
            ((Listener<Object>) l).onEvent(event);
        }
    }
}
