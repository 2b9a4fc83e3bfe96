/*
 * Renders lines from a source's features by wrapping a Mapbox LineLayer configured from an
 * OptionManager that starts from LineLayerOptions defaults plus caller options. _nativeLayers must
 * run before option updates can reach the map: it builds the native layer and binds the manager's
 * listeners to it.
 */
package com.azure.android.maps.control.layer;

import app.dallatia.impl.OptionManager;
import app.dallatia.impl.StylePropertyMapper;

import com.azure.android.maps.control.Layer;
import com.azure.android.maps.control.Source;
import com.azure.android.maps.control.options.Expression;
import com.azure.android.maps.control.options.LineLayerOptions;
import com.azure.android.maps.control.options.Option;

/**
 * The layer to render lines from the data of a source.
 */

public class LineLayer extends Layer {
    /**
     * Fully qualified because this class shares the simple name LineLayer with the Mapbox type.
     */
    private com.mapbox.mapboxsdk.style.layers.LineLayer _nativeLayer;

    @Override
    public com.mapbox.mapboxsdk.style.layers.Layer[] _nativeLayers() {
        _nativeLayer = new com.mapbox.mapboxsdk.style.layers.LineLayer(id, sourceId);
        // Old listeners refer to any previously built native layer, so they are cleared before
        // rebinding to the new one.
        opts.clearListeners();
        opts.addBatchListener(options -> _nativeLayer.setProperties(StylePropertyMapper.toPropertyValues(options)));
        // The Expression is serialised with toString and parsed back by Mapbox's Expression.raw.
        opts.setOptionListener("filter", Expression.class, r->_nativeLayer.setFilter(com.mapbox.mapboxsdk.style.expressions.Expression.raw(r.toString())), true, false);
        // Zoom bounds and the source layer bypass the batch and use their dedicated native
        // setters.
        opts.setOptionListener("maxZoom", Float.class, z->_nativeLayer.setMaxZoom(z), true, false);
        opts.setOptionListener("minZoom", Float.class, z->_nativeLayer.setMinZoom(z), true, false);
        opts.setOptionListener("sourceLayer",String.class, l->_nativeLayer.setSourceLayer(l),true,false);
        return new com.mapbox.mapboxsdk.style.layers.Layer[]{_nativeLayer};
    }

    public String sourceId;
    public OptionManager opts;


    /**
     * The explicit id is passed to Layer, which owns the id field read by _nativeLayers and
     * _nativeLayerIds.
     */
    public LineLayer(String sourceId, String id, Option... options) {
        super(id);
        this.sourceId = sourceId;
        this.opts = new OptionManager(
                LineLayerOptions.defaults(),
                options
        );
    }

    /**
     * Omits super(id), so the id is the one the no-argument Layer constructor provides.
     */
    public LineLayer(String sourceId, Option... options) {
        this.sourceId = sourceId;
        this.opts = new OptionManager(
                LineLayerOptions.defaults(),
                options
        );
    }

    /**
     * Only the source's id is stored; the Source object itself is not kept.
     */
    public LineLayer(Source source, String id, Option... options) {
        this(source.getId(), id, options);
    }

    public LineLayer(Source source, Option... options) {
        this(source.getId(), options);
    }

    @Override
    public String[] _nativeLayerIds() {
        // One native layer per wrapper, sharing the wrapper's id.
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
     * Effective on the map only after _nativeLayers has attached listeners to a native layer.
     */
    public void setOptions(Option... options) {
        this.opts.updateOptions(options);
    }
}
