/*
 * Builds, once per map, a vector tile source of traffic incidents and a symbol layer whose icon
 * name is computed per feature from its magnitude (the colour) and its category (the icon type).
 * Two option listeners turn the incidentsCategoryFilter and incidentsMagnitudeFilter string arrays
 * into filter expressions held in fields, with null meaning no filter. A batch listener then
 * applies whichever filters are set. When the "incidents" option is in the batch, it either adds
 * the icon images, source and layer to the map or removes the layer and source. The same source
 * and layer objects are reused for every add and remove.
 */
package app.dallatia.impl;

import com.azure.android.maps.control.DallaTia;
import com.azure.android.maps.control.R;
import com.azure.android.maps.control.layer.SymbolLayer;
import com.azure.android.maps.control.options.Expression;
import com.azure.android.maps.control.options.Option;
import com.azure.android.maps.control.options.SymbolLayerOptions;
import com.azure.android.maps.control.options.VectorTileSourceOptions;
import com.azure.android.maps.control.source.VectorTileSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A class responsible for rendering traffic incidents
 */
public class TrafficIncidentLayer {
    /**
     * Map whose resources, options, images, sources and layers this class reads and changes.
     */
    public final DallaTia map;

    /**
     * Icon type suffixes from a resource array; index i names the icon for category number i.
     */
    public final String[] iconNames;
    /**
     * Colour names from a resource array; index i is the colour for magnitude i.
     */
    public final String[] severityColorNames;

    /**
     * Per-feature icon name, built once in the constructor and handed to the layer.
     */
    public final Expression iconExpression;

    /**
     * Created once; onOptionsChanged adds this object to the map or removes it.
     */
    public final VectorTileSource trafficSource;
    /**
     * Reads from the source through the shared id string.
     */
    public final SymbolLayer incidentLayer;

    // Icon image names mapped to their drawable resources
    public static final HashMap<String, Integer> iconResources = new HashMap<>();

    static {
        // Keys are image names the icon expression can produce; onOptionsChanged registers each
        // one with the map when incidents are turned on.
        iconResources.put("azure_maps_incident_orange_lane_closed", R.drawable.azure_maps_incident_orange_lane_closed);
        iconResources.put("azure_maps_incident_orange_rain", R.drawable.azure_maps_incident_orange_rain);
        iconResources.put("azure_maps_incident_orange_road_closed", R.drawable.azure_maps_incident_orange_road_closed);
        iconResources.put("azure_maps_incident_orange_road_work", R.drawable.azure_maps_incident_orange_road_work);
        iconResources.put("azure_maps_incident_orange_unknown", R.drawable.azure_maps_incident_orange_unknown);
        iconResources.put("azure_maps_incident_orange_wind", R.drawable.azure_maps_incident_orange_wind);

        iconResources.put("azure_maps_incident_red_accident", R.drawable.azure_maps_incident_red_accident);
        iconResources.put("azure_maps_incident_red_blank", R.drawable.azure_maps_incident_red_blank);
        iconResources.put("azure_maps_incident_red_danger", R.drawable.azure_maps_incident_red_danger);
        iconResources.put("azure_maps_incident_red_detour", R.drawable.azure_maps_incident_red_detour);
        iconResources.put("azure_maps_incident_red_flood", R.drawable.azure_maps_incident_red_flood);
        iconResources.put("azure_maps_incident_red_fog", R.drawable.azure_maps_incident_red_fog);
        iconResources.put("azure_maps_incident_red_ice", R.drawable.azure_maps_incident_red_ice);
        iconResources.put("azure_maps_incident_red_jam", R.drawable.azure_maps_incident_red_jam);
        iconResources.put("azure_maps_incident_red_lane_closed", R.drawable.azure_maps_incident_red_lane_closed);
        iconResources.put("azure_maps_incident_red_rain", R.drawable.azure_maps_incident_red_rain);
        iconResources.put("azure_maps_incident_red_road_closed", R.drawable.azure_maps_incident_red_road_closed);
        iconResources.put("azure_maps_incident_red_road_work", R.drawable.azure_maps_incident_red_road_work);
        iconResources.put("azure_maps_incident_red_unknown", R.drawable.azure_maps_incident_red_unknown);
        iconResources.put("azure_maps_incident_red_wind", R.drawable.azure_maps_incident_red_wind);

        iconResources.put("azure_maps_incident_grey_accident", R.drawable.azure_maps_incident_grey_accident);
        iconResources.put("azure_maps_incident_grey_blank", R.drawable.azure_maps_incident_grey_blank);
        iconResources.put("azure_maps_incident_grey_danger", R.drawable.azure_maps_incident_grey_danger);
        iconResources.put("azure_maps_incident_grey_detour", R.drawable.azure_maps_incident_grey_detour);
        iconResources.put("azure_maps_incident_grey_flood", R.drawable.azure_maps_incident_grey_flood);
        iconResources.put("azure_maps_incident_grey_fog", R.drawable.azure_maps_incident_grey_fog);
        iconResources.put("azure_maps_incident_grey_ice", R.drawable.azure_maps_incident_grey_ice);
        iconResources.put("azure_maps_incident_grey_jam", R.drawable.azure_maps_incident_grey_jam);
        iconResources.put("azure_maps_incident_grey_lane_closed", R.drawable.azure_maps_incident_grey_lane_closed);
        iconResources.put("azure_maps_incident_grey_rain", R.drawable.azure_maps_incident_grey_rain);
        iconResources.put("azure_maps_incident_grey_road_closed", R.drawable.azure_maps_incident_grey_road_closed);
        iconResources.put("azure_maps_incident_grey_road_work", R.drawable.azure_maps_incident_grey_road_work);
        iconResources.put("azure_maps_incident_grey_unknown", R.drawable.azure_maps_incident_grey_unknown);
        iconResources.put("azure_maps_incident_grey_wind", R.drawable.azure_maps_incident_grey_wind);

        iconResources.put("azure_maps_incident_orange_accident", R.drawable.azure_maps_incident_orange_accident);
        iconResources.put("azure_maps_incident_orange_blank", R.drawable.azure_maps_incident_orange_blank);
        iconResources.put("azure_maps_incident_orange_danger", R.drawable.azure_maps_incident_orange_danger);
        iconResources.put("azure_maps_incident_orange_detour", R.drawable.azure_maps_incident_orange_detour);
        iconResources.put("azure_maps_incident_orange_flood", R.drawable.azure_maps_incident_orange_flood);
        iconResources.put("azure_maps_incident_orange_fog", R.drawable.azure_maps_incident_orange_fog);
        iconResources.put("azure_maps_incident_orange_ice", R.drawable.azure_maps_incident_orange_ice);
        iconResources.put("azure_maps_incident_orange_jam", R.drawable.azure_maps_incident_orange_jam);

        // Target of the cluster branch of the icon expression.
        iconResources.put("azure_maps_incident_cluster", R.drawable.azure_maps_incident_cluster);
    }

