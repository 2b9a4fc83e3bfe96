/*
 * Keeps an in-memory list of GeoJSON features and mirrors it into a Mapbox GeoJsonSource once the
 * map asks for the native source. Options are read only when _nativeSource() builds that source.
 * The add, remove, clear and setShapes methods edit featureList and then, through _updateSource,
 * resend the whole list as one FeatureCollection. Feature edits made before the native source
 * exists only change the list, and the cluster queries return null or -1 until the source is
 * built.
 */
package com.azure.android.maps.control.source;

import app.dallatia.impl.OptionMap;

import com.azure.android.maps.control.Source;
import com.azure.android.maps.control.data.ClusterProperty;
import com.azure.android.maps.control.options.DataSourceOptions;
import com.azure.android.maps.control.options.Option;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.GeometryCollection;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataSource extends Source {
    private final static String TAG = "DataSource";

    /**
     * Full set of shapes held by this source; each _updateSource call sends all of it, not just
     * the change.
     */
    private final List<Feature> featureList = new ArrayList<>();

    private OptionMap opts;

    /**
     * Set by importDataFromUrl; when non-null at creation, the native source loads from this URI
     * instead of from featureList.
     */
    private URI dataUrl;

    /**
     * Null until _nativeSource() runs; each method here that forwards to the map checks it first.
     */
    private GeoJsonSource _nativeSource;

    public DataSource(String sourceId, Option... options) {
        super(sourceId);

        // Options are combined with DataSourceOptions.defaults() in an OptionMap and read only
        // when _nativeSource() builds the native source.
        opts = new OptionMap(DataSourceOptions.defaults(), options);
    }

    public DataSource(Option... options) {
        opts = new OptionMap(DataSourceOptions.defaults(), options);
    }

    /**
     * Does nothing before the native source exists, because _nativeSource() pushes the list itself
     * on creation; afterwards it replaces the source's whole GeoJSON with the current featureList.
     */
    private void _updateSource() {
        if (null != _nativeSource) {
            _nativeSource.setGeoJson(FeatureCollection.fromFeatures(featureList));
        }
    }

    /**
     * A cluster property reaches Mapbox only when its name, operator expression and map expression
     * are all set; the rest are skipped without error.
     */
    private boolean isValid(ClusterProperty clusterProperty) {
        return clusterProperty.propertyName != null
                && clusterProperty.operatorExpr != null
                && clusterProperty.mapExpr != null;
    }

    @Override
    public com.mapbox.mapboxsdk.style.sources.Source  _nativeSource() {
        // Each GeoJSON setting is looked up by its string key in the option store, so these keys
        // must match the ones DataSourceOptions produces.
        GeoJsonOptions geoJsonOptions = new GeoJsonOptions()
                .withCluster(opts.store.get("enableCluster", Boolean.class))
                .withClusterRadius(opts.store.get("clusterRadius", Integer.class))
                .withClusterMaxZoom(opts.store.get("maxClusterZoom", Integer.class))
                .withLineMetrics(opts.store.get("lineMetrics", Boolean.class))
                .withBuffer(opts.store.get("buffer", Integer.class))
                .withTolerance(opts.store.get("tolerance", Float.class))
                .withMaxZoom(opts.store.get("maxZoom", Integer.class));

        ClusterProperty[] clusterProperties = opts.store.get("clusterProperties", ClusterProperty[].class);
        if (clusterProperties != null) {
            for (ClusterProperty clusterProperty : clusterProperties) {
                if (isValid(clusterProperty)) {
                    // Both expressions are turned into strings with toString() and re-parsed by
                    // Expression.raw, so their string form must be valid Mapbox expression JSON.
                    geoJsonOptions.withClusterProperty(
                            clusterProperty.propertyName,
                            com.mapbox.mapboxsdk.style.expressions.Expression.raw(clusterProperty.operatorExpr.toString()),
                            com.mapbox.mapboxsdk.style.expressions.Expression.raw(clusterProperty.mapExpr.toString())
                    );
                }
            }
        }

        // A URL source is loaded by Mapbox from dataUrl and featureList is not pushed here;
        // otherwise the source starts empty and _updateSource fills it with shapes added before
        // this call.
        if (dataUrl != null) {
            _nativeSource = new GeoJsonSource(id, dataUrl, geoJsonOptions);
        } else {
            _nativeSource = new GeoJsonSource(id, geoJsonOptions);
            _updateSource();
        }

        return _nativeSource;
    }

    @Override
    public String _nativeSourceId() {
        return id;
    }

    public void add(Feature feature) {
        if (feature != null) {
            featureList.add(feature);
            _updateSource();
        }
    }

    public void add(FeatureCollection featureCollection) {
        if (featureCollection != null) {
            featureList.addAll(featureCollection.features());
            _updateSource();
        }
    }

    public void add(Geometry geometry) {
        if (geometry != null) {
            featureList.add(Feature.fromGeometry(geometry));
            _updateSource();
        }
    }

    public void add(GeometryCollection geometries) {
        if (geometries != null) {
            for (Geometry geometry : geometries.geometries()) {
                featureList.add(Feature.fromGeometry(geometry));
            }
            _updateSource();
        }
    }

    public void add(Feature[] features) {
        if (features != null) {
            featureList.addAll(Arrays.asList(features));
            _updateSource();
        }
    }

    public void add(Geometry[] geometries) {
        if (geometries != null) {
            for (Geometry geometry : geometries) {
                featureList.add(Feature.fromGeometry(geometry));
            }
            _updateSource();
        }
    }

    public void clear() {
        featureList.clear();
        _updateSource();
    }

    /**
     * The cluster queries delegate to the native source and return null, or -1 for the zoom, when
     * called before it is built.
     */
    public FeatureCollection getClusterChildren(Feature feature) {
        if (_nativeSource != null) {
            return _nativeSource.getClusterChildren(feature);
        }
        return null;
    }

    public int getClusterExpansionZoom(Feature feature) {
        if (_nativeSource != null) {
            return _nativeSource.getClusterExpansionZoom(feature);
        }
        return -1;
    }

    public FeatureCollection getClusterLeaves(Feature feature, long limit, long offset) {
        if (_nativeSource != null) {
            return _nativeSource.getClusterLeaves(feature, limit, offset);
        }
        return null;
    }

    public void importDataFromUrl(String url) throws URISyntaxException {
        // A null string is passed on and ignored by the URI overload; a malformed one throws
        // URISyntaxException before any state changes.
        importDataFromUrl(url == null ? null :  new URI(url));
    }

    /**
     * Null is ignored. Stores the URI for a later _nativeSource() call and, if the source already
     * exists, points it at the new URI at once.
     */
    public void importDataFromUrl(URI uri) {
        if (uri != null) {
            dataUrl = uri;
            if (_nativeSource != null) {
                _nativeSource.setUri(uri);
            }
        }
    }

    public void remove(Feature feature) {
        if (feature != null) {
            // Removes only the first element equal to feature, unlike remove(Feature[]), which
            // removes every equal element.
            featureList.remove(feature);
            _updateSource();
        }
    }

    public void remove(Geometry geometry) {
        if (geometry != null) {
            // Matches by equality with a new feature built from the geometry, so only a stored
            // feature that compares equal to Feature.fromGeometry(geometry) is removed.
            featureList.remove(Feature.fromGeometry(geometry));
            _updateSource();
        }
    }

    public void remove(GeometryCollection geometries) {
        if (geometries != null) {
            for (Geometry geometry : geometries.geometries()) {
                featureList.remove(Feature.fromGeometry(geometry));
            }
            _updateSource();
        }
    }

    public void remove(Feature[] features) {
        // An empty array returns without pushing. removeAll drops every occurrence: with list [A,
        // A, B], remove(new Feature[]{A}) leaves [B], while remove(A) leaves [A, B].
        if (features != null && features.length > 0) {
            featureList.removeAll(new ArrayList<>(Arrays.asList(features)));
            _updateSource();
        }
    }

    public void remove(Geometry[] geometries) {
        if (geometries != null) {
            for (Geometry geometry : geometries) {
               featureList.remove(Feature.fromGeometry(geometry));
            }
            _updateSource();
        }
    }

    public void setShapes(Feature feature) {
        // Clears without pushing, so a non-null argument reaches the map in a single update from
        // add instead of two.
        featureList.clear();
        add(feature);
    }

    public void setShapes(FeatureCollection featureCollection) {
        featureList.clear();
        add(featureCollection);
    }

    public void setShapes(Geometry geometry) {
        featureList.clear();
        add(geometry);
    }

    public void setShapes(GeometryCollection geometries) {
        featureList.clear();
        add(geometries);
    }

    public void setShapes(Feature[] features) {
        featureList.clear();
        add(features);
    }

    public void setShapes(Geometry[] geometries) {
        featureList.clear();
        add(geometries);
    }
}
