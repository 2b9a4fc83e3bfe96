/*
 * Holds named options and tells listeners when they change. updateOptions stores every option it
 * is given and gathers those whose null state, kind or content differs from the stored one into a
 * delta store. It then calls each per-name listener for those options, followed by each batch
 * listener once with the delta. Typed listeners are wrapped so they receive only values of the
 * requested class, and registering with replay delivers the current stored value straight away.
 */
package app.dallatia.impl;

import com.azure.android.maps.control.options.Option;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OptionMap {
    public interface TypedListener<T> {
        void onValue(T value);
    }
    public interface BatchListener {
        void onBatch(OptionStore options);
    }
    public interface OptionListener {
        void onOption(Option option);
    }
    public static class OptionStore {
        /**
         * A LinkedHashMap behind the HashMap type keeps names in first-insertion order, so delta
         * notifications follow the order in which options were passed.
         */
        public final HashMap<String, Option> options = new LinkedHashMap<>();

        /**
         * Returns null both when the name is absent and when its value is not of the requested
         * type.
         */
        public <T> T getValue(String name, Class<T> type) {
            Option option = options.get(name);
            if (option != null && type.isInstance(option.value)) {
                return type.cast(option.value);
            }
            return null;
        }

        public <T> T get(String name, Class<T> type) {
            return getValue(name, type);
        }

        /**
         * Ignores null and returns null; otherwise replaces any option with the same name and
         * returns the one it replaced.
         */
        public Option put(Option option) {
            if (option == null) return null;
            return options.put(option.name, option);
        }

        public Option get(String name) {
            return options.get(name);
        }

        /**
         * True as soon as one of the names is stored; passing no names gives false.
         */
        public boolean containsAny(String... options) {
            for (String name : options) {
                if (this.options.containsKey(name)) {
                    return true;
                }
            }
            return false;
        }
    }
    public final OptionStore store = new OptionStore();
    public final List<BatchListener> batchListeners = new ArrayList<>();
    public final Map<String, ArrayList<OptionListener>> listeners = new HashMap<>();

    /**
     * Creates and stores an empty list for an unknown name, so the returned list can be added to
     * directly.
     */
    public final List<OptionListener> getOptionListeners(String name) {
        ArrayList<OptionListener> l = listeners.get(name);
        if (l == null) {
            l = new ArrayList<>();
            listeners.put(name, l);
        }
        return l;
    }

    /**
     * Later arrays override earlier ones for a shared name; nothing is notified because no
     * listeners exist yet.
     */
    public OptionMap(Option[]... optionArrays) {
        for (Option[] optionArray : optionArrays) {
            for (Option option : optionArray) {
                store.put(option);
            }
        }
    }

    public void clearListeners() {
        batchListeners.clear();
        listeners.clear();
    }

    public void addBatchListener(BatchListener listener) {
        // Defaults to replaying the full store to the new listener and keeping the existing
        // listeners.
        addBatchListener(listener, true, false);
    }

    public void addBatchListener(
            BatchListener batchListener,
            boolean replay,
            boolean clear) {
        if (clear) {
            batchListeners.clear();
        }
        batchListeners.add(batchListener);
        if (replay) {
            batchListener.onBatch(store);
        }
    }

    public <T> void addOptionListener(String option, Class<T> type, TypedListener<T> typedListener) {
        setOptionListener(option, type, typedListener, true, false);
    }

    public <T> void addOptionListenerWithReplay(String option, Class<T> type, TypedListener<T> typedListener, boolean replay) {
        setOptionListener(option, type, typedListener, replay, false);
    }

    public <T> void setOptionListener(
            String option,
            Class<T> type,
            TypedListener<T> listener,
            boolean replay,
            boolean clear) {
        // isInstance is false for null, so an option cleared to null is not passed on to typed
        // listeners.
        OptionListener optionListener = o -> {
            if (type.isInstance(o.value)) {
                listener.onValue(type.cast(o.value));
            }
        };

        List<OptionListener> listeners = getOptionListeners(option);
        if (clear) {
            // Clearing drops every listener for this name, including those registered for other
            // types.
            listeners.clear();
        }
        listeners.add(optionListener);
        if (replay) {
            // Replay happens only when the name is already stored.
            Option o = store.options.get(option);
            if (o != null) {
                optionListener.onOption(o);
            }
        }
    }

    /**
     * Re-sends the stored options to their listeners whether or not they changed; names that are
     * not stored are skipped.
     */
    public void refreshListeners(String... names) {
        for (String option : names) {
            List<OptionListener> listeners = getOptionListeners(option);
            Option o = store.get(option);
            if (o != null) {
                for (OptionListener listener : listeners) {
                    listener.onOption(o);
                }
            }
        }
    }

    public void updateOptions(Option... options) {
        OptionStore delta = new OptionStore();
        int changeCount = 0;
        for (Option option : options) {
            // The store is updated even when the option is judged unchanged.
            Option old = store.put(option);
            // A change is a new name, a switch between null and non-null or between value and
            // expression, or a different value or expression of the same kind; e.g. value 5
            // replaced by 5 is not a change, but 5 replaced by 6 is.
            if (old == null || old.isNull() && !option.isNull() || !old.isNull() && option.isNull()
                    || old.isValue() && option.isExpression() || old.isExpression() && option.isValue()
                    || old.isValue() && option.isValue() && !old.getValue().equals(option.getValue())
                    || old.isExpression() && option.isExpression()
                    && !old.getExpression().equals(option.getExpression())) {
                delta.put(option);
                ++changeCount;
            }
        }

        // Only notify if we have changes.
        if (changeCount > 0) {
            Option[] list = delta.options.values().toArray(new Option[0]);
            for (Option option : list) {
                for (OptionListener listener : getOptionListeners(option.name)) {
                    listener.onOption(option);
                }
            }

            // Batch listeners run after all per-name listeners and receive only the changed
            // options.
            for (BatchListener listener : batchListeners) {
                listener.onBatch(delta);
            }
        }
    }
}