    // State for the category/magnitude filtering
    public Expression magnitudeFilter;
    /**
     * Built by the option listeners below; null means that filter is not set.
     */
    public Expression categoryFilter;

    public TrafficIncidentLayer(DallaTia map) {
        this.map = map;

        // Both filters start unset, so until an option arrives this class sets no filter on the
        // layer.
        magnitudeFilter = null;
        categoryFilter = null;

        map.getRes().getStringArray(R.array.azure_maps_incident_type_name);
        iconNames = map.getRes().getStringArray(R.array.azure_maps_incident_type_icon);
        severityColorNames = map.getRes().getStringArray(R.array.azure_maps_incident_severity_color_name);
        map.getRes().getStringArray(R.array.azure_maps_incident_severity_color);

        // Build the icon color selection expression from the magnitude
        List<Expression> ifArguments = new ArrayList<>();
        // Input of the colour match: the feature's magnitude property.
        ifArguments.add(Expression.get("magnitude"));
        // Label i yields colour name i, so magnitude 2 picks severityColorNames[2].
        for (int i = 0; i < severityColorNames.length; i++) {
            ifArguments.add(Expression.literal(i));
            ifArguments.add(Expression.literal(severityColorNames[i]));
        }
        // Fallback for any magnitude without a label: with four colour names, magnitude 7 or a
        // missing magnitude gets the first name.
        ifArguments.add(Expression.literal(severityColorNames[0]));
        Expression colorExpression = Expression.match(ifArguments.toArray(new Expression[0]));

        List<Expression> typeExpressions = new ArrayList<>();
        // coalesce returns the first non-null value, and icon_category_9 is tried first, so the
        // highest-numbered property present wins. A feature with icon_category_0 = 6 and
        // icon_category_1 = 1 gets type 1, and one with none of these properties gets 0.
        for (int i = 9; i >= 0; i--) {
            typeExpressions.add(Expression.get("icon_category_" + i));
        }
        typeExpressions.add(Expression.get("icon_category"));
        typeExpressions.add(Expression.literal(0));
        Expression typeExpression = Expression.coalesce(typeExpressions.toArray(new Expression[0]));

        List<Expression> iconArguments = new ArrayList<>();
        iconArguments.add(typeExpression);
        // Types 0 to 12 get a label, capped by both the array length and 13.
        for (int i = 0; i < iconNames.length && i < 13; i++) {
            // Each type label yields the colour, an underscore and that type's name, so colour C
            // and iconNames[i] N give C_N before the prefix is added.
            iconArguments.add(Expression.literal(i));

            // Combine the color name and the icon type to get the full icon name
            iconArguments.add(Expression.concat(colorExpression,
                    Expression.literal("_"),
                    Expression.literal(iconNames[i])));
        }

        // Special case for clusters
        iconArguments.add(Expression.literal(13));
        // Type 13 yields the fixed name "cluster", which with the prefix matches the cluster image
        // key.
        iconArguments.add(Expression.literal("cluster"));
        // Default of the match: any type without a label, such as 14 or a number beyond iconNames,
        // falls back to the colour joined with iconNames[0].
        iconArguments.add(Expression.concat(colorExpression,
                Expression.literal("_"),
                Expression.literal(iconNames[0])));

        // Prefix shared by every key of iconResources, so the results line up with the registered
        // image names.
        iconExpression = Expression.concat(Expression.literal("azure_maps_incident_"),
                Expression.match(iconArguments.toArray(new Expression[0])));

        // The {z}, {x} and {y} placeholders are filled per tile request, and tiles are requested
        // up to zoom 22.
        trafficSource = new VectorTileSource("azure_maps_traffic_incident",
                VectorTileSourceOptions.tiles(new String[]{"https://azmapsdomain.invalid/traffic/incident/tile/pbf?api-version=1.0&zoom={z}&x={x}&y={y}"}),
                VectorTileSourceOptions.maxSourceZoom(22));

        // Both string arguments equal the source id, which the getById checks in onOptionsChanged
        // use; sourceLayer picks the incident layer inside each tile, and ignoring placement while
        // allowing overlap keeps colliding icons drawn.
        incidentLayer = new SymbolLayer("azure_maps_traffic_incident", "azure_maps_traffic_incident",
                new Option[]{
                        SymbolLayerOptions.sourceLayer("Traffic incident POI"),
                        SymbolLayerOptions.iconImage(iconExpression),
                        SymbolLayerOptions.iconIgnorePlacement(true),
                        SymbolLayerOptions.iconAllowOverlap(true)});

        // Category names map to numbers 0 to 14; unknown names are skipped, and a repeated name
        // only repeats a literal. A null or empty array clears the category filter, while an array
        // of only unknown names gives an empty number list rather than null.
        map.options.addOptionListener("incidentsCategoryFilter", String[].class, value -> {
            Expression newCategoryExpression = null;
            if (value != null && value.length > 0) {
                List<Expression> arguments = new ArrayList<>();
                for (int i = 0; i < value.length; i++) {
                    switch (value[i]) {
                        case "unknown": {
                            arguments.add(Expression.literal(0));
                            break;
                        }
                        case "accident": {
                            arguments.add(Expression.literal(1));
                            break;
                        }
                        case "fog": {
                            arguments.add(Expression.literal(2));
                            break;
                        }
                        case "dangerousConditions": {
                            arguments.add(Expression.literal(3));
                            break;
                        }
                        case "rain": {
                            arguments.add(Expression.literal(4));
                            break;
                        }
                        case "ice": {
                            arguments.add(Expression.literal(5));
                            break;
                        }
                        case "jam": {
                            arguments.add(Expression.literal(6));
                            break;
                        }
                        case "laneClosed": {
                            arguments.add(Expression.literal(7));
                            break;
                        }
                        case "roadClosed": {
                            arguments.add(Expression.literal(8));
                            break;
                        }
                        case "roadWorks": {
                            arguments.add(Expression.literal(9));
                            break;
                        }
                        case "wind": {
                            arguments.add(Expression.literal(10));
                            break;
                        }
                        case "flooding": {
                            arguments.add(Expression.literal(11));
                            break;
                        }
                        case "detour": {
                            arguments.add(Expression.literal(12));
                            break;
                        }
                        case "cluster": {
                            arguments.add(Expression.literal(13));
                            break;
                        }
                        case "brokenDownVehicle": {
                            arguments.add(Expression.literal(14));
                            break;
                        }
                    }
                }
                Expression[] filterValue = arguments.toArray(new Expression[0]);

                arguments = new ArrayList<>();
                // Passes when any of icon_category_9 to icon_category_0 or icon_category is in the
                // list, unlike the icon, which uses only the first one present. A feature with
                // icon_category_0 = 1 and icon_category_1 = 6 shows the type 6 icon yet passes a
                // filter of just "accident".
                for (int j = 9; j >= 0; j--) {
                    arguments.add(Expression.in(Expression.get("icon_category_" + j),
                            Expression.literal(filterValue)));
                }
                arguments.add(Expression.in(Expression.get("icon_category"), Expression.literal(filterValue)));
                newCategoryExpression = Expression.any(arguments.toArray(new Expression[0]));
            }

            // Only stored here; the batch listener applies it to the layer.
            categoryFilter = newCategoryExpression;
        });

        // Same pattern for magnitude, where "major" admits both 3 and 4, so ["minor", "major"]
        // gives the list 1, 3, 4; a null or empty array clears the filter.
        map.options.addOptionListener("incidentsMagnitudeFilter", String[].class, value -> {
            Expression newMagnitudeExpression = null;
            if (value != null && value.length > 0) {
                List<Expression> arguments = new ArrayList<>();
                for (int i = 0; i < value.length; i++) {
                    switch (value[i]) {
                        case "unknown": {
                            arguments.add(Expression.literal(0));
                            break;
                        }
                        case "minor": {
                            arguments.add(Expression.literal(1));
                            break;
                        }
                        case "moderate": {
                            arguments.add(Expression.literal(2));
                            break;
                        }
                        case "major": {
                            arguments.add(Expression.literal(3));
                            arguments.add(Expression.literal(4));
                            break;
                        }
                    }
                }
                Expression[] filterValue = arguments.toArray(new Expression[0]);
                newMagnitudeExpression = Expression.in(Expression.get("magnitude"),
                        Expression.literal(filterValue));
            }

            magnitudeFilter = newMagnitudeExpression;
        });

        // Runs after an options batch and reads the filter fields the listeners above store.
        map.options.addBatchListener(this::onOptionsChanged);
    }

