/*
 * Places icons and text for a source's features by wrapping a Mapbox SymbolLayer configured from
 * an OptionManager seeded with SymbolLayerOptions defaults and caller options. _nativeLayers
 * creates the native layer and binds option listeners; setOptions then flows through them. Unlike
 * the other vector layers here, sourceId and opts are private.
 */
package com.azure.android.maps.control.layer;

import app.dallatia.impl.OptionManager;
import app.dallatia.impl.StylePropertyMapper;

import com.azure.android.maps.control.Layer;
import com.azure.android.maps.control.Source;
import com.azure.android.maps.control.options.Expression;
import com.azure.android.maps.control.options.Option;
import com.azure.android.maps.control.options.SymbolLayerOptions;

/**
 * The Layer to render the symbol and text from a DataSource.
 */

public class SymbolLayer extends Layer {
    private com.mapbox.mapboxsdk.style.layers.SymbolLayer _nativeLayer;

    @Override
    public com.mapbox.mapboxsdk.style.layers.Layer[] _nativeLayers() {
        // Fully qualified to avoid a clash with this class's own name.
        _nativeLayer = new com.mapbox.mapboxsdk.style.layers.SymbolLayer(id, sourceId);
        // Clearing first stops a repeated build from leaving listeners aimed at the old
        // SymbolLayer.
        opts.clearListeners();
        opts.addBatchListener(options -> _nativeLayer.setProperties(StylePropertyMapper.toPropertyValues(options)));
        // The Expression's string form is parsed by Expression.raw into a Mapbox filter.
        opts.setOptionListener("filter", Expression.class, r->_nativeLayer.setFilter(com.mapbox.mapboxsdk.style.expressions.Expression.raw(r.toString())), true, false);
        opts.setOptionListener("maxZoom", Float.class, z->_nativeLayer.setMaxZoom(z), true, false);
        opts.setOptionListener("minZoom", Float.class, z->_nativeLayer.setMinZoom(z), true, false);
        opts.setOptionListener("sourceLayer",String.class, l->_nativeLayer.setSourceLayer(l),true,false);
        return new com.mapbox.mapboxsdk.style.layers.Layer[]{_nativeLayer};
    }

    /**
     * Private here, so getSourceId is the only way to read the bound source id.
     */
    private String sourceId;
    private OptionManager opts;

    public SymbolLayer(String sourceId, String id, Option... options) {
        super(id);
        this.sourceId = sourceId;
        this.opts = new OptionManager(
                SymbolLayerOptions.defaults(),
                options
        );
    }

    /**
     * super(id) is not called, so the id comes from the no-argument Layer constructor.
     */
    public SymbolLayer(String sourceId, Option... options) {
        this.sourceId = sourceId;
        this.opts = new OptionManager(
                SymbolLayerOptions.defaults(),
                options
        );
    }

    /**
     * Delegates with only the source's id; the Source reference is not kept.
     */
    public SymbolLayer(Source source, String id, Option... options) {

        this(source.getId(), id, options);
    }

    public SymbolLayer(Source source, Option... options) {

        this(source.getId(), options);
    }

    @Override
    public String[] _nativeLayerIds() {
        // Returns the wrapper's own id, the same id given to the native SymbolLayer.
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
     * Effective only after _nativeLayers has attached listeners to a native layer.
     */
    public void setOptions(Option... options) {
        this.opts.updateOptions(options);
    }
}
