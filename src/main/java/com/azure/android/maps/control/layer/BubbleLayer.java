/*
 * Draws a source's features as circles by wrapping a Mapbox CircleLayer, styled from an
 * OptionManager seeded with BubbleLayerOptions defaults plus caller options. The native layer
 * exists only after _nativeLayers runs and wires option listeners to it; setOptions then pushes
 * changes through those listeners.
 */
package com.azure.android.maps.control.layer;

import app.dallatia.impl.OptionManager;
import app.dallatia.impl.StylePropertyMapper;

import com.azure.android.maps.control.Layer;
import com.azure.android.maps.control.Source;
import com.azure.android.maps.control.options.BubbleLayerOptions;
import com.azure.android.maps.control.options.Expression;
import com.azure.android.maps.control.options.Option;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;

/**
 * A bubble layer where the data are rendered using circles on the map.
 */

public class BubbleLayer extends Layer {
    /**
     * Null until _nativeLayers runs, and replaced by a new instance on each call of that method.
     */
    private CircleLayer _nativeLayer;

    @Override
    public com.mapbox.mapboxsdk.style.layers.Layer[] _nativeLayers() {
        _nativeLayer = new CircleLayer(id, sourceId);
        // Listeners from an earlier call still point at the old native layer, so they are dropped
        // before new ones are bound to the fresh CircleLayer.
        opts.clearListeners();
        // Style options arrive as one batch and are converted into Mapbox property values for a
        // single setProperties call.
        opts.addBatchListener(options -> _nativeLayer.setProperties(StylePropertyMapper.toPropertyValues(options)));
        // Filter, zoom range and source layer are set through their own setters rather than as
        // properties; the filter expression's string form is parsed by Expression.raw.
        opts.setOptionListener("filter", Expression.class, r->_nativeLayer.setFilter(com.mapbox.mapboxsdk.style.expressions.Expression.raw(r.toString())), true, false);
        opts.setOptionListener("maxZoom", Float.class, z->_nativeLayer.setMaxZoom(z), true, false);
        opts.setOptionListener("minZoom", Float.class, z->_nativeLayer.setMinZoom(z), true, false);
        opts.setOptionListener("sourceLayer",String.class, l->_nativeLayer.setSourceLayer(l),true,false);
        return new com.mapbox.mapboxsdk.style.layers.Layer[]{_nativeLayer};
    }

    public String sourceId;
    public OptionManager opts;


    public BubbleLayer(String sourceId, String id, Option... options) {
        super(id);
        this.sourceId = sourceId;
        this.opts = new OptionManager(
                BubbleLayerOptions.defaults(),
                options
        );
    }

    public BubbleLayer(String sourceId, Option... options) {
        // There is no explicit super call, so the id comes from the no-argument Layer constructor.
        this.sourceId = sourceId;
        this.opts = new OptionManager(
                BubbleLayerOptions.defaults(),
                options
        );
    }

    public BubbleLayer(Source source, String id, Option... options) {
        this(source.getId(), id, options);
    }

    public BubbleLayer(Source source, Option... options) {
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
     * Before _nativeLayers has run, no listener is registered, so options are only held by the
     * manager.
     */
    public void setOptions(Option... options) {
        this.opts.updateOptions(options);
    }
}
