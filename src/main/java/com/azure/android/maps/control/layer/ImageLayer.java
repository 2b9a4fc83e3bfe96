package com.azure.android.maps.control.layer;

import app.dallatia.impl.OptionManager;
import app.dallatia.impl.StylePropertyMapper;

import com.azure.android.core.logging.ClientLogger;
import com.azure.android.maps.control.AffineTransform;
import com.azure.android.maps.control.Layer;
import com.azure.android.maps.control.MapMath;
import com.azure.android.maps.control.MapStrictMode;
import com.azure.android.maps.control.data.Pixel;
import com.azure.android.maps.control.data.Position;
import com.azure.android.maps.control.options.ImageLayerOptions;
import com.azure.android.maps.control.options.Option;
import com.mapbox.geojson.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngQuad;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.sources.ImageSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.net.URL;

/**
 * The image layer class.
 */

public class ImageLayer extends Layer {
    public static final ClientLogger logger = new ClientLogger(ImageLayer.class);
    private RasterLayer _nativeLayer;
    private ImageSource _nativeSource;
     private OptionManager opts;
    private URL url;
    private String imageUrl;
    /**
     * Computed from id during field initialization, after the super constructor has run; for id
     * "img" this gives "img-ImageSource".
     */
    private final String sourceId = id + "-ImageSource";

    private AffineTransform affineTransform;

    /**
     * Create an instance of ImageLayer with a custom id
     * @param id The custom layer id
     * @param options Initialize configurations
     */
    public ImageLayer(String id, Option... options) {
        super(id);
        opts = new OptionManager(
                ImageLayerOptions.defaults(),
                options
        );
    }

    /**
     * Create an instance of ImageLayer
     * @param options Initialize configurations
     */
    public ImageLayer(Option... options) {
        opts = new OptionManager(
                ImageLayerOptions.defaults(),
                options
        );
    }

    /**
     * A helper method to get the coordinates typical used with image sources based on the lat/lon for the edges of the image (north, east, south and west)
     * @param north (number) The north edge of the image as a top-left coordinate
     * @param south (number) The south edge of the image as a bottom-right coordinate
     * @param east (number) The east edge of the image as a top-right coordinate
     * @param west (number) The west edge of the image as a bottom-left coordinate
     * @param absoluteRotation (number) The absolute rotation the image should be displayed in degrees.
     * @return The four corner positions, rotated around the center of the edges.
     */
    public static Position[] getCoordinatesFromEdges(
            double north,
            double south,
            double east,
            double west,
            double absoluteRotation
    ) {
        // West and east go through min/max, so either argument order gives the same box: west 10
        // with east -10 spans -10 to 10. North and south are used as given.
        BoundingBox boundingBox = BoundingBox.fromLngLats(Math.min(west, east), south, Math.max(west, east), north);
        Position center = MapMath.getCenter(boundingBox);
        Position topLeft = MapMath.getNorthWest(boundingBox), topRight = MapMath.getNorthEast(boundingBox), bottomRight = MapMath.getSouthEast(boundingBox), bottomLeft = MapMath.getSouthWest(boundingBox);

        // Corners go clockwise from the top left, the same order getCoordinatesFromRefPoints
        // produces.
        return MapMath.rotatePositions(
                new Position[]{topLeft, topRight, bottomRight, bottomLeft},
                center,
                absoluteRotation
        );
    }

    @Override
    public String[] _nativeLayerIds() {
        return new String[]{id};
    }

    @Override
    public com.mapbox.mapboxsdk.style.layers.Layer[] _nativeLayers() {
        _nativeLayer = new RasterLayer(id,sourceId);
        opts.addBatchListener((op) -> _nativeLayer.setProperties(StylePropertyMapper.toPropertyValues(op)),true, true);
        opts.setOptionListener("maxZoom", Float.class, _nativeLayer::setMaxZoom, true, true);
        opts.setOptionListener("minZoom", Float.class, _nativeLayer::setMinZoom, true, true);
        return new com.mapbox.mapboxsdk.style.layers.Layer[]{_nativeLayer};
    }

