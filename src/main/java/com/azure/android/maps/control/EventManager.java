/*
 * Keeps one wrapper per registered map event listener, built by the subclass's _wrap with optional
 * layer IDs. Wrappers are attached on add and detached on removal or replacement. fire walks the
 * registered listeners and passes each one whose class matches the requested event type to a
 * handler.
 */
package com.azure.android.maps.control;

import com.azure.android.maps.control.events.MapEvent;

import java.util.concurrent.ConcurrentHashMap;

public abstract class EventManager {
    /**
     * For internal use.
     *
     * The handler type to use for {@link EventManager#fire}.
     *
     * @param <T> The event type which any logic should perform an action with.
     */
    public interface EventHandler<T extends MapEvent> {
        /**
         * For internal use.
         *
         * Handle an event.
         *
         * @param event The event to handle.
         */
        void handle(T event);
    }

    public static class EventWrapper<T extends MapEvent> {
        public T event;

        public EventWrapper(T event) {
            this.event = event;
        }

        public void attach() {
        }

        public void detach() {
        }
    }

    /**
     * Keyed by the listener object itself, so adding the same listener again replaces its wrapper;
     * the concurrent map lets fire iterate while listeners are added or removed.
     */
    private final ConcurrentHashMap<MapEvent, EventWrapper> eventWrappers = new ConcurrentHashMap<>();

    public <EventListener extends MapEvent> EventListener add(EventListener listener) {
        return add(listener, (String[]) null);
    }

    /**
     * A null layer array gives null IDs, the same as the plain overload.
     */
    public <EventListener extends MapEvent> EventListener add(EventListener listener, Layer... layers) {
        String[] layerIds = null;

        if (layers != null) {
            layerIds = new String[layers.length];

            for (int i = 0; i < layers.length; i += 1) {
                layerIds[i] = layers[i].getId();
            }
        }

        return add(listener, layerIds);
    }

    public <EventListener extends MapEvent> EventListener add(EventListener listener, String... layerIds) {
        EventWrapper<EventListener> eventWrapper = _wrap(listener, layerIds);

        // The new wrapper is attached before the old one is detached, so a re-added listener is
        // never briefly unhooked.
        eventWrapper.attach();

        EventWrapper previousWrapper = eventWrappers.put(listener, eventWrapper);

        if (previousWrapper != null) {
            previousWrapper.detach();
        }

        return listener;
    }

    public abstract <T extends MapEvent> EventWrapper<T> _wrap(T listener, String[] layerIds);

    @SuppressWarnings("unchecked")
    public <Event extends MapEvent> void fire(Class<Event> targetEvent, EventHandler<Event> handler) {
        for (MapEvent wrapperKey : eventWrappers.keySet()) {
            if (targetEvent.isAssignableFrom(wrapperKey.getClass())) {
                handler.handle((Event)wrapperKey);
            }
        }
    }

    public void remove(MapEvent customEvent) {
        EventWrapper eventWrapper = eventWrappers.remove(customEvent);

        // Removing a listener that was never added does nothing.
        if (eventWrapper == null) {
            return;
        }

        eventWrapper.detach();
    }

    public void remove(MapEvent[] mapEvents) {
        for (MapEvent mapEvent : mapEvents) {
            remove(mapEvent);
        }
    }
}
