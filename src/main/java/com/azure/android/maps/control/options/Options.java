package com.azure.android.maps.control.options;

/**
 * Key names carried as Option.name. Subclasses extend this to use the keys unqualified. The
 * string, not the constant name, is the identifier, so no two keys may share a string, and
 * changing a string changes what every factory emits.
 */
public class Options {

    public static final String TYPE = "type";
    /**
     * The map style of the Azure Map control.
     */
    public static final String STYLE = "style";
    /**
     * Translate the base map and any custom added layers into the desired language.
     */
    public static final String LANGUAGE = "language";
    /**
     * Display information for the appropriate geopolitical view.
     */
    public static final String VIEW = "view";
    /**
     * Whether buildings are shown on the map.
     */
    public static final String SHOW_BUILDINGS = "showBuildings";
    /**
     * The maximum zoom level.
     */
    public static final String MAX_ZOOM = "maxZoom";
    /**
     * The minimum zoom level to render the map.
     */
    public static final String MIN_ZOOM = "minZoom";
    /**
     * Maximum bounds supported for the map.
     */
    public static final String MAX_BOUNDS = "maxBounds";
    /**
     * The degrees to rotate the map by.
     */
    public static final String ROTATE_DEGREE_DELTA = "rotateDegreesDelta";
    /**
     * The degrees to pitch the map by.
     */
    public static final String PITCH_DEGREE_DELTA = "pitchDegreesDelta";
    /**
     * Azure Maps domain. Used to access map tiles using the Azure Maps SDK.
     */
    public static final String DOMAIN = "domain";
    /**
     * The authentication type to use when making requests from the map.
     */
    public static final String AUTH_TYPE = "authType";
    /**
     * Provide your Azure Maps subscription key. This key should be treated as a secret.
     */
    public static final String SUBSCRIPTION_KEY = "subscriptionKey";
    /**
     * The ID for the Azure Maps account. This is used with Azure Maps Authentication.
     */
    public static final String CLIENT_ID = "clientId";
    /**
     * An Azure Active Directory Azure App ID. This is used with Azure Active Directory Authentication.
     */
    public static final String AAD_APP_ID = "aadAppId";
    /**
     * An Azure Active Directory tenant. This is used with Azure Active Directory Authentication.
     */
    public static final String AAD_TENANT = "aadTenant";
    /**
     * A shared access token. This token should be generated and refreshed on a trusted backend and secured using HTTPS.
     */
    public static final String ACCESS_TOKEN = "accessToken";
    /**
     * The duration of an animation.
     */
    public static final String DURATION = "duration";
    public static final String OFFSET = "offset";
    /**
     * The tile resolution, width or height in pixels, of the layer. Use 256 if the source isn't in Web Mercator.
     */
    public static final String TILE_SIZE = "tileSize";
    /**
     * The subdomains used as efficient, cookieless domain sharding mechanism in each of the tile location URLs.
     */
    public static final String SUBDOMAINS = "subdomains";
    /**
     * A URL template pointing to tiled data in a raster or vector tiles format. As raster or vector tiles are requested,
     * the following variables are replaced: {x}, {y}, {z}. For example:
     * "https://domain/{z}/{x}/{y}.png?subscription-key=account-key"
     */
    public static final String TILE_URL = "tileUrl";
    /**
     * The URL of an image.
     */
    public static final String IMAGE_URL = "imageUrl";
    /**
     * If true, the y coordinate of the tile is inverted in a Tile Map Service (TMS) URL.
     */
    public static final String IS_TMS = "isTMS";
    /**
     * Adjusts the contrast of the pixels in the image. Values range between -1 to 1.
     */
    public static final String CONTRAST = "contrast";
    /**
     * The duration in milliseconds of fade in animations when pitching in a media element that is transparent. For
     * instantaneous fading, set to 0. Once the opacity of the image has changed, opacity changed animations back to
     * fully opaque does not take this duration into account and will be instantaneous.
     */
    public static final String FADE_DURATION = "fadeDuration";
    /**
     * Rotates the hue of every pixel in the image clockwise around the color wheel. Values should be between 0 and 360.
     */
    public static final String HUE_ROTATION = "hueRotation";
    /**
     * The coordinates that represent a source image. Must be defined in a clockwise order.
     */
    public static final String IMAGE_COORDINATES = "imageCoordinates";
    /**
     * The cut-off upper bound if parts of the image appear too bright. The brightness of the pixels in the source image
     * will be scaled equally between 0 and this value to ensure no pixels in the image have brightness above this
     * threshold.
     */
    public static final String MAX_BRIGHTNESS = "maxBrightness";
    /**
     * The cut-off lower bound if parts of the image appear too dark. The brightness of the pixels in the source image
     * will be scaled equally between this value and 1 to ensure no pixels in the image have brightness below this
     * threshold.
     */
    public static final String MIN_BRIGHTNESS = "minBrightness";
    /**
     * The opacity of the image between 0 (completely transparent) and 1 (completely opaque).
     */
    public static final String OPACITY = "opacity";
    /**
     * The saturation of the pixels in the image. Values range between -1 and 1.
     */
    public static final String SATURATION = "saturation";
    /**
     * A boolean representing whether the layer is visible or not.
     */
    public static final String VISIBLE = "visible";
    /**
     * An array of inset pixels [top, left, bottom, right] that determines the padding in pixels. Can also be set to a
     * single number which will be applied to top, left, bottom and right insets.
     */
    public static final String PADDING = "padding";
    public static final String BUFFER = "buffer";
    public static final String INCIDENTS = "incidents";
    /**
     * Filter the returned traffic flow data to only a relative or absolute traffic flow data. Valid values are
     * "relative" or "absolute".
     */
    public static final String FLOW = "flow";
    /**
     * Filter the returned incidents by level of magnitude of delay (1: minor, 2: moderate, 3: major, 4: undefined). If
     * the value is more than one, the string value is formatted as: "1,2,3".
     */
    public static final String INCIDENTS_MAGNITUDE_FILTER = "incidentsMagnitudeFilter";
    /**
     * Filter the returned traffic incidents by category. Valid value is a comma delimited list of Incident category
     * codes. Category codes include: 0 - Unknown, 1 - Accident, 2 - Fog, 3 - Dangerous Conditions, 4 - Rain, 5 – Ice,
     * 6 - Jam, 7 - Lane Closed, 8  - Road Closed, 9 - Road works, 10 - Wind, 11 - Flooding, 12 – Broken-Down-Vehicle,
     * 14 - Cluster, 16 - Construction Jam.
     */
    public static final String INCIDENTS_CATEGORY_FILTER = "incidentsCategoryFilter";
    /**
     * The maximum zoom level of the source.
     */
    public static final String MAX_SOURCE_ZOOM = "maxSourceZoom";
    /**
     * Whether to calculate line metrics.
     */
    public static final String LINE_METRICS = "lineMetrics";
    /**
     * The center of the map.
     */
    public static final String CENTER = "center";
    public static final String CENTER_OFFSET = "centerOffset";
    /**
     * The initial zoom level of the map.
     */
    public static final String ZOOM = "zoom";
    public static final String ZOOM_DELTA = "zoomDelta";
    /**
     * The bearing of the map in degrees.
     */
    public static final String BEARING = "bearing";
    /**
     * The pitch of the map in degrees.
     */
    public static final String PITCH = "pitch";
    /**
     * A position to anchor a popup on a map.
     */
    public static final String POPUP_ANCHOR = "popupAnchor";
    /**
     * A pixel offset to offset the popup position.
     */
    public static final String POPUP_OFFSET = "popupOffset";
    /**
     * The position to anchor a popup, if no position is provided, then it will be anchored to other types of objects
     * (e.g., a tile layer)
     */
    public static final String POPUP_POSITION = "popupPosition";
    /**
     * The content to display in a popup.
     */
    public static final String POPUP_CONTENT = "popupContent";
    /**
     * A boolean representing whether to show the close button in the popup.
     */
    public static final String POPUP_CLOSE = "popupClose";
    // Control options

