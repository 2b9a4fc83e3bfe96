/*
 * Extrudes polygons into 3D by wrapping a Mapbox FillExtrusionLayer, with all settings kept in an
 * OptionManager built from PolygonExtrusionLayerOptions defaults and caller options. The native
 * layer is created in _nativeLayers, which also attaches listeners so later setOptions calls
 * restyle it. Source-based constructors keep only the source id.
 */
package com.azure.android.maps.control.layer;

import app.dallatia.impl.OptionManager;
import app.dallatia.impl.StylePropertyMapper;

import com.azure.android.maps.control.Layer;
import com.azure.android.maps.control.Source;
import com.azure.android.maps.control.options.Expression;
import com.azure.android.maps.control.options.Option;
import com.azure.android.maps.control.options.PolygonExtrusionLayerOptions;
import com.mapbox.mapboxsdk.style.layers.FillExtrusionLayer;

/**
 * The Layer to render a 3D Polygon layer which will render a Polygon in 3D based on a height set on the Polygon shape.
 */

public class PolygonExtrusionLayer extends Layer {
    private FillExtrusionLayer _nativeLayer;

    @Override
    public com.mapbox.mapboxsdk.style.layers.Layer[] _nativeLayers() {
        // Built from the Layer id and the current sourceId, so both must be set before this runs.
        _nativeLayer = new FillExtrusionLayer(id, sourceId);
        // Removing earlier listeners keeps option updates from also going to a FillExtrusionLayer
        // built by a previous call.
        opts.clearListeners();
        // Every batched option update is mapped to Mapbox property values and applied together.
        opts.addBatchListener(options -> _nativeLayer.setProperties(StylePropertyMapper.toPropertyValues(options)));
        opts.setOptionListener("filter", Expression.class, r->_nativeLayer.setFilter(com.mapbox.mapboxsdk.style.expressions.Expression.raw(r.toString())), true, false);
        // Each zoom bound is a Float and is set directly on the native layer, not through the
        // batch.
        opts.setOptionListener("maxZoom", Float.class, z->_nativeLayer.setMaxZoom(z), true, false);
        opts.setOptionListener("minZoom", Float.class, z->_nativeLayer.setMinZoom(z), true, false);
        opts.setOptionListener("sourceLayer",String.class, l->_nativeLayer.setSourceLayer(l),true,false);
        return new com.mapbox.mapboxsdk.style.layers.Layer[]{_nativeLayer};
    }

    /**
     * Public fields, so callers may change the source id or swap the option manager; only values
     * present when _nativeLayers runs take effect on the native layer.
     */
    public String sourceId;
    public OptionManager opts;


    public PolygonExtrusionLayer(String sourceId, String id, Option... options) {
        super(id);
        this.sourceId = sourceId;
        this.opts = new OptionManager(
                PolygonExtrusionLayerOptions.defaults(),
                options
        );
    }

    /**
     * No super(id) call, so the id is supplied by the no-argument Layer constructor.
     */
    public PolygonExtrusionLayer(String sourceId, Option... options) {
        this.sourceId = sourceId;
        this.opts = new OptionManager(
                PolygonExtrusionLayerOptions.defaults(),
                options
        );
    }

    /**
     * Reads source.getId() once here and passes only that string to the String-based constructor.
     */
    public PolygonExtrusionLayer(Source source, String id, Option... options) {
        this(source.getId(), id, options);
    }

    public PolygonExtrusionLayer(Source source, Option... options) {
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
     * Updates go through the option manager, which forwards them via the listeners bound in
     * _nativeLayers.
     */
    public void setOptions(Option... options) {
        this.opts.updateOptions(options);
    }
}
