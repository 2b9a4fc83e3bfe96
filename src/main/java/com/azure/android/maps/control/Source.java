package com.azure.android.maps.control;

import java.util.UUID;

/**
 * Generic source data - used by layers as the underlying data connection object.
 */
public abstract class Source
{

    // source metadata
    public final String id;

    /**
     * build the source and return it
     *
     * @return the native building block representing this source
     */
    public final com.mapbox.mapboxsdk.style.sources.Source _buildNativeSource() {
        // Final, so callers always reach the subclass hooks through this fixed entry point.
        return this._nativeSource();
    }

    /**
     * return the native source identifier for this source
     *
     * @return the native source identifier for the source
     */
    public final String _getNativeSourceId() {
        return this._nativeSourceId();
    }

    /**
     * _nativeSourceId returns the native source identifier.
     *
     * @return the native source identifier
     */
    public abstract String _nativeSourceId();

    /**
     * _nativeSource constructs a source for the map
     *
     * @return the source object
     */
    public abstract com.mapbox.mapboxsdk.style.sources.Source _nativeSource();

    //
    // public interface
    //

    /**
     * constructs a new source with a new uuid as the identifier
     */
    public Source()
    {
        // Every source made without an id gets its own random UUID.
        this(UUID.randomUUID().toString());
    }

    /**
     * constructs a new source with a known identifier
     *
     * @param id the source identifier, a new uuid is used when null or empty
     */
    public Source(final String id)
    {
        // Null and "" are replaced by a random UUID, so the id is never null or empty. Any other
        // string is kept as given, and duplicates are not checked here.
        this.id = ((id == null) || (id.equals(""))) ? UUID.randomUUID().toString() : id;
    }

    /**
     * return the source identifier
     *
     * @return the source identifier
     */
    public String getId()
    {
        return this.id;
    }
}
