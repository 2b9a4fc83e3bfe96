/*
 * Tracks sources by id and mirrors each one into the current map style as a native source, firing
 * events when a source is added or removed. _build adds the native form of every tracked source to
 * the style again, without events.
 */
package app.dallatia.impl;

import androidx.annotation.NonNull;

import com.azure.android.maps.control.MapStrictMode;
import com.azure.android.maps.control.R;
import com.azure.android.maps.control.Source;
import com.azure.android.maps.control.SourceManager;
import com.azure.android.maps.control.events.OnSourceAdded;
import com.azure.android.maps.control.events.OnSourceRemoved;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public final class SourceManagerImpl extends SourceManager {

    @NonNull
    public DallaTiaImpl mapHost;

    public SourceManagerImpl(@NonNull DallaTiaImpl mapHost) {
        this.mapHost = mapHost;
    }

    @Override
    public void _add(@NonNull Source source, boolean clear) {
        String id = source.getId();
        // A duplicate id with clear true is reported as a strict-mode violation; with clear false
        // the old source is removed from the map and the style before the new one is added.
        if (sources.containsKey(id)) {
            if (clear) {
                MapStrictMode.violation(
                        logger,
                        mapHost.getRes()
                                .getString(R.string.azure_maps_exception_source_already_added),
                        id
                );
            } else {
                _remove(id);
            }
        }

        MapboxMap mapboxMap;
        synchronized (mapHost) {
            mapboxMap = mapHost.mapboxMap;
        }
        // The native source is added to the style before the entry is recorded and the added event
        // fires.
        mapboxMap.getStyle().addSource(source._buildNativeSource());
        sources.put(source.getId(), source);
        mapHost.events.fire(OnSourceAdded.class, it -> it.onSourceAdded(source));
    }

    @Override
    public void _remove(@NonNull String sourceId) {
        // The entry is dropped from the map first, so the source stops being tracked even when the
        // style refuses to remove it. Only a successful style removal fires the removed event; a
        // failed one is reported as a strict-mode violation.
        Source source = sources.remove(sourceId);
        if (source != null) {
            MapboxMap mapboxMap;
            synchronized (mapHost) {
                mapboxMap = mapHost.mapboxMap;
            }
            boolean success = mapboxMap.getStyle().removeSource(sourceId);
            if (success) {
                mapHost.events.fire(OnSourceRemoved.class, it -> it.onSourceRemoved(source));
            } else {
                MapStrictMode.violation(
                        logger,
                        mapHost.getRes()
                                .getString(R.string.azure_maps_exception_source_not_removed),
                        sourceId
                );
            }
        } else {
            // An id that was never added is reported as a strict-mode violation, and no event
            // fires.
            MapStrictMode.violation(
                    logger,
                    mapHost.getRes().getString(R.string.azure_maps_exception_source_not_added),
                    sourceId
            );
        }
    }

    @Override
    public void _build() {
        // Each tracked source gets a freshly built native source; the map of sources itself is
        // left unchanged.
        for (Source source : sources.values()) {
            MapboxMap mapboxMap;
            synchronized (mapHost) {
                mapboxMap = mapHost.mapboxMap;
            }
            mapboxMap.getStyle().addSource(source._buildNativeSource());
        }
    }
}
