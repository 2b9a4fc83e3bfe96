/*
 * Renders a source's data as a heat map through a Mapbox HeatmapLayer whose settings live in an
 * OptionManager started from HeatMapLayerOptions defaults and the given options. Calling
 * _nativeLayers creates the native layer and hooks option listeners onto it, after which
 * setOptions changes reach the map.
 */
package com.azure.android.maps.control.layer;

import app.dallatia.impl.OptionManager;
import app.dallatia.impl.StylePropertyMapper;

import com.azure.android.maps.control.Layer;
import com.azure.android.maps.control.Source;
import com.azure.android.maps.control.options.Expression;
import com.azure.android.maps.control.options.HeatMapLayerOptions;
import com.azure.android.maps.control.options.Option;
import com.mapbox.mapboxsdk.style.layers.HeatmapLayer;

/**
 * A layer that renders the data of a source as a heat map.
 */

public class HeatMapLayer extends Layer {
    /**
     * Set only inside _nativeLayers; until then the option listeners have nothing to write to.
     */
    private HeatmapLayer _nativeLayer;

    @Override
    public com.mapbox.mapboxsdk.style.layers.Layer[] _nativeLayers() {
        _nativeLayer = new HeatmapLayer(id, sourceId);
        // Clearing first keeps a repeated _nativeLayers call from leaving listeners that still
        // write to a discarded HeatmapLayer.
        opts.clearListeners();
        // All style options go through StylePropertyMapper together and are applied in one
        // setProperties call.
        opts.addBatchListener(options -> _nativeLayer.setProperties(StylePropertyMapper.toPropertyValues(options)));
        // The filter travels as the string form of the Expression and is rebuilt on the Mapbox
        // side by Expression.raw.
        opts.setOptionListener("filter", Expression.class, r->_nativeLayer.setFilter(com.mapbox.mapboxsdk.style.expressions.Expression.raw(r.toString())), true, false);
        // Zoom limits are Float values and go to the native layer's own setters rather than
        // through the batch.
        opts.setOptionListener("maxZoom", Float.class, z->_nativeLayer.setMaxZoom(z), true, false);
        opts.setOptionListener("minZoom", Float.class, z->_nativeLayer.setMinZoom(z), true, false);
        opts.setOptionListener("sourceLayer",String.class, l->_nativeLayer.setSourceLayer(l),true,false);
        return new com.mapbox.mapboxsdk.style.layers.Layer[]{_nativeLayer};
    }

    /**
     * Public and writable; whatever value it has when _nativeLayers runs is the source the native
     * layer is bound to.
     */
    public String sourceId;
    public OptionManager opts;


    public HeatMapLayer(String sourceId, String id, Option... options) {
        super(id);
        this.sourceId = sourceId;
        this.opts = new OptionManager(
                HeatMapLayerOptions.defaults(),
                options
        );
    }

    public HeatMapLayer(String sourceId, Option... options) {
        // Without super(id), the layer id is left to the no-argument Layer constructor.
        this.sourceId = sourceId;
        this.opts = new OptionManager(
                HeatMapLayerOptions.defaults(),
                options
        );
    }

    public HeatMapLayer(Source source, String id, Option... options) {
        this(source.getId(), id, options);
    }

    public HeatMapLayer(Source source, Option... options) {
        this(source.getId(), options);
    }

    @Override
    public String[] _nativeLayerIds() {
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
     * Option changes reach the native layer only through the listeners registered in
     * _nativeLayers.
     */
    public void setOptions(Option... options) {
        this.opts.updateOptions(options);
    }
}
