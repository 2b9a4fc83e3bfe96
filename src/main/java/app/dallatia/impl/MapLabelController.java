/*
 * Builds a short place description for the current map view and hands it to a callback. Camera
 * move and idle events, registered only after the map has loaded, schedule updateLabelsTask on a
 * main-looper handler, and moves hold it back by one second. The task runs each LabelRule in
 * ruleTable through calculateMapLabelForZoom and fillRuleLabels to fill a LabelMap keyed by
 * category. It then adds road, country and state names from rendered road lines and fills missing
 * categories from the shared placeNameCache. Finally it joins the entries that suit the zoom into
 * one string. Rules also feed that cache as tiles are queried, so later views can use names found
 * earlier.
 */
package app.dallatia.impl;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import androidx.arch.core.util.Function;

import com.azure.android.maps.control.MapMath;
import com.azure.android.maps.control.StyleBuilder;
import com.azure.android.maps.control.data.Pixel;
import com.azure.android.maps.control.data.Position;
import com.azure.android.maps.control.events.OnCameraIdle;
import com.azure.android.maps.control.events.OnCameraMove;
import com.azure.android.maps.control.events.OnLoaded;
import com.azure.android.maps.control.options.CameraOptions;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Projection;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.sources.VectorSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * Given a map, determines what the label should be at any particular time. Users of this class
 * provide a {@link Function} callback which is invoked with each non-empty label.
 */
public class MapLabelController {

    /**
     * Receives each non-empty label on the main looper through handler; its return value is
     * ignored.
     */
    public final Function<String, Void> labelCallback;
    /**
     * Supplies the camera, style settings, event registry and MapboxMap; getMapboxMap reads the
     * map while holding this object's lock.
     */
    public DallaTiaImpl mapHolder;
    /**
     * Bound to the main looper, so updates and label deliveries run there in posting order. Both
     * share this queue, so removeCallbacksAndMessages(null) in either camera listener drops
     * pending updates and undelivered labels alike.
     */
    public final Handler handler;
    /**
     * While the camera keeps moving, each move event pushes the update another second out, so an
     * update runs only after a full second without a move, or at once on idle.
     */
    public OnCameraMove cameraMoveListener = new OnCameraMove() {
        @Override
        public void onCameraMove() {
            // Stop callbacks until one is scheduled after moving the camera has stopped for one second.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(updateLabelsTask, 1000);
        }
    };

    /**
     * Replaces any delayed update queued by the move listener, so the label follows the final
     * position without the one-second wait.
     */
    public OnCameraIdle cameraIdleListener = new OnCameraIdle() {
        @Override
        public void onCameraIdle() {

            // Drop pending updates and update right away.
            handler.removeCallbacksAndMessages(null);
            handler.post(updateLabelsTask);
        }
    };

    /**
     * Text plus the distance it was found at. It is mutable because fillRuleLabels replaces both
     * in place when a nearer feature of the same category turns up; road-derived and cache-derived
     * entries use distance 0.
     */
    public static class LabelValue {
        public String text;
        public double distance;
        public LabelValue(String text, double distance) {
            this.text = text;
            this.distance = distance;
        }
    }

    // A container of different labels, each keeping track of text and distance.
    public static class LabelMap extends TreeMap<String, LabelValue> {}

    // Different types of labels and the feature names they should be derived from.
    public static class LabelRule {
        /**
         * Source-layer names in the vectorTiles source that are queried for this rule, each one
         * searched on its own.
         */
        public String[] names;
        /**
         * Key in the LabelMap that the rule writes to. Rules sharing a category compete by
         * distance, and only categories in fallbackCategories feed placeNameCache.
         */
        public String category;
        /**
         * The rule's nearest feature is considered only at or above this zoom; below it the rule
         * can still fill the cache.
         */
        public double minZoom;
        public double maxZoom;
        /**
         * Largest distance, as returned by MapMath, at which the nearest feature is accepted as
         * the label.
         */
        public double maxDistance;
        /**
         * The rule picks its nearest feature only when a polygon from one of these layers lies
         * under the map center. Without a list (the default), it picks it wherever the center is.
         */
        public List<String> featureNames;

