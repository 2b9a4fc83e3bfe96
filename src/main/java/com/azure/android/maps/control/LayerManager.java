package com.azure.android.maps.control;

import com.azure.android.core.logging.ClientLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * A {@link LayerManager} is responsible for maintaining all the layers attached to a map.
 */
public abstract class LayerManager {
    public static final ClientLogger logger = new ClientLogger(LayerManager.class);

    /**
     * Both collections are maintained by the subclass's _add, _move, _remove and _clear.
     */
    public final HashMap<String, Layer> layersById = new HashMap<>();

    public final ArrayList<Layer> layers = new ArrayList<>();

    /**
     * Adds the provided layer to the map.
     *
     * @param mapLayer The layer to add.
     */
    public void add(Layer mapLayer) {
        // The cast selects the String overload and passes a null before-id.
        add(mapLayer, (String) null);
    }

    public abstract void _add(Layer mapLayer, String layerBeforeId, boolean rebuild);

    /**
     * Adds the provided {@link Layer} to the map. The newly added layer will be added before the provided layer id.
     *
     * @param mapLayer       The layer to add.
     * @param layerBeforeMap The map layer which the new layer should be inserted before.
     */
    public void add(Layer mapLayer, Layer layerBeforeMap) {
        add(mapLayer, layerBeforeMap.getId());
    }

    /**
     * Adds the provided {@link Layer} to the map. The newly added layer will be added before the provided layer id.
     *
     * @param mapLayer      The layer to add.
     * @param layerBeforeId The id of the map layer before which the map layer is to be added.
     */
    public void add(Layer mapLayer, String layerBeforeId) {
        // Additions through the public API always request a rebuild.
        _add(mapLayer, layerBeforeId, true);
    }

    /**
     * Adds the given layers in the order passed.
     *
     * @param layers array of {@link Layer layers} to add.
     */
    public void add(Layer[] layers) {
        // Layers are added one at a time in array order.
        for (Layer layer : layers) {
            add(layer);
        }
    }

    /**
     * Inserts the list of layers before the given layer.
     *
     * @param layers      array of {@link Layer layers} to add.
     * @param layerBeforeMap referenced {@link Layer}.
     */
    public void add(Layer[] layers, Layer layerBeforeMap) {
        // A null reference layer throws NullPointerException here.
        add(layers, layerBeforeMap.getId());
    }

    /**
     * Inserts the list of layers before the layer with given id.
     *
     * @param layers        array of {@link Layer layers} to add.
     * @param layerBeforeId layer Id
     */
    public void add(Layer[] layers, String layerBeforeId) {
        // Each layer is inserted, one at a time, before the same reference id.
        for (Layer layer : layers) {
            add(layer, layerBeforeId);
        }
    }

    public abstract void _build();

    public abstract void _clear();

    /**
     * Removes all layers from the map.
     */
    public void clear() {
        _clear();
    }

    /**
     * Get a {@link Layer} by its map layer ID.
     *
     * @param layerId The Id of the {@link Layer} to get.
     * @return The {@link Layer} with the provided ID, otherwise {@code null}.
     */
    public Layer getById(String layerId) {
        return layersById.get(layerId);
    }

    /**
     * Gets the IDs of layers currently added to the map.
     *
     * @return The IDs of layers currently added to the map.
     */
    public Set<String> getLayerIds() {
        // Returns the live key view of layersById, not a copy, so it reflects later additions and
        // removals.
        return layersById.keySet();
    }

    /**
     * Moves a layer to before another layer.
     *
     * @param layer       The layer to be moved.
     * @param layerBefore The reference layer.
     */
    public void move(Layer layer, Layer layerBefore) {
        move(layer.getId(), layerBefore.getId());
    }

    /**
     * Moves a layer to before another layer.
     *
     * @param layer         The layer to be moved.
     * @param layerBeforeId The ID of the reference layer.
     */
    public void move(Layer layer, String layerBeforeId) {
        move(layer.getId(), layerBeforeId);
    }

    /**
     * Moves a layer to before another layer.
     *
     * @param layerId     The ID of the layer to be moved.
     * @param layerBefore The reference layer.
     */
    public void move(String layerId, Layer layerBefore) {
        move(layerId, layerBefore.getId());
    }

    /**
     * Moves a layer to before another layer.
     *
     * @param layerId       The ID of the layer to be moved.
     * @param layerBeforeId The ID of the reference layer.
     */
    public void move(String layerId, String layerBeforeId) {
        _move(layerId, layerBeforeId);
    }

    public abstract void _move(String layerId, String layerBeforeId);

    /**
     * Removes a layer from the map.
     *
     * @param layer The layer to remove.
     */
    public void remove(Layer layer) {
        remove(layer.getId());
    }

    /**
     * Removes a layer from the map.
     *
     * @param mapLayerId The ID of the layer to remove.
     */
    public void remove(String mapLayerId) {
        _remove(mapLayerId);
    }

    /**
     * Removes one or more layers from the map.
     *
     * @param layers The layers to remove.
     */
    public void remove(Layer[] layers) {
        // A null element throws NullPointerException.
        for (Layer layer : layers) {
            remove(layer);
        }
    }

    /**
     * Removes one or more layers from the map.
     *
     * @param mapLayerIds The IDs of the layers to remove.
     */
    public void remove(String[] mapLayerIds) {
        for (String mapLayerId : mapLayerIds) {
            remove(mapLayerId);
        }
    }

    public abstract void _remove(String layerId);
}