    @Override
    public String[] _nativeSourceIds() {
        return new String[]{sourceId};
    }

    @Override
    public Source[] _nativeSources() {
        // placeholder URL until the imageUrl option is applied
        URL tmp = null;
        try{
            tmp = new URL("http://localhost");
        }catch (Exception e){
            // If this fails, tmp stays null and the source is built with a null URL.
            MapStrictMode.violation(logger, "URL initialization failed");
        }
        // All four corners start at 0,0 until the imageCoordinates listener supplies the real
        // quad.
        _nativeSource =
                new ImageSource(sourceId, new LatLngQuad(new LatLng(0,0),new LatLng(0,0),new LatLng(0,0),new LatLng(0,0)),tmp);
        opts.setOptionListener("imageCoordinates", Position[].class,
                (r)->_nativeSource.setCoordinates(MapMath.toLatLngQuad(r)),true,true
                );
        // imageUrl accepts three value types, each with its own listener. An Integer goes to
        // setImage as a drawable resource id, and a String or URL goes to setUrl.
        opts.setOptionListener("imageUrl", Integer.class,
                (r)->_nativeSource.setImage(r),true,true
        );
        opts.setOptionListener("imageUrl", String.class,
                (r)->_nativeSource.setUrl(r),true,false
        );
        opts.setOptionListener("imageUrl", URL.class,
                (r)->_nativeSource.setUrl(r),true,false
        );
        return new Source[]{_nativeSource};
    }

    /**
     * Calculates the 4-corner coordinates of an image using reference points.
     * @param width The width of the image
     * @param height The height of the image
     * @param pixels The pixel reference points on the image.
     * @param positions The positions matching the pixel reference points.
     * @return Returns the positions of the top left, top right, bottom right and bottom left corners of the image.
     */
    public Position[] getCoordinatesFromRefPoints(int width, int height, Pixel[] pixels, Position[] positions){
        // The transform is kept on the instance, so getPixels and getPositions return null until
        // this method has run once.
        this.affineTransform = new AffineTransform(Pixel.toPointsArray(pixels), Position.toCoordinatesArray(positions));
        // Corner pixels are listed top left, top right, bottom right, bottom left; for a 100 by 50
        // image they are (0,0), (100,0), (100,50), (0,50).
        return toPositions(this.affineTransform
                .toTarget(new double[][]{
                        {0,0},
                        {width,0},
                        {width,height},
                        {0,height}
                }));
    }

    /**
     * The transform's map side is [longitude, latitude], as Position.toCoordinatesArray gives it.
     */
    private static Position[] toPositions(double[][] coordinates) {
        Position[] positions = new Position[coordinates.length];
        for (int i = 0; i < coordinates.length; i++) {
            positions[i] = new Position(coordinates[i][0], coordinates[i][1]);
        }
        return positions;
    }

    /**
     * Gets the options of the ImageLayer.
     * @return The option manager holding the options of the layer.
     */
    public OptionManager getOptions() {
        // This is the layer's own manager, so options changed through it affect the layer.
        return this.opts;
    }

    /**
     * Transforms mapping latitudes and longitudes to pixel locations on the image control.
     * @param positions The position values to be converted.
     * @return Returns the Pixel screen coordinates that match the position values.
     */
    public Pixel[] getPixels(Position[] positions){
        // Returns null rather than an empty array when no reference points have been set.
        if (this.affineTransform != null)
            return Pixel.toPixelArray(this.affineTransform
                .toSource(Position.toCoordinatesArray(positions)));
        return null;
    }

    /**
     * Transforms pixel locations on the image element to mapping latitudes and longitudes.
     * @param pixels The screen coordinates to be converted.
     * @return Returns the positions that match the screen coordinates.
     */
    public Position[] getPositions(Pixel[] pixels){
        if (this.affineTransform != null)
            return toPositions(this.affineTransform
                .toTarget(Pixel.toPointsArray(pixels)));
        return null;
    }

    /**
     * Set the options for the ImageLayer.
     * @param options The options to set on the ImageLayer.
     */
    public void setOptions(Option... options) {
        this.opts.updateOptions(options);
    }

}