        /**
         * Category, zooms, distance and featureNames keep their defaults until the static
         * initializer sets them.
         */
        public LabelRule(String ...names) {
            super();
            this.names = names;
        }
    }

    // Populated in the static initializer list, at the bottom of the file.
    public static LabelRule[] ruleTable;

    // Layers whose polygons may contain the map center.
    public static final String[] poiFilterNames = {
            "National or state park", "National park", "Reservation", "Airport", "Runway",
            "Stadium", "University", "Zoo", "Shopping", "Hospital", "Amusement park",
            "Ocean", "Sea", "Ocean or sea"
    };

    // Categories that fall back to the placeNameCache when no label was found for them.
    public final static Set<String> fallbackCategories = new HashSet<>(
            Arrays.asList("city", "state", "country", "water", "majorPoi"));

    // Source layers of road features.
    public static final Set<String> roadClasses = new HashSet<>(Arrays.asList(
            "Connecting road", "Connecting road tunnel", "International road",
            "International road tunnel", "Local road", "Local road tunnel",
            "Major local road", "Major local road tunnel", "Major road", "Major road tunnel",
            "Minor local road", "Minor local road tunnel", "Motorway", "Motorway tunnel",
            "Secondary road", "Secondary road tunnel", "Toll connecting road",
            "Toll connecting road tunnel", "Toll international road",
            "Toll international road tunnel", "Toll local road", "Toll local road tunnel",
            "Toll major local road", "Toll major local road tunnel", "Toll major road",
            "Toll major road tunnel", "Toll minor local road", "Toll minor local road tunnel",
            "Toll motorway", "Toll motorway tunnel", "Toll secondary road",
            "Toll secondary road tunnel"
    ));

    // Cache of place names collected from the vector tiles, used as a fallback.
    public static final OceanLabels placeNameCache = new OceanLabels();

    // Constructor schedules the first update of the label once the map has loaded.
    public MapLabelController(DallaTiaImpl mapHolder, Function<String, Void> labelCallback) {

        this.mapHolder = mapHolder;
        this.labelCallback = labelCallback;

        final HandlerThread backgroundThread = new HandlerThread("MapViewDescriptorThread");
        if (!backgroundThread.isAlive()) {
            backgroundThread.start();
        }

        new Handler(backgroundThread.getLooper());
        backgroundThread.quitSafely();

        // The message queue is used to queue calls to updateLabelsTask().
        this.handler = new Handler(Looper.getMainLooper());

        // Add the ocean labels to the place name cache.
        placeNameCache.addOceanLabels(mapHolder.styleBuilder.getLanguage());

        // Once the map has loaded, listen to camera changes so the label follows the map center.
        this.mapHolder.events.add((OnLoaded) () -> {
            // Camera listeners are added only once the map has loaded, and the first update runs
            // one second later even if the camera never moves.
            mapHolder.events.add(cameraMoveListener);
            mapHolder.events.add(cameraIdleListener);

            // Schedule the initial callback to updateLabelsTask.
            handler.postDelayed(updateLabelsTask, 1000);
        });
    }

    /**
     * Reads the map reference under the mapHolder lock, so each call sees the reference current at
     * that moment; the task calls this several times and keeps no copy.
     */
    private MapboxMap getMapboxMap() {
        synchronized (mapHolder) {
            return mapHolder.mapboxMap;
        }
    }

