package com.azure.android.maps.control;

import com.azure.android.core.logging.ClientLogger;

import java.util.HashMap;

/**
 * SourceManager manages the various sources added to and from the maps data model
 */
public abstract class SourceManager
{
    /**
     * One shared logger for all source managers.
     */
    public static final ClientLogger logger = new ClientLogger(SourceManager.class);

    // sources and source layers.
    public final HashMap<String, Source> sources;

    /**
     * Sources are keyed by id, so two sources with the same id share one entry.
     */
    public SourceManager()
    {
        this.sources = new HashMap<>();
    }

    /**
     * _add adds a source to the scene.
     *
     * @param source the source to add
     * @param singular passed as true by {@link #add(Source)}
     */
    public abstract void _add(final Source source, final boolean singular);

    /**
     * _build builds the managed sources.
     */
    public abstract void _build();

    /**
     * _remove removes a source from the scene.
     *
     * @param id the source to remove
     */
    public abstract void _remove(final String id);

    /**
     * add a new source into the managed sources
     *
     * @param source the source to add
     */
    public void add(final Source source) {
        // Single adds pass singular = true. The array overload below reuses this path for each
        // source.
        _add(source, true);
    }

    /**
     * add a set of sources to the manager
     *
     * @param sources the sources to add into the manager
     */
    public void add(final Source [] sources) {
        for(final Source source : sources) {
            add(source);
        }
    }

    /**
     * remove each of the sources managed by the map.
     */
    public void clear()
    {
        // Every id goes through remove(String), so what happens per source is decided by _remove.
        for(String id : this.sources.keySet().toArray(new String[0])) {
            remove(id);
        }
    }

    /**
     * return the source by identifier, returns null if the source doesn't exist
     *
     * @param id the source identifier to look for
     * @return the source
     */
    public Source getById(final String id) {
        // Returns null for an unknown id, and also for a null id.
        return this.sources.get(id);
    }

    /**
     * get the array of sources being managed by the source manager
     *
     * @return the array of sources being managed
     */
    public Source [] getSources()
    {
        // This returns a new array in HashMap order, which is not defined.
        return this.sources.values().toArray(new Source [0]);
    }

    /**
     * remove a source from the manager
     *
     * @param source the source to remove
     */
    public void remove(final Source source)
    {
        // Removal is by id. Any source registered under the same id is removed, not only this
        // instance.
        this.remove(source.getId());
    }

    /**
     * remove given source from the underlying scene
     *
     * @param id remove the source with the given identifier
     */
    public void remove(final String id) {
        _remove(id);
    }

    /**
     * remove the set of sources from the map
     * @param sources the sources to remove from the current map scene
     */
    public void remove(final Source [] sources) {
        // A null array throws NullPointerException. Sources before a failing element have already
        // been removed.
        for(final Source source : sources) {
            remove(source);
        }
    }

    /**
     * remove the set of sources by identifier
     * @param ids the source identifiers to remove
     */
    public void remove(final String [] ids) {
        // Each id is handed to remove(String) in array order.
        for(final String id : ids) {
            remove(id);
        }
    }
}
