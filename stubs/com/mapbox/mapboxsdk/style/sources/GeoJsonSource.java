// Stand-in for com.mapbox.mapboxsdk.style.sources.GeoJsonSource (mapbox-android-sdk 9.2.0), a native style source:
// it keeps the features and uri handed to it (a uri is not fetched). With the cluster option, point features closer
// than the cluster radius (pixels of 512-pixel tiles) at a whole zoom up to clusterMaxZoom are drawn as one cluster
// point (properties cluster, cluster_id, point_count), grouped greedily in data order; the cluster queries answer
// from that grouping. querySourceFeatures understands the filter operators ==, !=, !, all, any, get, has, literal and
// geometry-type; any other part of a filter does not exclude a feature. getFeaturesAt is this stand-in's own: the
// features as drawn at a zoom that pass a filter, for the map's feature queries.
package com.mapbox.mapboxsdk.style.sources;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class GeoJsonSource extends Source {
    private FeatureCollection data = FeatureCollection.fromFeatures(new ArrayList<>());
    private String uri;
    private final GeoJsonOptions options;

    public GeoJsonSource(String id, GeoJsonOptions options) {
        super(id);
        this.options = options;
    }

    public GeoJsonSource(String id, URI uri, GeoJsonOptions options) {
        this(id, options);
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

    public List<Feature> getFeaturesAt(double zoom, Expression filter) {
        List<Feature> features = new ArrayList<>();
        for (List<Feature> group : groups(all(), (int) Math.floor(zoom))) {
            Feature feature = group.size() == 1 ? group.get(0) : cluster(group, (int) Math.floor(zoom));
            if (filter == null || !Boolean.FALSE.equals(evaluate(filter.toArray(), feature))) {
                features.add(feature);
            }
        }
        return features;
    }

    /** The cluster's points one zoom level in, as clusters and single points. */
    public FeatureCollection getClusterChildren(Feature cluster) {
        List<Feature> children = new ArrayList<>();
        int zoom = cluster.getNumberProperty("cluster_id").intValue() % 32;
        for (List<Feature> group : groups(leaves(cluster), zoom)) {
            children.add(group.size() == 1 ? group.get(0) : cluster(group, zoom));
        }
        return FeatureCollection.fromFeatures(children);
    }

    public FeatureCollection getClusterLeaves(Feature cluster, long limit, long offset) {
        List<Feature> leaves = leaves(cluster);
        return FeatureCollection.fromFeatures(leaves.subList((int) Math.min(offset, leaves.size()),
                (int) Math.min(offset + limit, leaves.size())));
    }

    /** The first zoom at which the cluster's points no longer make one cluster. */
    public int getClusterExpansionZoom(Feature cluster) {
        List<Feature> leaves = leaves(cluster);
        int zoom = cluster.getNumberProperty("cluster_id").intValue() % 32;
        while (groups(leaves, zoom).size() == 1) {
            zoom++;
        }
        return zoom;
    }

    private List<Feature> all() {
        return data.features() == null ? new ArrayList<>() : data.features();
    }

    /** The points of the cluster whose id holds the index of its first point and its zoom plus one. */
    private List<Feature> leaves(Feature cluster) {
        int id = cluster.getNumberProperty("cluster_id").intValue();
        Feature first = all().get(id >> 5);
        for (List<Feature> group : groups(all(), id % 32 - 1)) {
            if (group.get(0) == first) {
                return group;
            }
        }
        return new ArrayList<>();
    }

    private List<List<Feature>> groups(List<Feature> features, int zoom) {
        List<List<Feature>> groups = new ArrayList<>();
        boolean clustering = Boolean.TRUE.equals(options.get("cluster"))
                && zoom <= ((Number) options.getOrDefault("clusterMaxZoom", 14)).intValue();
        double radius = ((Number) options.getOrDefault("clusterRadius", 50)).doubleValue() / (512 * Math.pow(2, zoom));
        boolean[] taken = new boolean[features.size()];
        for (int i = 0; i < features.size(); i++) {
            if (taken[i]) {
                continue;
            }
            List<Feature> group = new ArrayList<>();
            group.add(features.get(i));
            for (int j = i + 1; clustering && features.get(i).geometry() instanceof Point && j < features.size(); j++) {
                if (!taken[j] && features.get(j).geometry() instanceof Point && Math.hypot(
                        x((Point) features.get(i).geometry()) - x((Point) features.get(j).geometry()),
                        y((Point) features.get(i).geometry()) - y((Point) features.get(j).geometry())) < radius) {
                    taken[j] = true;
                    group.add(features.get(j));
                }
            }
            groups.add(group);
        }
        return groups;
    }

    /** A cluster point at the Mercator centre of its points. */
    private Feature cluster(List<Feature> group, int zoom) {
        double x = 0;
        double y = 0;
        for (Feature feature : group) {
            x += x((Point) feature.geometry()) / group.size();
            y += y((Point) feature.geometry()) / group.size();
        }
        Feature cluster = Feature.fromGeometry(Point.fromLngLat(x * 360 - 180,
                Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))))));
        cluster.addBooleanProperty("cluster", true);
        cluster.addNumberProperty("cluster_id", (all().indexOf(group.get(0)) << 5) + zoom + 1);
        cluster.addNumberProperty("point_count", group.size());
        return cluster;
    }

    private static double x(Point point) {
        return (point.longitude() + 180) / 360;
    }

    private static double y(Point point) {
        double phi = Math.toRadians(point.latitude());
        return (1 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / Math.PI) / 2;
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
