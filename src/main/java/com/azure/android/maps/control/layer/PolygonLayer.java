/*
 * Fills polygons from a source's data through a Mapbox FillLayer, styled from an OptionManager
 * seeded with PolygonLayerOptions defaults plus caller options. Building the native layer in
 * _nativeLayers also binds the option listeners, so later setOptions calls restyle the map.
 */
package com.azure.android.maps.control.layer;

import app.dallatia.impl.OptionManager;
import app.dallatia.impl.StylePropertyMapper;

import com.azure.android.maps.control.Layer;
import com.azure.android.maps.control.Source;
import com.azure.android.maps.control.options.Expression;
import com.azure.android.maps.control.options.Option;
import com.azure.android.maps.control.options.PolygonLayerOptions;
import com.mapbox.mapboxsdk.style.layers.FillLayer;

/**
 * The layer to render polygons from the data of a source.
 */

public class PolygonLayer extends Layer {
    /**
     * Assigned anew on every _nativeLayers call; the listeners close over this field.
     */
    private FillLayer _nativeLayer;

    @Override
    public com.mapbox.mapboxsdk.style.layers.Layer[] _nativeLayers() {
        _nativeLayer = new FillLayer(id, sourceId);
        // Listeners bound to an older FillLayer are removed before binding to the new one.
        opts.clearListeners();
        opts.addBatchListener(options -> _nativeLayer.setProperties(StylePropertyMapper.toPropertyValues(options)));
        // Filters are carried as the Expression's string and parsed by Expression.raw on the
        // Mapbox side.
        opts.setOptionListener("filter", Expression.class, r->_nativeLayer.setFilter(com.mapbox.mapboxsdk.style.expressions.Expression.raw(r.toString())), true, false);
        opts.setOptionListener("maxZoom", Float.class, z->_nativeLayer.setMaxZoom(z), true, false);
        opts.setOptionListener("minZoom", Float.class, z->_nativeLayer.setMinZoom(z), true, false);
        // sourceLayer selects a layer inside a vector tile source and has its own setter on the
        // native layer.
        opts.setOptionListener("sourceLayer",String.class, l->_nativeLayer.setSourceLayer(l),true,false);
        return new com.mapbox.mapboxsdk.style.layers.Layer[]{_nativeLayer};
    }

    /**
     * Read when _nativeLayers creates the FillLayer; later changes do not rebind an existing
     * native layer.
     */
    public String sourceId;
    public OptionManager opts;


    public PolygonLayer(String sourceId, String id, Option... options) {
        super(id);
        this.sourceId = sourceId;
        this.opts = new OptionManager(
                PolygonLayerOptions.defaults(),
                options
        );
    }

    /**
     * Leaves the id to the no-argument Layer constructor, since super(id) is not called.
     */
    public PolygonLayer(String sourceId, Option... options) {
        this.sourceId = sourceId;
        this.opts = new OptionManager(
                PolygonLayerOptions.defaults(),
                options
        );
    }

    /**
     * Keeps only the id string obtained from the Source.
     */
    public PolygonLayer(Source source, String id, Option... options) {
        this(source.getId(), id, options);
    }

    public PolygonLayer(Source source, Option... options) {
        this(source.getId(), options);
    }

    @Override
    public String[] _nativeLayerIds() {
        // The single native layer uses the wrapper's own id.
        return new String[]{id};
    }

    /**
     * Gets the sourceID for the layer.
     * @return The source ID for the layer.
     */
    public String getSourceId(){
        return this.sourceId;
    }

    /**
     * Applied to the map only once _nativeLayers has registered listeners.
     */
    public void setOptions(Option... options) {
        this.opts.updateOptions(options);
    }
}
