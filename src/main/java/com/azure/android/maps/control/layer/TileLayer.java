/*
 * Shows raster tiles from a URL template by pairing a Mapbox RasterSource with a RasterLayer, both
 * configured from an OptionManager seeded with TileLayerOptions defaults. _nativeSources reads the
 * URL, subdomains and tile size once to build the source, while tile-set and layer listeners track
 * later option changes. The layer finds its source through the derived sourceId.
 */
package com.azure.android.maps.control.layer;

import app.dallatia.impl.OptionManager;
import app.dallatia.impl.StylePropertyMapper;

import com.azure.android.core.logging.ClientLogger;
import com.azure.android.maps.control.Layer;
import com.azure.android.maps.control.MapStrictMode;
import com.azure.android.maps.control.options.Option;
import com.azure.android.maps.control.options.TileLayerOptions;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.sources.RasterSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.mapboxsdk.style.sources.TileSet;

import java.util.ArrayList;
import java.util.List;

/**
 * The tile layer class.
 * <pre>
 * <code>
 *                 //Open Street map tile template.
 *                 String tileTemplate = "https://tile.openstreetmap.org/{z}/{x}/{y}.png";
 *
 *                 // Create an OSM tile layer.
 *                 TileLayer osmLayer = new TileLayer(
 *                         TileLayerOptions.tileUrl(tileTemplate),
 *                         TileLayerOptions.tileSize(256)
 *                 );
 *
 * </code>
 * </pre>
 */

public class TileLayer extends Layer {
    public static final ClientLogger logger = new ClientLogger(TileLayer.class);
    private RasterLayer _nativeLayer;
    private RasterSource _nativeSource;
    private OptionManager opts;
    /**
     * A field initializer runs after the super constructor, so it sees the id already assigned; a
     * layer with id tiles gets source id tiles-RasterSource.
     */
    private final String sourceId = id + "-RasterSource";

    /**
     * Creates an instance of TileLayer with a custom id and options
     * @param id The custom layer id
     * @param options Initialize configurations
     */
    public TileLayer(String id, Option... options) {
        super(id);
        opts = new OptionManager(
                TileLayerOptions.defaults(),
                options
        );
    }

    /**
     * Creates an instance of TileLayer with options
     * @param options Initialize configurations
     */
    public TileLayer(Option... options){
        // Without super(id), the id and so sourceId come from the no-argument Layer constructor.
        opts = new OptionManager(
                TileLayerOptions.defaults(),
                options
        );
    }

    @Override
    public Source[] _nativeSources() {
        String tileUrl = opts.store.getValue("tileUrl", String.class);
        // A missing or empty template is reported through MapStrictMode.violation, and an empty
        // source array is returned.
        if (tileUrl == null || tileUrl.isEmpty()){
            MapStrictMode.violation(logger, "Tile URL is required for TileLayer");
            return new Source[0];
        }
        String[] tiles = new String[]{tileUrl};
        // Each subdomain yields its own template: with subdomains a and b, {subdomain}/{z}/{x}/{y}
        // becomes a/{z}/{x}/{y} and b/{z}/{x}/{y}, both placed in one tile set.
        if (tileUrl.contains("{subdomain}")){
            String[] subdomains = opts.store.getValue("subdomains", String[].class);
            // The placeholder with nothing to substitute is handled like a missing URL: a
            // violation and no source.
            if (subdomains == null || subdomains.length == 0){
                MapStrictMode.violation(logger, "The {subdomain} placeholder was included in the tileUrl but no subdomains were specified");
                return new Source[0];
            }
            List<String> subs = new ArrayList<>();
            for(String s: subdomains) {
                subs.add(tileUrl.replace("{subdomain}", s));
            }
            tiles = subs.toArray(new String[0]);
        }
        // The first argument is the TileJSON version string; the tile list holds one template, or
        // one per subdomain.
        TileSet tileSet = new TileSet("2.1.0", tiles);
        // These listeners write into the tileSet captured by the lambdas, which the RasterSource
        // created below is built from.
        opts.setOptionListener("maxSourceZoom",Integer.class,z->tileSet.setMaxZoom(z),true,true);
        opts.setOptionListener("minSourceZoom", Integer.class,z ->tileSet.setMinZoom(z),true,true);
        // The bounds array must hold at least four values; each is narrowed to float and passed in
        // order to setBounds.
        opts.setOptionListener("bounds", Double[].class, b->tileSet.setBounds(b[0].floatValue(),b[1].floatValue(), b[2].floatValue(), b[3].floatValue()),true,true);
        // true selects the tms scheme, whose tile rows count from the south; false selects xyz.
        opts.setOptionListener("isTMS", Boolean.class, t->tileSet.setScheme(t?"tms":"xyz"),true,true);
        // Unlike the listener-driven settings, tileSize is read once here and fixed in the
        // RasterSource constructor.
        return new Source[]{this._nativeSource = new RasterSource(sourceId,tileSet,opts.store.getValue("tileSize", Integer.class))};
    }

    @Override
    public String[] _nativeLayerIds() {
        return new String[]{id};
    }

    @Override
    public com.mapbox.mapboxsdk.style.layers.Layer[] _nativeLayers() {
        _nativeLayer = new RasterLayer(id,sourceId);
        opts.addBatchListener((op) -> _nativeLayer.setProperties(StylePropertyMapper.toPropertyValues(op)),true, true);
        // Layer zoom limits are bound as Integer values, separate from the maxSourceZoom and
        // minSourceZoom keys used for the tile set.
        opts.setOptionListener("maxZoom", Integer.class, z -> _nativeLayer.setMaxZoom(z), true, true);
        opts.setOptionListener("minZoom", Integer.class, z -> _nativeLayer.setMinZoom(z), true, true);
        return new com.mapbox.mapboxsdk.style.layers.Layer[]{_nativeLayer};
    }

    @Override
    public String[] _nativeSourceIds() {
        return new String[]{sourceId};
    }

    /**
     * Changes to tileUrl, subdomains or tileSize are not covered by listeners, so they do not
     * alter an already built source.
     */
    public void setOptions(Option... options) {
        this.opts.updateOptions(options);
    }
}
