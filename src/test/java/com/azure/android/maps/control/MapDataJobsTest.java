/*
 * Exercises the map library's data features under Robolectric: clustered sources and their
 * queries, layers of each kind with their options, the mapping of option values to renderer
 * properties, strict-mode error messages, and images across style changes. Each test opens a map
 * through openMap, changes it through map.sources, map.layers and map.images, then reads the
 * renderer's Style through style(map). The helpers property and layerIds turn that style into text
 * and ordered ids for the assertions.
 */
package com.azure.android.maps.control;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.azure.android.maps.control.data.Pixel;
import com.azure.android.maps.control.data.Position;
import com.azure.android.maps.control.events.OnFeatureClick;
import com.azure.android.maps.control.layer.*;
import com.azure.android.maps.control.options.*;
import com.azure.android.maps.control.source.DataSource;
import com.azure.android.maps.control.source.VectorTileSource;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLngQuad;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.ImageSource;
import com.mapbox.mapboxsdk.style.sources.RasterSource;
import com.mapbox.mapboxsdk.style.sources.TileSet;
import com.mapbox.mapboxsdk.style.sources.VectorSource;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.dallatia.impl.MapException;

import static com.azure.android.maps.control.MapTestSupport.*;
import static org.junit.Assert.*;

/** The map's sources, layers and images, through the library's public classes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapDataJobsTest {

    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    public void close() {
        closeAll();
    }


    /**
     * A point feature with a name property, so the assertions can tell which places a tap or a
     * cluster returns.
     */
    private static Feature place(String name, double lon, double lat) {
        Feature feature = Feature.fromGeometry(Point.fromLngLat(lon, lat));
        feature.addStringProperty("name", name);
        return feature;
    }

    /** A property of a layer in the renderer, as text. */
    private static String property(DallaTia map, String layerId, String name) {
        // Array values print through Arrays.toString, so a dash array of 2 and 1 gives [2.0, 1.0];
        // others use String.valueOf, so a Float 30 gives 30.0. A missing layer or property throws
        // rather than returning text.
        Object value = style(map).getLayer(layerId).getProperties().get(name).value;
        return value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : String.valueOf(value);
    }

    private static List<String> layerIds(DallaTia map) {
        List<String> ids = new ArrayList<>();
        // Ids in the order the style lists its layers, which the ordering assertions rely on.
        for (Layer layer : style(map).getLayers()) ids.add(layer.getId());
        return ids;
    }

    @Test
    public void clusteredPointsAnswerTheirClusterQueries() throws Exception {
        DallaTia map = openMap(CameraOptions.center(45.5, 9.2), CameraOptions.zoom(8));
        // Clustering on with a radius of 50; at zoom 8 Milano and Sesto fall into one cluster
        // while Roma stays alone.
        DataSource places = new DataSource(new Option<>(Options.ENABLE_CLUSTER, true), new Option<>(Options.CLUSTER_RADIUS, 50));
        map.sources.add(places);
        places.add(new Feature[]{place("Milano", 9.19, 45.46), place("Sesto", 9.23, 45.53), place("Roma", 12.5, 41.9)});
        BubbleLayer bubbles = new BubbleLayer(places);
        map.layers.add(bubbles);
        List<Feature> clicked = new ArrayList<>();
        map.events.add((OnFeatureClick) clicked::addAll, bubbles);

        // Position takes longitude first; the midpoint is (9.21, 45.495), between the two
        // clustered places, and the tap there hits the cluster.
        Position middle = new Position((9.19 + 9.23) / 2, (45.46 + 45.53) / 2);
        tap(mapView(map), map.getScreenLocation(middle.getLatitude(), middle.getLongitude()));
        assertEquals(1, clicked.size());
        Feature cluster = clicked.get(0);
        // point_count on the clicked feature is 2: Milano and Sesto, not Roma.
        assertEquals(2, cluster.getNumberProperty("point_count").intValue());
        List<String> leaves = new ArrayList<>();
        for (Feature leaf : places.getClusterLeaves(cluster, 10, 0).features()) leaves.add(leaf.getStringProperty("name"));
        assertEquals(List.of("Milano", "Sesto"), leaves);
        // The expansion zoom is 9, one level above the camera's 8.
        assertEquals(9, places.getClusterExpansionZoom(cluster));
        assertEquals(2, places.getClusterChildren(cluster).features().size());

        // One zoom level in, the two places are apart.
        clicked.clear();
        map.setCamera(CameraOptions.zoom(9));
        // Milano's own position now returns its single point rather than a cluster.
        tap(mapView(map), map.getScreenLocation(45.46, 9.19));
        assertEquals("Milano", clicked.get(0).getStringProperty("name"));
    }

    @Test
    public void layersReachTheRendererWithTheirOptions() throws Exception {
        DallaTia map = openMap(CameraOptions.center(45.5, 9.2), CameraOptions.zoom(8));
        DataSource places = new DataSource("places");
        // The source zoom range of 3 to 12 must arrive as the tile set's min and max zoom.
        VectorTileSource roads = new VectorTileSource("roads", VectorTileSourceOptions.tiles(new String[]{"https://tiles.example/{z}/{x}/{y}.pbf"}),
                VectorTileSourceOptions.minSourceZoom(3), VectorTileSourceOptions.maxSourceZoom(12));
        map.sources.add(new Source[]{places, roads});
        TileSet roadTiles = ((VectorSource) style(map).getSource("roads")).getTileSet();
        assertEquals(3, roadTiles.getMinZoom(), 0);
        assertEquals(12, roadTiles.getMaxZoom(), 0);

        map.layers.add(new com.azure.android.maps.control.Layer[]{
                new SymbolLayer(places, "pins", SymbolLayerOptions.iconImage("pin"), SymbolLayerOptions.iconRotation(30f)),
                new LineLayer(roads, "roads", LineLayerOptions.sourceLayer("Road"), LineLayerOptions.strokeColor("#FF0000"),
                        LineLayerOptions.strokeWidth(4f)),
                new PolygonExtrusionLayer(places, "buildings", PolygonExtrusionLayerOptions.height(20f)),
                new BubbleLayer(places, "bubbles", new Option<>(Options.BUBBLE_RADIUS, 12f)),
                new HeatMapLayer(places, "heat", new Option<>(Options.HEATMAP_RADIUS, 30f)),
                new TileLayer("osm", TileLayerOptions.tileUrl("https://{subdomain}.tiles.example/{z}/{x}/{y}.png"),
                        TileLayerOptions.subdomains(new String[]{"a", "b"}), TileLayerOptions.minZoom(5), TileLayerOptions.maxZoom(15),
                        TileLayerOptions.minSourceZoom(2), TileLayerOptions.maxSourceZoom(14), TileLayerOptions.opacity(0.5f))});
        PolygonLayer areas = new PolygonLayer(places, "areas", PolygonLayerOptions.fillColor(Color.BLUE));
        // The second argument places areas directly below roads, checked further down as areas
        // sitting one index before roads.
        map.layers.add(areas, "roads");

        assertEquals("pin", property(map, "pins", "icon-image"));
        assertEquals("30.0", property(map, "pins", "icon-rotate"));
        assertEquals("#FF0000", property(map, "roads", "line-color"));
        // Color.BLUE, passed as an int, becomes an rgba string in the renderer.
        assertEquals("rgba(0, 0, 255, 1)", property(map, "areas", "fill-color"));
        assertEquals("20.0", property(map, "buildings", "fill-extrusion-height"));
        assertEquals("12.0", property(map, "bubbles", "circle-radius"));
        assertEquals("30.0", property(map, "heat", "heatmap-radius"));
        assertEquals("0.5", property(map, "osm", "raster-opacity"));
        Layer osm = style(map).getLayer("osm");
        assertEquals(5, osm.getMinZoom(), 0);
        // A tile layer gets its own raster source, named by the layer id plus -RasterSource; index
        // 1 of its tile URLs holds the URL with subdomain b.
        TileSet osmTiles = ((RasterSource) style(map).getSource("osm-RasterSource")).getTileSet();
        assertEquals("https://b.tiles.example/{z}/{x}/{y}.png", osmTiles.getTiles()[1]);
        assertEquals(2, osmTiles.getMinZoom(), 0);
        List<String> ids = layerIds(map);
        assertEquals(ids.indexOf("roads") - 1, ids.indexOf("areas"));
        // osm, last of the array, stays on top because areas went in below roads rather than at
        // the end.
        assertEquals(ids.size() - 1, ids.indexOf("osm"));

        // Updates reach the renderer; removed layers leave it.
        ((LineLayer) map.layers.getById("roads")).setOptions(LineLayerOptions.strokeWidth(8f));
        assertEquals("8.0", property(map, "roads", "line-width"));
        // Removing the tile layer also removes the raster source it brought.
        map.layers.remove(new String[]{"heat", "osm"});
        assertNull(style(map).getLayer("heat"));
        assertNull(style(map).getSource("osm-RasterSource"));

        // An image layer placed by two reference points of the picture: its corners reach the renderer.
        ImageLayer plan = new ImageLayer("plan", new Option<>(Options.IMAGE_URL, "https://images.example/plan.png"));
        // The picture is 200 by 100 pixels; pixel (0,0) sits at 9.0, 45.6, (200,0) at 9.4, 45.6
        // and (0,100) at 9.0, 45.4, so the top-left corner has latitude 45.6 and the bottom-right,
        // at pixel (200,100), longitude 9.4.
        Position[] corners = plan.getCoordinatesFromRefPoints(200, 100,
                new Pixel[]{new Pixel(0, 0), new Pixel(200, 0), new Pixel(0, 100)},
                new Position[]{new Position(9.0, 45.6), new Position(9.4, 45.6), new Position(9.0, 45.4)});
        plan.setOptions(new Option<>(Options.IMAGE_COORDINATES, corners));
        map.layers.add(plan);
        // Like the tile layer, the image layer brings its own source, named plan-ImageSource.
        ImageSource image = (ImageSource) style(map).getSource("plan-ImageSource");
        assertEquals("https://images.example/plan.png", image.getUrl());
        LatLngQuad quad = image.getCoordinates();
        assertEquals(45.6, quad.getTopLeft().getLatitude(), 1e-9);
        assertEquals(9.4, quad.getBottomRight().getLongitude(), 1e-9);
    }

    @Test
    public void optionValuesMapToRendererPropertiesByTheirForm() throws Exception {
        DallaTia map = openMap();
        DataSource places = new DataSource("places");
        map.sources.add(places);
        // One option of each value form: a color int, an expression, a Float array, a visibility
        // flag, and an option name the layer does not know, which does not stop the layer from
        // being added.
        LineLayer line = new LineLayer(places, "line", LineLayerOptions.strokeColor(Color.RED),
                LineLayerOptions.strokeWidth(Expression.get("width")), LineLayerOptions.strokeDashArray(new Float[]{2f, 1f}),
                LayerOptions.visible(false), new Option<>("noSuchOption", 1f));
        BubbleLayer bubble = new BubbleLayer(places, "bubble", new Option<>(Options.BUBBLE_COLOR, Color.GREEN));
        PolygonExtrusionLayer extrusion = new PolygonExtrusionLayer(places, "extrusion",
                PolygonExtrusionLayerOptions.fillTranslate(new Pixel(4, -2)));
        map.layers.add(new com.azure.android.maps.control.Layer[]{line, bubble, extrusion});

        assertEquals("rgba(255, 0, 0, 1)", property(map, "line", "line-color"));
        // An expression reaches the renderer as JSON array text that reads each feature's width
        // property.
        assertEquals("[\"get\", \"width\"]", property(map, "line", "line-width"));
        assertEquals("[2.0, 1.0]", property(map, "line", "line-dasharray"));
        // visible(false) maps to visibility none, and visible(true) further down maps back to
        // visible.
        assertEquals("none", property(map, "line", "visibility"));
        assertEquals("rgba(0, 255, 0, 1)", property(map, "bubble", "circle-color"));
        assertEquals("[4.0, -2.0]", property(map, "extrusion", "fill-extrusion-translate"));
        // setOptions on a layer already on the map updates the renderer at once, filter expression
        // included.
        line.setOptions(LayerOptions.visible(true), LineLayerOptions.filter(Expression.eq(Expression.geometryType(), "LineString")));
        assertEquals("visible", property(map, "line", "visibility"));
        assertEquals("[\"==\", [\"geometry-type\"], \"LineString\"]", style(map).getLayer("line").getFilter().toString());
    }

    @Test
    public void theLibrarysErrorsCarryItsMessages() throws Exception {
        DallaTia map = openMap();
        DataSource places = new DataSource("places");
        map.sources.add(places);
        // Strict mode makes misuse throw MapException; finally turns it off again even when an
        // assertion fails, so later tests run without it.
        MapStrictMode.setStrictModeEnabled(true);
        try {
            assertEquals("Source places has already been added to the map.",
                    assertThrows(MapException.class, () -> map.sources.add(new DataSource("places"))).getMessage());
            assertEquals("Layer nowhere has not been added to the map.",
                    assertThrows(MapException.class, () -> map.layers.remove("nowhere")).getMessage());
            assertEquals("Source elsewhere has not been added to the map.",
                    assertThrows(MapException.class, () -> map.sources.remove("elsewhere")).getMessage());
            // A source still drawn by a layer stays in the renderer.
            map.layers.add(new BubbleLayer(places, "bubbles"));
            // Removing a source that a layer still draws fails, and the source stays, as asserted
            // after finally.
            assertEquals("Source places could not be removed from the map.",
                    assertThrows(MapException.class, () -> map.sources.remove(places)).getMessage());
        } finally {
            MapStrictMode.setStrictModeEnabled(false);
        }
        assertNotNull(style(map).getSource("places"));
    }

    @Test
    public void imagesFromEachKindOutliveAStyleChange() throws Exception {
        DallaTia map = openMap();
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // Three image kinds: a drawable resource id, a Drawable and a Bitmap; the Drawable's 4 by
        // 6 bitmap gives height 6 in the style.
        map.images.add("jam", R.drawable.azure_maps_incident_red_jam);
        map.images.add("drawn", new BitmapDrawable(map.getContext().getResources(), Bitmap.createBitmap(4, 6, Bitmap.Config.ARGB_8888)));
        map.images.add("bitmap", bitmap);
        Style style = style(map);
        assertNotNull(style.getImage("jam"));
        assertEquals(6, style.getImage("drawn").getHeight());
        assertEquals(bitmap, style.getImage("bitmap"));
        // Removal reaches the renderer at once; style still refers to the same Style object here.
        map.images.remove("drawn");
        assertNull(style.getImage("drawn"));

        map.setStyle(StyleOptions.style("satellite"));
        // The check passes only once style(map) reports the satellite URI.
        waitFor(() -> style(map) != null && style(map).getUri().contains("/styles/satellite?"));
        // Images the map still holds are added again to the new style; the removed drawn image is
        // not.
        assertTrue(map.images.hasImage("jam"));
        assertNotNull(style(map).getImage("jam"));
        assertEquals(bitmap, style(map).getImage("bitmap"));
        assertNull(style(map).getImage("drawn"));
        // A TreeSet sorts the ids so the comparison ignores order; marker-default is listed
        // although the test never added it.
        assertEquals(List.of("bitmap", "jam", "marker-default"), new java.util.TreeSet<>(map.images.getImageIds()).stream().toList());

        // A style the service does not list still loads, and fails, leaving no style: an image added and
        // removed meanwhile is gone.
        map.setStyle(StyleOptions.style("no_such_style"));
        // The failed style leaves style(map) null, so the add and remove that follow run with no
        // style.
        waitFor(() -> style(map) == null);
        map.images.add("late", bitmap);
        map.images.remove("late");
        // With no style, an add followed by a remove still leaves the map without the image.
        assertFalse(map.images.hasImage("late"));
    }
}