    /**
     * The position on the page of the control. Possible values: "top-left", "top-right", "bottom-left", "bottom-right".
     */
    public static final String CONTROL_POSITION = "controlPosition";
    /**
     * The style of the map control. Possible values: "auto", "light", "dark".
     */
    public static final String CONTROL_STYLE = "controlStyle";
    // Sources Options
    /**
     * The tile URLs of the source.
     */
    public static final String TILES = "tiles";
    /**
     * The minimum zoom level of the source.
     */
    public static final String MIN_SOURCE_ZOOM = "minSourceZoom";
    /**
     * The simplification tolerance. A higher tolerance value will simplify the geometries more.
     */
    public static final String TOLERANCE = "tolerance";
    /**
     * If clustering is enabled, this property defines the radius of each cluster in pixels.
     */
    public static final String CLUSTER_RADIUS = "clusterRadius";
    /**
     * If clustering is enabled, this property indicates the maximum zoom level on which clustering occurs. If you zoom
     * in past the specified max zoom, the features will be taken out of their cluster.
     */
    public static final String MAX_CLUSTER_ZOOM = "maxClusterZoom";
    /**
     * Specifies whether clustering of points is enabled or not.
     */
    public static final String ENABLE_CLUSTER = "enableCluster";
    /**
     * Custom clusters aggregations that the datasource will calculate for all the clustered points.
     */
    public static final String CLUSTER_PROPERTIES = "clusterProperties";

