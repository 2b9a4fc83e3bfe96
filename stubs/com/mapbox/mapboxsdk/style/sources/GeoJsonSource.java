// Stand-in for com.mapbox.mapboxsdk.style.sources.GeoJsonSource (mapbox-android-sdk 9.2.0), a native style source:
// it keeps the features and uri handed to it (a uri is not fetched) and does no clustering. querySourceFeatures
// understands the filter operators ==, !=, !, all, any, get, has, literal and geometry-type; any other part of a
// filter does not exclude a feature.
package com.mapbox.mapboxsdk.style.sources;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class GeoJsonSource extends Source {
    private FeatureCollection data = FeatureCollection.fromFeatures(new ArrayList<>());
    private String uri;

    public GeoJsonSource(String id, GeoJsonOptions options) {
        super(id);
    }

    public GeoJsonSource(String id, URI uri, GeoJsonOptions options) {
        super(id);
        this.uri = uri.toString();
    }

    public void setGeoJson(FeatureCollection features) {
        data = features;
    }

    public void setUri(URI uri) {
        this.uri = uri.toString();
    }

    public String getUri() {
        return uri;
    }

    public List<Feature> querySourceFeatures(Expression filter) {
        List<Feature> features = new ArrayList<>();
        if (data.features() != null) {
            for (Feature feature : data.features()) {
                if (filter == null || !Boolean.FALSE.equals(evaluate(filter.toArray(), feature))) {
                    features.add(feature);
                }
            }
        }
        return features;
    }

    public FeatureCollection getClusterChildren(Feature cluster) {
        return FeatureCollection.fromFeatures(new ArrayList<>());
    }

    public FeatureCollection getClusterLeaves(Feature cluster, long limit, long offset) {
        return FeatureCollection.fromFeatures(new ArrayList<>());
    }

    public int getClusterExpansionZoom(Feature cluster) {
        return 0;
    }

    /** The value of an expression (as Expression.toArray gives it) for a feature; null where it is not understood. */
    private static Object evaluate(Object expression, Feature feature) {
        if (!(expression instanceof Object[])) {
            return expression;
        }
        Object[] parts = (Object[]) expression;
        switch (String.valueOf(parts[0])) {
            case "literal":
                return parts[1];
            case "geometry-type":
                return feature.geometry() == null ? null : feature.geometry().type().replace("Multi", "");
            case "get":
                JsonElement value = feature.getProperty(String.valueOf(evaluate(parts[1], feature)));
                if (value instanceof JsonPrimitive) {
                    JsonPrimitive primitive = (JsonPrimitive) value;
                    return primitive.isBoolean() ? primitive.getAsBoolean()
                            : primitive.isNumber() ? (Object) primitive.getAsDouble() : primitive.getAsString();
                }
                return null;
            case "has":
                return feature.hasProperty(String.valueOf(evaluate(parts[1], feature)));
            case "==":
                return same(evaluate(parts[1], feature), evaluate(parts[2], feature));
            case "!=":
                return !same(evaluate(parts[1], feature), evaluate(parts[2], feature));
            case "!":
                Object operand = evaluate(parts[1], feature);
                return operand instanceof Boolean ? !(Boolean) operand : null;
            case "all":
            case "any":
                boolean all = "all".equals(parts[0]);
                for (int i = 1; i < parts.length; i++) {
                    if (all == Boolean.FALSE.equals(evaluate(parts[i], feature))) {
                        return !all;
                    }
                }
                return all;
            default:
                return null;
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return Objects.equals(a, b);
    }
}
