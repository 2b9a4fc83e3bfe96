/*
 * Builds a Mapbox VectorSource when the map requests the native source, using options combined
 * with VectorTileSourceOptions defaults. A non-empty tileUrl takes precedence over a tiles array.
 * With tiles, a TileSet is built and option listeners copy zoom range, bounds and scheme onto it.
 * With neither, a strict-mode violation is reported and a source with an empty URL is created.
 * querySourceFeatures forwards to the native source, so _nativeSource() must have run first.
 */
package com.azure.android.maps.control.source;

import app.dallatia.impl.OptionMap;

import com.azure.android.core.logging.ClientLogger;
import com.azure.android.maps.control.MapStrictMode;
import com.azure.android.maps.control.Source;
import com.azure.android.maps.control.options.Expression;
import com.azure.android.maps.control.options.Option;
import com.azure.android.maps.control.options.VectorTileSourceOptions;
import com.mapbox.geojson.BoundingBox;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.style.sources.TileSet;
import com.mapbox.mapboxsdk.style.sources.VectorSource;

import java.util.List;

public class VectorTileSource extends Source {
    public static final ClientLogger logger = new ClientLogger(VectorTileSource.class);
    private OptionMap opts;

    private VectorSource _nativeSource;

    public VectorTileSource(String sourceId, Option... options) {
        super(sourceId);
        opts = new OptionMap(VectorTileSourceOptions.defaults(), options);
    }

    public VectorTileSource(Option... options) {
        opts = new OptionMap(VectorTileSourceOptions.defaults(), options);
    }

    @Override
    public com.mapbox.mapboxsdk.style.sources.Source _nativeSource() {
        // tileUrl is checked first, so when both are set the tiles array is ignored.
        final String tileUrl = opts.store.get("tileUrl", String.class);
        final String[] tiles = opts.store.get("tiles", String[].class);
        if (tileUrl != null && !tileUrl.isEmpty()) {
            _nativeSource = new VectorSource(_nativeSourceId(), tileUrl);
        } else if (tiles != null && tiles.length > 0) {
            // "2.1.0" is the TileJSON spec version the tile set declares.
            final TileSet tileSet = new TileSet("2.1.0", tiles);
            // Listeners are cleared before the four below are bound to this call's TileSet.
            opts.clearListeners();
            // The zoom options are stored as Integer but TileSet takes float, hence the casts.
            opts.setOptionListener("maxSourceZoom", Integer.class, maxZoom -> tileSet.setMaxZoom((float) maxZoom), true, false);
            opts.setOptionListener("minSourceZoom", Integer.class, minZoom -> tileSet.setMinZoom((float) minZoom), true, false);
            opts.setOptionListener("bounds", BoundingBox.class, (BoundingBox bb) -> {
                tileSet.setBounds(new Float(bb.west()), new Float(bb.south()), new Float(bb.east()), new Float(bb.north()));
            }, true, false);

            opts.setOptionListener("isTMS", Boolean.class, isTms -> {
                // true selects the TMS scheme, whose y axis runs the other way, and false the
                // default xyz scheme.
                tileSet.setScheme(isTms.booleanValue() ? "tms" : "xyz");
            }, true, false);

            _nativeSource = new VectorSource(_nativeSourceId(), tileSet);
        } else {
            // After reporting, a source with an empty URL is still created so the caller gets a
            // non-null object.
            MapStrictMode.violation(logger, "VectorTileSource requires either the tiles or url option to be specified");
            _nativeSource = new VectorSource(_nativeSourceId(), "");
        }

        return _nativeSource;
    }

    @Override
    public String _nativeSourceId() {
        return id;
    }

    public List<Feature> querySourceFeatures(String[] sourceLayerIds, Expression filter) {
       // Null, not an empty list, is returned when no source layer is named.
       if ((sourceLayerIds == null) || (sourceLayerIds.length < 1)) {
           return null;
       }

        com.mapbox.mapboxsdk.style.expressions.Expression _nativeFilter = null;
        // A null filter stays null and is passed through as is; otherwise it is converted through
        // its string form into a raw Mapbox expression.
        if (filter != null) {
            _nativeFilter = com.mapbox.mapboxsdk.style.expressions.Expression.raw(filter.toString());
        }

        return _nativeSource.querySourceFeatures(sourceLayerIds, _nativeFilter);
    }
}