    // Bubble layer options
    /**
     * The blur applied to the bubbles.
     */
    public static final String BUBBLE_BLUR = "bubbleBlur";
    /**
     * The color of the circle. The circle-color input can be either a string value or an Expression.
     */
    public static final String BUBBLE_COLOR = "bubbleColor";
    /**
     * The opacity of the entire circle layer. The opacity input can be either a number or a Function Expression.
     */
    public static final String BUBBLE_OPACITY = "bubbleOpacity";
    /**
     * Orientation of bubble, map or viewport.
     */
    public static final String BUBBLE_PITCH_ALIGNMENT = "bubblePitchAlignment";
    /**
     * The radius of the circle. The circle-radius input can be either a number or a Function Expression.
     */
    public static final String BUBBLE_RADIUS = "bubbleRadius";
    /**
     * The stroke color of the circle. The circle-stroke-color input can be either a string value or a Function
     * Expression.
     */
    public static final String BUBBLE_STROKE_COLOR = "bubbleStrokeColor";
    /**
     * The opacity of the circle's stroke. The circle-stroke-opacity input can be either a number or a Function
     * Expression.
     */
    public static final String BUBBLE_STROKE_OPACITY = "bubbleStrokeOpacity";
    /**
     * The stroke width of the circle. The circle-stroke-width input can be either a number or a Function Expression.
     */
    public static final String BUBBLE_STROKE_WIDTH = "bubbleStrokeWidth";
    /**
     * The source layer name of the tile. When using the Azure Maps Tilesets this value is used to reference the desired
     * layer name e.g. "geometry".
     */
    public static final String SOURCE_LAYER = "sourceLayer";
    /**
     * Distinct from SOURCE_LAYER ("sourceLayer"); the layer factories here only emit SOURCE_LAYER.
     */
    public static final String SOURCE = "source";
    /**
     * The bounds of the source.
     */
    public static final String BOUNDS = "bounds";
    // Polygon layer options
    public static final String FILL_COLOR = "fillColor";
    /**
     * Set by PolygonLayerOptions.fillOpacity from either a Float or an Expression. The default is
     * 0.5.
     */
    public static final String FILL_OPACITY = "fillOpacity";
    /**
     * PolygonLayerOptions defaults this to a null value, so that option is neither a value nor an
     * expression.
     */
    public static final String FILL_PATTERN = "fillPattern";
    // Polygon extrusion layer options
    public static final String EXTRUSION_BASE = "extrusionBase";
    /**
     * Separate from FILL_COLOR, so extrusion and flat polygon colors never collide. It takes a
     * String or an Expression.
     */
    public static final String EXTRUSION_FILL_COLOR = "extrusionFillColor";
    /**
     * Emitted by PolygonExtrusionLayerOptions.height from a Float or an Expression. The default is
     * 0.
     */
    public static final String EXTRUSION_FILL_HEIGHT = "extrusionFillHeight";
    /**
     * Only a Float factory exists for this key.
     */
    public static final String EXTRUSION_FILL_OPACITY = "extrusionFillOpacity";
    /**
     * Only a String factory exists for this key, and its default value is null.
     */
    public static final String EXTRUSION_FILL_PATTERN = "extrusionFillPattern";
    /**
     * Holds a Pixel. The default is Pixel(0, 0).
     */
    public static final String EXTRUSION_FILL_TRANSLATE = "extrusionFillTranslate";
    /**
     * The key string is "extrusionFillAnchor", which differs from the constant name; the string is
     * what the options carry. The default is "map".
     */
    public static final String EXTRUSION_TRANSLATE_ANCHOR = "extrusionFillAnchor";
    /**
     * Orientation of the given shapes drawn on the map. Can be set to either “map” or “viewport”.
     */
    public static final String LIGHT_ANCHOR = "lightAnchor";
    /**
     * Color tint for lighting the extruding polygons.
     */
    public static final String LIGHT_COLOR = "lightColor";
    /**
     * A number between 0 and 1 inclusive that sets the intensity of the light on the extruded shapes.
     */
    public static final String LIGHT_INTENSITY = "lightIntensity";