    /**
     * Handles the filters first, then the incidents toggle; each part runs only when its keys are
     * in the batch.
     */
    private void onOptionsChanged(OptionMap.OptionStore optionAccessor) {
        if (optionAccessor.containsAny("incidentsCategoryFilter",
                "incidentsMagnitudeFilter")) {
            // Four cases: both filters are joined with all, a single filter is used alone, and
            // none gives all with no arguments. That passes every feature and so drops any earlier
            // filter.
            if (magnitudeFilter != null && categoryFilter != null) {
                incidentLayer.setOptions(SymbolLayerOptions
                        .filter(Expression.all(magnitudeFilter, categoryFilter)));
            } else if (magnitudeFilter == null && categoryFilter != null) {
                incidentLayer.setOptions(SymbolLayerOptions.filter(categoryFilter));
            } else if (magnitudeFilter != null && categoryFilter == null) {
                incidentLayer.setOptions(SymbolLayerOptions.filter(magnitudeFilter));
            } else {
                incidentLayer.setOptions(SymbolLayerOptions.filter(Expression.all()));
            }
        }

        // When the key is absent, the images, source and layer stay as they are.
        if (optionAccessor.options.containsKey("incidents")) {
            // Compared by reference with Boolean.TRUE; any other value, including false or null,
            // takes the remove branch.
            if (optionAccessor.options.get("incidents")
                    .getValue() == Boolean.TRUE) {
                // Locks on this instance, so an add sequence and a remove sequence from this
                // object do not interleave.
                synchronized (this) {
                    // Images go in first, so icon names resolve once the layer appears; images
                    // already present are skipped, so enabling again adds nothing twice.
                    for (String imageName : iconResources.keySet()) {
                        Integer resource = iconResources.get(imageName);
                        if (!map.images.hasImage(imageName) && resource != null) {
                            map.images.add(imageName, resource);
                        }
                    }

                    // The source goes in before the layer, which reads from it by id; both id
                    // checks make a repeated enable a no-op.
                    if (map.sources.getById("azure_maps_traffic_incident") == null) {
                        map.sources.add(trafficSource);
                    }

                    if (map.layers.getById("azure_maps_traffic_incident") == null) {
                        map.layers.add(incidentLayer);
                    }
                }
            } else {
                synchronized (this) {
                    // Remove the layers and sources associated with the incident layer
                    if (map.layers.getById("azure_maps_traffic_incident") != null) {
                        // The layer is removed before the source it reads from, the reverse of the
                        // add order; the images stay registered.
                        map.layers.remove(incidentLayer);
                    }

                    // Checked by id, so disabling when nothing was added does nothing.
                    if (map.sources.getById("azure_maps_traffic_incident") != null) {
                        map.sources.remove(trafficSource);
                    }
                }
            }
        }
    }
}