    /**
     * Runs on the main looper and starts from an empty LabelMap each time, so only the static
     * cache carries over between runs.
     */
    public Runnable updateLabelsTask = new Runnable() {
        @Override
        public void run() {

            // We need the current zoom level and center position while creating a label.
            CameraOptions cameraOptions = mapHolder.getCamera();
            // The language goes to the cache on every add and lookup, and it is part of the keys
            // built for road-derived country and state entries.
            StyleBuilder styleBuilder = mapHolder.styleBuilder;
            String language = styleBuilder.language;
            String styleName = styleBuilder.styleName;

            // Will be filled with labels when this method completes.
            LabelMap labels = new LabelMap();

            // Some ruleTable scenarios require a current position.
            Position position = new Position(cameraOptions.center);

            // Find a POI polygon under the map center, if any.
            Projection projection = getMapboxMap().getProjection();
            // The camera target projected to screen pixels; both feature queries below are
            // centered on this point.
            PointF center = projection.toScreenLocation(getMapboxMap().getCameraPosition().target);
            // Only polygons in the poiFilterNames layers are queried, and only the first returned
            // feature is used, so with overlapping polygons the choice follows the order the map
            // returns.
            List<Feature> polygons = getMapboxMap().queryRenderedFeatures(center, Expression.eq(Expression.geometryType(), "Polygon"), poiFilterNames);
            Feature polygon = null;
            if(!polygons.isEmpty()) {
                polygon = polygons.get(0);
            }

            // Apply every rule; remember the category of a rule whose polygon contains the map center.
            String ruleCategory = null;
            // ruleCategory is passed through each call and is overwritten only when a rule's
            // polygon matches, so when several rules match, the one latest in ruleTable wins.
            for (LabelRule rule : ruleTable) {
                ruleCategory = calculateMapLabelForZoom(cameraOptions, labels, polygon, ruleCategory, rule, language);
            }

            // From zoom 8 on, look for roads near the map center.
            if(cameraOptions.zoom >= 8) {
                // A 720 by 720 pixel box reaching 360 pixels each way from the center.
                RectF screen = new RectF(center.x - 360, center.y - 360, center.x + 360, center.y + 360);
                List<Feature> ways = getMapboxMap().queryRenderedFeatures(screen, Expression.eq(Expression.geometryType(), Expression.literal("LineString")));

                // Find the closest named road to the map center. When a road with another name
                // becomes the closest, the previous one is kept as the second road.
                if (!ways.isEmpty()) {
                    // Slot 0 holds the closest named road and slot 1 the closest road with another
                    // name; points holds the closest-point feature for each slot.
                    Feature[] results = new Feature[2];
                    Feature[] points = new Feature[2];
                    for (Feature way : ways) {
                        // Only lines from the roadClasses layers count.
                        if(way.hasNonNullValueForProperty("source-layer") && roadClasses.contains(way.getStringProperty("source-layer"))) {
                            String name = way.getStringProperty("name");
                            if (name != null && !name.isEmpty()) {
                                // The returned feature is the nearest point on the way, and it
                                // carries its distance to the center in a distance property that
                                // every comparison below reads.
                                Feature point = MapMath.getClosestPointOnGeometry(cameraOptions.center, way.geometry());
                                // Entered when nothing is stored yet, when the way is nearer than
                                // the current closest, or when its name differs. Short-circuiting
                                // keeps results[0] from being read while points[0] is null, since
                                // both slots are filled together.
                                if(points[0] == null || point.getNumberProperty("distance").doubleValue() < points[0].getNumberProperty("distance").doubleValue() || !name.equals(results[0].getStringProperty("name"))) {
                                    // Same name as the closest road and nearer: only the point
                                    // moves, so one road split into many segments never fills both
                                    // slots.
                                    if(results[0] != null && name.equals(results[0].getStringProperty("name"))) {
                                        points[0] = point;
                                    } else {
                                        // A road with another name that is not nearer becomes the
                                        // second road if it beats the current second. Trace: Main
                                        // St at 40, then Oak Ave at 30, then Main St at 35 leaves
                                        // Oak Ave first at 30, and Main St second at 35.
                                        if(points[0] != null && point.getNumberProperty("distance").doubleValue() >= points[0].getNumberProperty("distance").doubleValue()) {
                                            if(points[1] == null || point.getNumberProperty("distance").doubleValue() < points[1].getNumberProperty("distance").doubleValue()) {
                                                results[1] = way;
                                                points[1] = point;
                                            }
                                        } else {
                                            // A new closest road moves the old closest into the
                                            // second slot.
                                            results[1] = results[0];
                                            points[1] = points[0];
                                            results[0] = way;
                                            points[0] = point;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if(results[0] != null) {
                        // Country and state come from the road's properties only when the rules
                        // left them empty; each is stored with distance 0 and also added to the
                        // shared cache.
                        if(!labels.containsKey("country") && results[0].hasNonNullValueForProperty("country_code")) {
                            String name = results[0].getStringProperty("country_code");
                            labels.put("country", new LabelValue(name, 0));

                            // Remember the country in the place name cache, once per name, position and language.
                            Position roadPosition = MapMath.getPosition((Point) points[0].geometry());
                            // Joins name, longitude, latitude and language with underscores, e.g.
                            // AB_1.5_2.5_en, so the same name at another position or language is
                            // stored again.
                            String key = String.format("%s_%s_%s_%s", name, roadPosition.getLongitude(), roadPosition.getLatitude(), language);
                            List<String> keys;
                            List<OceanLabels.LabelEntry> entries;
                            // On first use both lists are created and registered in the two static
                            // maps together, so later runs find them under country.
                            if (!OceanLabels.labelKeys.containsKey("country")) {
                                keys = new ArrayList<>();
                                entries = new ArrayList<>();
                                OceanLabels.labelKeys.put("country", keys);
                                OceanLabels.labelEntries.put("country", entries);
                            } else {
                                keys = OceanLabels.labelKeys.get("country");
                                entries = OceanLabels.labelEntries.get("country");
                            }
                            // The keys list keeps the entries list free of repeats; a key seen
                            // before adds nothing.
                            if (keys != null && entries != null && !keys.contains(key)) {
                                // An inner LabelEntry of the shared placeNameCache, placed at the
                                // road's closest point to the center.
                                entries.add(placeNameCache.new LabelEntry(name, 5000.0, 0.0, 0.0, roadPosition));
                                keys.add(key);
                            }
                        }

                        // Same steps as for the country under the state key; only the third
                        // constructor argument differs.
                        if(!labels.containsKey("state") && results[0].hasNonNullValueForProperty("country_subdivision")) {
                            String name = results[0].getStringProperty("country_subdivision");
                            labels.put("state", new LabelValue(name, 0.0));

                            // Remember the state in the place name cache, once per name, position and language.
                            Position roadPosition = MapMath.getPosition((Point) points[0].geometry());
                            String key = String.format("%s_%s_%s_%s", name, roadPosition.getLongitude(), roadPosition.getLatitude(), language);
                            List<String> keys;
                            List<OceanLabels.LabelEntry> entries;
                            if (!OceanLabels.labelKeys.containsKey("state")) {
                                keys = new ArrayList<>();
                                entries = new ArrayList<>();
                                OceanLabels.labelKeys.put("state", keys);
                                OceanLabels.labelEntries.put("state", entries);
                            } else {
                                keys = OceanLabels.labelKeys.get("state");
                                entries = OceanLabels.labelEntries.get("state");
                            }
                            if (keys != null && entries != null && !keys.contains(key)) {
                                entries.add(placeNameCache.new LabelEntry(name, 5000.0, 4.0, 0.0, roadPosition));
                                keys.add(key);
                            }
                        }

                        // Road names are considered only from zoom 15.
                        if(cameraOptions.zoom >= 15 && points[0] != null) {
                            // Projects the center and the closest road point to pixels at the
                            // current zoom, so the limits below are screen distances.
                            Pixel[] pixels = MapMath.mercatorPositionsToPixels(new Position[] {cameraOptions.center, MapMath.getPosition((Point) points[0].geometry())}, cameraOptions.zoom);
                            // The road is accepted if it lies within 120 pixels on screen or its
                            // measured distance is under 25.
                            if(Pixel.getDistance(pixels[0], pixels[1]) < 120 || points[0].getNumberProperty("distance").doubleValue() < 25) {
                                labels.put("road", new LabelValue(results[0].getStringProperty("name"), points[0].getNumberProperty("distance").doubleValue()));
                            }

                            if(results[1] != null && points[1] != null) {
                                // Only the second road's point is projected, and it is compared
                                // with pixels[0], the center, not with the first road.
                                Pixel[] pixels2 = MapMath.mercatorPositionsToPixels(new Position[] {MapMath.getPosition((Point) points[1].geometry())}, cameraOptions.zoom);
                                // A tighter 50-pixel limit than the first road's 120. secondRoad
                                // may be stored even when road is not, but it is only shown
                                // together with road.
                                if (Pixel.getDistance(pixels[0], pixels2[0]) < 50 || points[1].getNumberProperty("distance").doubleValue() < 25) {
                                        labels.put("secondRoad", new LabelValue(results[1].getStringProperty("name"), points[1].getNumberProperty("distance").doubleValue()));
                                }
                            }
                        }
                    }
                }
            }

            // Categories that are still missing are looked up in the placeNameCache; water and
            // majorPoi only when the map center lies in a polygon of that category.
            for(String key : fallbackCategories) {
                // Only categories still missing after the rules and roads are looked up.
                if(!labels.containsKey(key)) {
                    OceanLabels.LabelEntry entry = null;
                    // && binds tighter than ||, so city, state and country are always looked up,
                    // while water and majorPoi are looked up only when ruleCategory matches. With
                    // the center inside an Ocean polygon, water may come from the cache; elsewhere
                    // it does not.
                    if(!("water".equals(key) || "majorPoi".equals(key)) || ruleCategory != null && ruleCategory.equals(key)) {
                        entry = placeNameCache.findLabel(key, position, cameraOptions.zoom, language);
                    }

                    if (entry != null) {
                        // Cache entries carry no distance, so 0 is stored.
                        labels.put(key, new LabelValue(entry.name, 0));
                    }
                }
            }

            // The fields we're interested in are assembled below.
            ArrayList<String> fields = new ArrayList<>();
            // When the center lies in a water or majorPoi polygon that has a label, that name
            // alone forms the label; a poi category adds nothing here.
            if(ruleCategory != null) {
                if (ruleCategory.equals("water") && labels.containsKey("water")) {
                    fields.add(labels.get("water").text);
                } else if (ruleCategory.equals("majorPoi") && labels.containsKey("majorPoi")) {
                    fields.add(labels.get("majorPoi").text);
                }
            }

            if(fields.size() == 0) {
                // A major POI from zoom 8 takes the place of the poi, road, neighbourhood and city
                // fields, though the state can still follow.
                if (labels.containsKey("majorPoi") && cameraOptions.zoom >= 8) {
                    fields.add(labels.get("majorPoi").text);
                } else {
                    if (labels.containsKey("poi") && cameraOptions.zoom >= 14) {
                        fields.add(labels.get("poi").text);
                    } else if (labels.containsKey("road") && cameraOptions.zoom >= 15) {
                        String name = labels.get("road").text;
                        // Both roads are joined with an ampersand, e.g. Oak Ave & Main St.
                        if (labels.containsKey("secondRoad")) {
                            name += " & " + labels.get("secondRoad").text;
                        }

                        fields.add(name);
                    }

                    if (labels.containsKey("neighbourhood") && cameraOptions.zoom >= 12) {
                        fields.add(labels.get("neighbourhood").text);
                    }

                    if (labels.containsKey("city") && cameraOptions.zoom >= 6) {
                        fields.add(labels.get("city").text);
                    }
                }

                // Added in both branches, after the finer fields.
                if (labels.containsKey("state") && cameraOptions.zoom >= 4) {
                    fields.add(labels.get("state").text);
                }

                // When nothing else qualified, water is preferred over country.
                if (fields.size() == 0) {
                    if (labels.containsKey("water")) {
                        fields.add(labels.get("water").text);
                    } else if (labels.containsKey("country")) {
                        fields.add(labels.get("country").text);
                    }
                } else if (fields.size() == 1) {
                    // With exactly one field and the state qualifying, that field must be the
                    // state, so the country is appended to give a state-then-country label.
                    if (labels.containsKey("state") && cameraOptions.zoom >= 4) {
                        if (labels.containsKey("country")) {
                            fields.add(labels.get("country").text);
                        }
                    }
                }
            }

            // Fields are joined with single spaces; at zoom 16 with road, second road,
            // neighbourhood, city and state this gives R1 & R2 N C S.
            String label = TextUtils.join(" ", fields);

            // Posted rather than called directly, so a camera move or idle event that comes first
            // cancels this delivery along with pending updates.
            handler.post(() -> {
                // Empty labels are not reported.
                if (label == null || label.isEmpty()) return;

                labelCallback.apply(label);
            });
        }
    };

    /**
     * Decides whether the rule's nearest feature may set a label, and returns the category to
     * carry on. Below minZoom the nearest stays hidden. At or above it, a rule without
     * featureNames shows, and a rule with featureNames shows only when the center polygon's source
     * layer is listed, which also makes its category the returned one; otherwise the incoming
     * category passes through unchanged.
     */
    private String calculateMapLabelForZoom(CameraOptions cameraOptions, LabelMap labels, Feature polygon, String currentRuleCategory, LabelRule rule, String requestedLanguage) {
        boolean hideNearest = true;

        if (cameraOptions.zoom >= rule.minZoom) {
            if(rule.featureNames == null) {
                hideNearest = false;
            } else if(polygon != null && polygon.hasNonNullValueForProperty("source-layer") && rule.featureNames.contains(polygon.getStringProperty("source-layer"))) {
                currentRuleCategory = rule.category;

                // The map center is inside one of the rule's polygons, so the nearest label of the rule is used.
                hideNearest = false;
            }
        }
        // Also called when the nearest label is hidden, so the place name cache still gets filled.
        fillRuleLabels(rule, cameraOptions, requestedLanguage, labels, hideNearest);
        return currentRuleCategory;
    }

    /**
     * Queries each of the rule's layers from the vectorTiles source rather than from rendered
     * features, tracking the named feature nearest the center. A shown nearest within maxDistance
     * is written to the rule's category unless an existing entry is strictly nearer. Separately,
     * point positions of fallback-category features go into placeNameCache.
     */
    public final void fillRuleLabels(LabelRule rule, CameraOptions cameraOptions, String language, LabelMap labels, boolean hideNearest) {
        Style style = getMapboxMap().getStyle();
        // With no style or source yet, the labels map is left unchanged.
        if (style == null) {
            return;
        }
        VectorSource source = (VectorSource) style.getSourceAs("vectorTiles");
        if(source == null) {
            return;
        }
        for(String name : rule.names) {
            String[] layers = { name };

            // Find the one with the smallest distance from the map center.
            Feature result = null;
            double distance = Double.MAX_VALUE;

            List<Feature> collection = source.querySourceFeatures(layers, null);
            // Features of fallback categories are cached even when their label is hidden, e.g. the
            // town rule at zoom 9, below its minZoom of 10.
            boolean calc = fallbackCategories.contains(rule.category);
            // Skips the scan when neither a label nor caching is needed, such as a poi rule
            // outside its polygon.
            if(!hideNearest || calc) {
                for (Feature feature : collection) {
                    if(!feature.hasNonNullValueForProperty("name")) continue;

                    // Features that are not points are measured by their closest point to the map center.
                    Point point = feature.geometry() instanceof Point ? (Point)feature.geometry() : null;
                    // o is the feature itself for points; for other shapes it is the closest-point
                    // feature with a distance property.
                    Feature o = point != null ? feature : MapMath.getClosestPointOnGeometry(cameraOptions.center, feature.geometry());

                    if(!hideNearest) {
                        // Points are measured directly; other shapes use the distance of their
                        // closest point.
                        double d = point != null ? MapMath.getDistanceTo(cameraOptions.center, MapMath.getPosition(point)) : o.getNumberProperty("distance").doubleValue();
                        if (d < distance) {
                            result = feature;
                            distance = d;
                        }
                    }

                    // Only Point positions are cached. For shapes that are not points this is
                    // their closest point to the current center, so the cached position depends on
                    // where the camera was.
                    if(calc && o.geometry() instanceof Point) {
                        placeNameCache.addLabel(feature.getStringProperty("name"), rule, MapMath.getPosition((Point) o.geometry()), language);
                    }
                }
            }

            // Because <= replaces the existing entry, ties go to the later layer or rule. At zoom
            // 10, a large city at 25000 and a town at 5000 leave the town as the city, since the
            // town rule runs later and is nearer.
            if(!hideNearest && result != null && distance <= rule.maxDistance) {
                LabelValue existing = labels.get(rule.category);
                if(existing == null) {
                    labels.put(rule.category, new LabelValue(result.getStringProperty("name"), distance));
                } else {
                    if(distance <= existing.distance) {
                        existing.text = result.getStringProperty("name");
                        existing.distance = distance;
                    }
                }
            }
        }
    }

    static {
        // Order matters: for one category a later rule wins distance ties, and the last rule whose
        // polygon matches sets ruleCategory.
        LabelRule ocean = new LabelRule("Ocean label", "Ocean name");
        // Ocean shows its nearest label only when the center lies in an Ocean or Ocean or sea
        // polygon, but water names are cached either way.
        ocean.category = "water"; ocean.minZoom = 0; ocean.maxDistance = 3950000; ocean.featureNames = Arrays.asList("Ocean", "Ocean or sea");
        LabelRule sea = new LabelRule("Sea label");
        // Sea has no featureNames, so from zoom 3 its nearest label within range can become the
        // water label anywhere.
        sea.category = "water"; sea.minZoom = 3; sea.maxDistance = 1000000;
        LabelRule country = new LabelRule("Country name");
        country.category = "country"; country.minZoom = 0; country.maxZoom = 5; country.maxDistance = 300000;
        LabelRule state = new LabelRule("State name", "State name short");
        state.category = "state"; state.minZoom = 4; state.maxZoom = 7; state.maxDistance = 300000;
        LabelRule largeCity = new LabelRule("Capital city", "Large city");
        largeCity.category = "city"; largeCity.minZoom = 8; largeCity.maxDistance = 40000;
        LabelRule mediumCity = new LabelRule("Medium city");
        mediumCity.category = "city"; mediumCity.minZoom = 8; mediumCity.maxDistance = 30000;
        LabelRule smallCity = new LabelRule("Small city");
        smallCity.category = "city"; smallCity.minZoom = 8; smallCity.maxDistance = 20000;
        LabelRule island = new LabelRule("Island label");
        island.category = "city"; island.minZoom = 8; island.maxDistance = 10000;
        LabelRule town = new LabelRule("Town");
        town.category = "city"; town.minZoom = 10; town.maxDistance = 10000;
        LabelRule village = new LabelRule("Village");
        village.category = "neighbourhood"; village.minZoom = 12; village.maxDistance = 6000;
        LabelRule amusement = new LabelRule("Amusement area label");
        // POI rules show names only inside a matching polygon from zoom 14, and since poi is not a
        // fallback category these names are never cached.
        amusement.category = "poi"; amusement.minZoom = 14; amusement.maxDistance = 2000; amusement.featureNames = Arrays.asList("Amusement park");
        LabelRule hospital = new LabelRule("Hospital label");
        hospital.category = "poi"; hospital.minZoom = 14; hospital.maxDistance = 1000; hospital.featureNames = Arrays.asList("Hospital");
        LabelRule shopping = new LabelRule("Shopping centre label");
        shopping.category = "poi"; shopping.minZoom = 14; shopping.maxDistance = 1000; shopping.featureNames = Arrays.asList("Shopping");
        LabelRule stadium = new LabelRule("Stadium label");
        stadium.category = "poi"; stadium.minZoom = 14; stadium.maxDistance = 1000; stadium.featureNames = Arrays.asList("Stadium");
        LabelRule university = new LabelRule("University/School label");
        university.category = "poi"; university.minZoom = 14; university.maxDistance = 1000; university.featureNames = Arrays.asList("University");
        LabelRule zoo = new LabelRule("Zoo label");
        zoo.category = "poi"; zoo.minZoom = 14; zoo.maxDistance = 1000; zoo.featureNames = Arrays.asList("Zoo");
        LabelRule airport = new LabelRule("Airport Label", "Airport name", "Airport POI");
        // majorPoi rules cache their names at any zoom, and show them only inside a listed polygon
        // at or above minZoom.
        airport.category = "majorPoi"; airport.minZoom = 11; airport.maxDistance = 3000; airport.featureNames = Arrays.asList("Airport", "Runway");
        LabelRule nationalPark = new LabelRule("National park label");
        nationalPark.category = "majorPoi"; nationalPark.minZoom = 7; nationalPark.maxDistance = 15000; nationalPark.featureNames = Arrays.asList("National or state park", "National park", "Forest");
        LabelRule reservation = new LabelRule("Reservation label");
        reservation.category = "majorPoi"; reservation.minZoom = 7; reservation.maxDistance = 15000; reservation.featureNames = Arrays.asList("Reservation");
        // Iterated in this order by updateLabelsTask on each run.
        ruleTable = new LabelRule[] {
                ocean, sea, country, state, largeCity, mediumCity, smallCity, island, town, village,
                amusement, hospital, shopping, stadium, university, zoo, airport, nationalPark, reservation,
        };
    }
}