    /**
     * Position of the light source for the extruded shapes.
     */
    public static final String LIGHT_POSITION = "lightPosition";
    /**
     * The radius in pixels used to render a data point in the heatmap.
     */
    public static final String HEATMAP_RADIUS = "heatmapRadius";
    /**
     * Controls color of heatmap layer. The heatmap-color input is a Function Expression. You can use the
     * ["heatmap-density"] expression referring to pixel color intensity.
     */
    public static final String HEATMAP_COLOR = "heatmapColor";
    /**
     * The intensity of the heatmap.
     */
    public static final String HEATMAP_INTENSITY = "heatmapIntensity";
    /**
     * The opacity of the heatmap layer.
     */
    public static final String HEATMAP_OPACITY = "heatmapOpacity";
    /**
     * How much each data point contributes to the heatmap.
     */
    public static final String HEATMAP_WEIGHT = "heatmapWeight";
    /**
     * If the icon image overlaps with other symbols on the map. The icon-allow-overlap property can be either a boolean
     * value.
     */
    public static final String ICON_ALLOW_OVERLAP = "iconAllowOverlap";
    /**
     * An anchor position of the image. By default the image’s anchor position is located at the center of the icon. The
     * icon-anchor property can be either a string value or a Function Expression.
     */
    public static final String ICON_ANCHOR = "iconAnchor";
    /**
     * If the icon image should not be occluded. The icon-ignore-placement property can be either a boolean value.
     */
    public static final String ICON_IGNORE_PLACEMENT = "iconIgnorePlacement";
    /**
     * The name of the image to use for the icon.
     */
    public static final String ICON_IMAGE = "iconImage";
    /**
     * The location of the image offset from the anchor position. Positive values shift right and up (same as the way
     * positions are stored in geojson). Negative values shift left and down.
     */
    public static final String ICON_OFFSET = "iconOffset";
    /**
     * The opacity (in the range 0 to 1) that values in the icon image are multiplied by. The default value used for
     * this property is 1.
     */
    public static final String ICON_OPACITY = "iconOpacity";
    /**
     * If the icon image should be optional (so that the text will always show), or required. The icon-optional property
     * can be either a boolean value.
     */
    public static final String ICON_OPTIONAL = "iconOptional";
    /**
     * Rotates the icon clockwise. The icon-rotation property can be a number or a Function expression.
     */
    public static final String ICON_ROTATION = "iconRotation";
    /**
     * In combination with symbol placement, determines the rotation behavior of the icons.
     */
    public static final String ICON_ROTATION_ALIGNMENT = "iconRotationAlignment";

    /**
     * A multiplier applied to the default image size. The default value used for this property is 1. The icon-size
     * property can be either a number or a Function expression.
     */
    public static final String ICON_SIZE = "iconSize";
    // Symbol layer options
    public static final String SYMBOL_PLACEMENT = "symbolPlacement";
    /**
     * These symbol and text keys use the same camelCase form as the other keys; no factory in
     * these files emits them.
     */
    public static final String SYMBOL_SPACING = "symbolSpacing";
    public static final String TEXT_ALLOW_OVERLAP = "textAllowOverlap";
    public static final String TEXT_ANCHOR = "textAnchor";
    public static final String TEXT_COLOR = "textColor";
    public static final String TEXT_FIELD = "textField";
    public static final String TEXT_FONT = "textFont";
    public static final String TEXT_HALO_BLUR = "textHaloBlur";
    public static final String TEXT_HALO_COLOR = "textHaloColor";
    public static final String TEXT_HALO_WIDTH = "textHaloWidth";
    public static final String TEXT_IGNORE_PLACEMENT = "textIgnorePlacement";
    public static final String TEXT_OFFSET = "textOffset";
    public static final String TEXT_OPACITY = "textOpacity";
    public static final String TEXT_OPTIONAL = "textOptional";
    public static final String TEXT_SIZE = "textSize";
    // Line layer options
    /**
     * Defines the display of line endings. The line-cap property can be either a string value.
     */
    public static final String LINE_CAP = "lineCap";
    /**
     * Defines the display of lines when joining. The line-join property can be either a string value or a Function
     * Expression.
     */
    public static final String LINE_JOIN = "lineJoin";
    /**
     * Blur applied to the line, in Pixels. The default value is 0.
     */
    public static final String LINE_BLUR = "lineBlur";
    /**
     * Pixels to offset the line by, a positive value offsets to the right of lines and a negative to the left. The
     * default value is 0.
     */
    public static final String LINE_OFFSET = "lineOffset";
    /**
     * The stroke color of the line. The stroke-color input can be either a string value or a Function Expression.
     */
    public static final String STROKE_COLOR = "strokeColor";
    /**
     * The opacity of the line's stroke. The stroke-opacity input can be either a number or a Function Expression.
     */
    public static final String STROKE_OPACITY = "strokeOpacity";
    /**
     * The stroke width of the line. The stroke-width input can be either a number or a Function Expression.
     */
    public static final String STROKE_WIDTH = "strokeWidth";
    /**
     * An expression that filters the data mapped to this layer.
     */
    public static final String FILTER = "filter";
    /**
     * Creates dashed lines by specifying the dash sequence, in the format of [dash length, gap length].
     */
    public static final String STROKE_DASH_ARRAY = "strokeDashArray";
    /**
     * The stroke gradient of the line. It is an expression to interpolate gradient colors over line distance.
     */
    public static final String STROKE_GRADIENT = "strokeGradient";
}
