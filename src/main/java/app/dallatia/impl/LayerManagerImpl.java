/*
 * Keeps the map's layers as an ordered list and an id-keyed map, and mirrors each layer's native
 * style layers and native sources into the current map style. List order stands for drawing order.
 * Each layer is inserted below the first native layer, among the layers that follow it, that is
 * actually present in the style. Add and remove fire layer events; move, clear and build fire
 * none. _build rebuilds the list after a style loads, turning the style's own base layers into
 * fundamental layers and re-adding the native parts of every other layer.
 */
package app.dallatia.impl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.azure.android.maps.control.Layer;
import com.azure.android.maps.control.LayerManager;
import com.azure.android.maps.control.MapStrictMode;
import com.azure.android.maps.control.R;
import com.azure.android.maps.control.events.OnLayerAdded;
import com.azure.android.maps.control.events.OnLayerRemoved;
import com.azure.android.maps.control.layer.FundamentalLayer;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LayerManagerImpl extends LayerManager {

    @NonNull
    public final DallaTiaImpl mapHost;

    public LayerManagerImpl(@NonNull DallaTiaImpl mapHost) {
        this.mapHost = mapHost;
    }

    /**
     * Walking from the end lets remove(i) run without shifting entries not yet visited. Both the
     * list and the id map are emptied, along with each layer's native layers and sources.
     */
    @Override
    public void _clear() {
        for (int i = layers.size() - 1; i >= 0; --i) {
            Layer layer = layers.remove(i);
            layersById.remove(layer.getId());
            removeNativeLayers(layer);
        }
    }

    @Override
    public void _add(@NonNull Layer layer, @Nullable String beforeId, boolean directly) {
        String id = layer.getId();
        Layer src = layersById.get(id);
        Layer dst = beforeId == null ? null : layersById.get(beforeId);

        // This branch handles a beforeId naming another registered layer. Example: with [A, B],
        // adding C before B puts C's native layers below B's first native layer in the style, and
        // the list becomes [A, C, B]. A null or unknown beforeId, or one equal to the layer's own
        // id, falls to the else branch.
        if (dst != null && id.equals(beforeId) == false) {
            if (src != null) {
                if (directly) {
                    removeNativeLayers(src);
                }
                layers.remove(src);
            }
            if (directly) {
                // The anchor is taken from the before-layer, or from the layers after it, as it
                // sits in the style.
                String beforeLayerId = findNativeLayerIdAfter(beforeId);
                for (com.mapbox.mapboxsdk.style.layers.Layer nativeLayer : layer._buildNativeLayers()) {
                    addNativeLayer(nativeLayer, beforeLayerId);
                }
                for (Source nativeSource : layer._buildNativeSources()) {
                    MapboxMap mapboxMap;
                    // The map reference is read while holding mapHost's monitor, so it agrees with
                    // any code that updates it under the same lock.
                    synchronized (mapHost) {
                        mapboxMap = mapHost.mapboxMap;
                    }
                    mapboxMap.getStyle().addSource(nativeSource);
                }
            }
            // The index is looked up after any old copy has been removed. Example: [C, A, B] with
            // C added before B becomes [A, B], indexOf(B) is 1, and the result is [A, C, B].
            int index = layers.indexOf(dst);
            layers.add(index, layer);
            layersById.put(id, layer);
        } else {
            if (src != null) {
                // A layer already registered under the same id is replaced in place and keeps its
                // list position.
                int index = layers.indexOf(src);
                if (directly) {
                    removeNativeLayers(src);
                    // Anchoring on the layers after the replaced one keeps the same z-position. A
                    // null anchor puts the new native layers on top.
                    String beforeNativeLayerId = findNativeLayerIdFrom(index + 1);
                    for (com.mapbox.mapboxsdk.style.layers.Layer nativeLayer : layer._buildNativeLayers()) {
                        addNativeLayer(nativeLayer, beforeNativeLayerId);
                    }
                    for (Source nativeSource : layer._buildNativeSources()) {
                        MapboxMap mapboxMap;
                        synchronized (mapHost) {
                            mapboxMap = mapHost.mapboxMap;
                        }
                        mapboxMap.getStyle().addSource(nativeSource);
                    }
                }
                layers.set(index, layer);
            } else {
                if (directly) {
                    addNativeLayers(layer);
                }
                // A layer that is new and has no valid beforeId is appended to the end, and its
                // native layers are added on top.
                layers.add(layer);
            }
            layersById.put(id, layer);
        }

        // Fired for inserts and replacements alike.
        mapHost.events.fire(OnLayerAdded.class, it -> it.onLayerAdded(layer));
    }

    @Override
    public void _remove(@NonNull String id) {
        Layer layer = layersById.get(id);
        // An unknown id is reported as a strict-mode violation, and nothing is removed and no
        // event is fired.
        if (layer == null) {
            MapStrictMode.violation(
                    logger,
                    mapHost.getRes().getString(R.string.azure_maps_exception_layer_not_added),
                    id
            );
            return;
        }
        removeNativeLayers(layer);
        layers.remove(layer);
        layersById.remove(id);

        mapHost.events.fire(OnLayerRemoved.class, it -> it.onLayerRemoved(layer));
    }

    @Override
    public void _move(@NonNull String layerId, @Nullable String beforeId) {
        Layer layer = layersById.get(layerId);
        if (layer == null) {
            MapStrictMode.violation(
                    logger,
                    mapHost.getRes().getString(R.string.azure_maps_exception_layer_not_added),
                    layerId
            );
            return;
        }

        // The anchor is computed before the layer leaves the list, and only its native layers are
        // re-added; its sources stay in the style.
        String beforeLayerId = findNativeLayerIdAfter(beforeId);
        for (com.mapbox.mapboxsdk.style.layers.Layer nativeLayer : layer._buildNativeLayers()) {
            MapboxMap mapboxMap;
            synchronized (mapHost) {
                mapboxMap = mapHost.mapboxMap;
            }
            // Each native layer is looked up by id, taken out of the style, and added again below
            // the anchor.
            mapboxMap.getStyle().removeLayer(nativeLayer.getId());
            addNativeLayer(nativeLayer, beforeLayerId);
        }
        layers.remove(layer);

        // Example: moving A before C in [A, B, C] gives [B, A, C]. A null or unknown beforeId
        // appends the layer, which matches the native layers going on top.
        Layer dst = layersById.get(beforeId);
        if (dst != null) {
            int indexOfDst = layers.indexOf(dst);
            layers.add(indexOfDst, layer);
        } else {
            layers.add(layer);
        }
    }

    @Override
    public void _build() {
        MapboxMap mapboxMap;
        synchronized (mapHost) {
            mapboxMap = mapHost.mapboxMap;
        }
        Style style = mapboxMap.getStyle();
        // Nothing is built while the map has no style yet.
        if (style == null) {
            return;
        }

        // A LinkedHashMap keeps the groups in the order their first native layer appears in the
        // style.
        LinkedHashMap<String, List<String>> fundamentalLayers = new LinkedHashMap<>();
        for (com.mapbox.mapboxsdk.style.layers.Layer nativeLayer : style.getLayers()) {
            String nativeId = nativeLayer.getId();
            Matcher layerIdMatcher = layerIdPattern.matcher(nativeId);
            // Group 1 is the segment after the base prefix, up to the next dot, so all style
            // layers with that segment collect into one fundamental layer.
            if (layerIdMatcher.matches()) {
                String fundamentalLayerId = layerIdMatcher.group(1);
                // Every traffic_-prefixed segment is merged into a single flow layer.
                if (fundamentalLayerId.startsWith("traffic_")) {
                    fundamentalLayerId = "flow";
                }
                List<String> nativeLayerIds = fundamentalLayers.get(fundamentalLayerId);
                if (nativeLayerIds == null) {
                    nativeLayerIds = new ArrayList<>();
                    fundamentalLayers.put(fundamentalLayerId, nativeLayerIds);
                }
                nativeLayerIds.add(nativeId);
            }
        }

        /*
         * Fundamental Layer
         */
        for (Map.Entry<String, List<String>> entry : fundamentalLayers.entrySet()) {
            Layer layer = new FundamentalLayer(entry.getKey(), entry.getValue().toArray(new String[0]));
            // A fundamental layer already held under the same id is replaced at its position; new
            // ones are appended.
            Layer oldLayer = layersById.put(layer.id, layer);
            if (oldLayer != null) {
                layers.set(layers.indexOf(oldLayer), layer);
            } else {
                layers.add(layer);
            }
        }
        // Fundamental layers whose group no longer exists in the style are dropped. Every other
        // layer gets its native parts added on top in list order, so the list order becomes the
        // drawing order.
        Iterator<Layer> iterator = layers.iterator();
        while (iterator.hasNext()) {
            Layer layer = iterator.next();
            if (layer instanceof FundamentalLayer) {
                if (fundamentalLayers.containsKey(layer.id) == false) {
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // the list is being walked.
                    iterator.remove();
                    layersById.remove(layer.id);
                }
            } else {
                addNativeLayers(layer);
            }
        }
    }

    /**
     * A non-null id places the layer directly below that style layer; a null id places it on top
     * of all layers.
     */
    public final void addNativeLayer(@NonNull com.mapbox.mapboxsdk.style.layers.Layer layer, String beforeNativeLayerId) {
        if (beforeNativeLayerId != null) {
            MapboxMap mapboxMap;
            synchronized (mapHost) {
                mapboxMap = mapHost.mapboxMap;
            }
            mapboxMap.getStyle().addLayerBelow(layer, beforeNativeLayerId);
        } else {
            MapboxMap mapboxMap;
            synchronized (mapHost) {
                mapboxMap = mapHost.mapboxMap;
            }
            mapboxMap.getStyle().addLayer(layer);
        }
    }

    /**
     * Layers are removed before sources, so that no style layer still uses a source when the
     * source is removed.
     */
    public final void removeNativeLayers(@NonNull Layer layer) {
        for (String nativeId : layer._getNativeLayerIds()) {
            MapboxMap mapboxMap;
            synchronized (mapHost) {
                mapboxMap = mapHost.mapboxMap;
            }
            mapboxMap.getStyle().removeLayer(nativeId);
        }
        for (String nativeId : layer._getNativeSourceIds()) {
            MapboxMap mapboxMap;
            synchronized (mapHost) {
                mapboxMap = mapHost.mapboxMap;
            }
            mapboxMap.getStyle().removeSource(nativeId);
        }
    }

    /**
     * Each native layer goes on top of the current style, then the layer's sources are added.
     */
    public final void addNativeLayers(@NonNull Layer layer) {
        for (com.mapbox.mapboxsdk.style.layers.Layer nativeLayer : layer._buildNativeLayers()) {
            MapboxMap mapboxMap;
            synchronized (mapHost) {
                mapboxMap = mapHost.mapboxMap;
            }
            mapboxMap.getStyle().addLayer(nativeLayer);
        }
        for (Source nativeSource : layer._buildNativeSources()) {
            MapboxMap mapboxMap;
            synchronized (mapHost) {
                mapboxMap = mapHost.mapboxMap;
            }
            mapboxMap.getStyle().addSource(nativeSource);
        }
    }

    @Nullable
    public final String findNativeLayerIdAfter(@Nullable String beforeLayerId) {
        Layer beforeLayer = layersById.get(beforeLayerId);
        if (beforeLayer != null) {
            for (String id : beforeLayer._getNativeLayerIds()) {
                MapboxMap mapboxMap;
                synchronized (mapHost) {
                    mapboxMap = mapHost.mapboxMap;
                }
                if (mapboxMap.getStyle().getLayer(id) != null) {
                    return id;
                }
            }
            int indexOfBeforeLayer = layers.indexOf(beforeLayer);
            return findNativeLayerIdFrom(indexOfBeforeLayer + 1);
        } else {
            return null;
        }
    }

    @Nullable
    public final String findNativeLayerIdFrom(int index) {
        for (int i = index; i < layers.size(); ++i) {
            for (String id : layers.get(i)._getNativeLayerIds()) {
                MapboxMap mapboxMap;
                synchronized (mapHost) {
                    mapboxMap = mapHost.mapboxMap;
                }
                if (mapboxMap.getStyle().getLayer(id) != null) {
                    return id;
                }
            }
        }
        return null;
    }

    /**
     * Matches native ids under the base-style prefix and captures the segment right after it.
     */
    public static final Pattern layerIdPattern =
            Pattern.compile("microsoft\\.maps\\.base\\.([^.]+).*");
}
