package com.azure.android.maps.control;

import com.azure.android.maps.control.data.Pixel;
import com.azure.android.maps.control.data.Position;
import com.google.gson.JsonObject;
import com.mapbox.geojson.BoundingBox;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.GeoJson;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.GeometryCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.MultiLineString;
import com.mapbox.geojson.MultiPoint;
import com.mapbox.geojson.MultiPolygon;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngQuad;

import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Contains a collection of static utility methods for performing useful calculations.
 */
public class MapMath {

    /**
     * Each CONVERSION_FACTOR value is the number of that unit in one kilometer. convertDistance
     * divides by it to reach kilometers and multiplies by it to leave kilometers.
     */
    public static final double CONVERSION_FACTOR_FEET_KILO = 3280.8399;
    public static final double CONVERSION_FACTOR_METERS_KILO = 1000.0;
    public static final double CONVERSION_FACTOR_MILES_KILO = 0.62137119;
    public static final double CONVERSION_FACTOR_NAUT_MILES_KILO = 0.5399568;
    public static final double CONVERSION_FACTOR_YARDS_KILO = 1093.6133;
    /**
     * Used as the radius of a spherical Earth, in meters, for all distance, destination and area
     * math.
     */
    public static final double EARTH_RADIUS_SEMI_MAJOR_AXIS = 6378137;

    /**
     * Constant: (180 / PI).
     */
    public static final double INV_PI_BY_180 = 57.29577951308232;

    public static final double MAX_LATITUDE = 90.0;

    /**
     * Generated latitudes are clipped to this band. The Mercator y used here has no finite value
     * at ±90.
     */
    public static final double MAX_LATITUDE_RENDER = 85.0;

    public static final double MAX_LONGITUDE = 180.0;

    public static final double MIN_LATITUDE = -90.0;

    public static final double MIN_LATITUDE_RENDER = -85.0;

    public static final double MIN_LONGITUDE = -180.0;

    /**
     * Constant: (PI / 180).
     */
    public static final double PI_BY_180 = 0.017453292519943295;
    /**
     * Indexed by decimal places 0 through 9. 10^9 is the largest power of ten that fits in an int.
     */
    public static final int[] POWERS_OF_10 = new int[]{1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000};
    /**
     * Register date time formatters.
     */
    private static DateTimeFormatter[] dateTimeFormats = new DateTimeFormatter[]{
            DateTimeFormatter.ISO_INSTANT,
            DateTimeFormatter.RFC_1123_DATE_TIME
    };

    //Helper function to calculate a cross product.
    private static double _cross(Position o, Position a, Position b) {
        // Returns twice the signed area of triangle o, a, b, with longitude as x and latitude as
        // y. A positive value means o -> a -> b turns counter-clockwise, and zero means the points
        // are collinear. Example: o = (0,0), a = (1,0), b = (1,1) gives (-1)(-1) - (-1)(0) = 1.
        return (o.getLongitude() - b.getLongitude()) * (a.getLatitude() - b.getLatitude()) -
                (o.getLatitude() - b.getLatitude()) * (a.getLongitude() - b.getLongitude());
    }

    /**
     * Converts a bounding box to a polygon.
     *
     * @param bounds The bounding box to convert to a polygon.
     * @return Feature - The polygon that was creates from the bounding box.
     */
    public static Polygon boundingBoxToPolygon(BoundingBox bounds) {
        double west = MapMath.normalizeLongitude(bounds.west());
        double east = MapMath.normalizeLongitude(bounds.east());
        double north = MapMath.normalizeLatitude(bounds.north());
        double south = MapMath.normalizeLatitude(bounds.south());
        Position center = MapMath.getCenter(bounds);
        //Create the coordinates.
        List<List<Point>> coordinates = new ArrayList<>();

        // The ring runs NW, SW, the south midpoint, SE, NE, the north midpoint and back to NW,
        // counter-clockwise and closed. Splitting the south and north edges at the center
        // longitude keeps each edge no wider than half the box.
        coordinates.add(
                Arrays.asList(
                        Point.fromLngLat(west, north),
                        Point.fromLngLat(west, south),
                        Point.fromLngLat(center.getLongitude(), south),
                        Point.fromLngLat(east, south),
                        Point.fromLngLat(east, north),
                        Point.fromLngLat(center.getLongitude(), north),
                        Point.fromLngLat(west, north)));

        //Create the polygon.
        return Polygon.fromLngLats(coordinates);
    }

    //Calculates the Area of a polygon.
    private static double calculatePolygonArea(Position[][] polygon) {
        double area = 0.0;
        if (polygon != null && polygon.length > 0) {
            // Ring 0 is the outer boundary and every later ring is a hole. Holes are subtracted by
            // magnitude whatever their winding. A null or empty polygon gives 0.
            area = Math.abs(calculatePolygonRingArea(polygon[0]));
            for (int i = 1, ln = polygon.length; i < ln; i++) {
                area -= Math.abs(calculatePolygonRingArea(polygon[i]));
            }
        }

        return area;
    }

    //Calculates the Area of a polygon ring.
    private static double calculatePolygonRingArea(Position[] coordinates) {
        int i, j, k, length;
        double area = 0.0;
        // Fewer than three positions enclose no area and give 0.
        if (coordinates.length >= 3) {
            length = coordinates.length;

            // A closed ring, whose last position repeats the first, gives the same sum as the open
            // ring. Its two wrap-around terms add up to the one term centred on the first vertex.
            for (i = 0; i < length; i++) {
                //The middle and upper indices wrap around to the start of the ring.
                if (i == length - 2) {
                    j = length - 1;
                    k = 0;
                } else if (i == length - 1) {
                    j = 0;
                    k = 1;
                } else {
                    j = i + 1;
                    k = i + 2;
                }

                // This is one term of the spherical ring area, (lon[k] - lon[i]) * sin(lat[j]) in
                // radians. The terms are summed around the ring and scaled by R^2/2 below. The
                // sign follows the ring's winding, so callers take the absolute value.
                area += (MapMath.toRadians(coordinates[k].getLongitude()) - MapMath.toRadians(coordinates[i].getLongitude())) * Math.sin(MapMath.toRadians(coordinates[j].getLatitude()));
            }

            // R is the semi-major axis, so the Earth is treated as a sphere of radius 6378137 m.
            // R^2/2 is about 2.03e13 square meters per unit of the sum.
            area = (area * EARTH_RADIUS_SEMI_MAJOR_AXIS * EARTH_RADIUS_SEMI_MAJOR_AXIS / 2);
        }

        return area;
    }

    //Clamps a value to the range [min, max].
    private static double clip(double value, double min, double max) {
        return Math.min(Math.max(value, min), max);
    }

    /**
     * Returns true if bounds contains a geographic position, otherwise false.
     *
     * @param bounds   The bounding box to check.
     * @param position The geographic position to check.
     * @return True if the the geographic position is within the bounding box, otherwise false.
     */
    public static boolean containsPosition(BoundingBox bounds, Position position) {

        // Comparing the distance from the center with half the width and height handles boxes that
        // cross the antimeridian without splitting them.
        Position positionBoundsCenter = getCenter(bounds);
        double latDiff = Math.abs(positionBoundsCenter.getLatitude() - position.getLatitude());
        double lonDiff = Math.abs(positionBoundsCenter.getLongitude() - position.getLongitude());

        // Longitude differences over 180 are measured the short way round. Example: a box from 170
        // to -170 has center 180 and width 20. Position -175 differs by 355, which becomes 5,
        // within the half width of 10.
        if (lonDiff > 180.0) {
            lonDiff = 360.0 - lonDiff;
        }

        // The 1e-8 degree margin, about 1 mm, keeps positions lying exactly on an edge inside
        // despite rounding in the center and width.
        return latDiff <= (getHeight(bounds) / 2.0 + 1.0E-8D) && lonDiff <= (getWidth(bounds) / 2.0 + 1.0E-8D);
    }

    /**
     * Converts an acceleration value from one unit to another.
     *
     * @param acceleration    The acceleration to convert.
     * @param originalUnits   The units of the source acceleration.
     * @param convertedUnits  The desired units of the converted acceleration.
     * @return The converted acceleration.
     */
    public static double convertAcceleration(double acceleration, String originalUnits, String convertedUnits) {
        return convertAcceleration(acceleration, originalUnits, convertedUnits, -1);
    }

    /**
     * Converts an acceleration value from one unit to another.
     *
     * @param acceleration    The acceleration to convert.
     * @param originalUnits   The units of the source acceleration.
     * @param convertedUnits  The desired units of the converted acceleration.
     * @param precision       The maximum number of decimal places to round the resulting value to.
     * @return The converted acceleration.
     */
    public static double convertAcceleration(double acceleration, String originalUnits, String convertedUnits, int precision) {
        String originNorm = normalizeAccelerationUnit(originalUnits);
        String convertedNorm = normalizeAccelerationUnit(convertedUnits);

        // Step one converts into meters per second squared by dividing by the number of source
        // units per m/s^2. Step two multiplies by the target's count. Unknown units, and
        // metersPerSecondSquared itself, match no case and pass through. Example: 3.6 km/h/s / 3.6
        // = 1 m/s^2, then * 0.1019716212978 gives about 0.102 g.
        switch (originNorm) {
            case "kilometersPerHourSecond": // km/h/s -> m/s^2
                acceleration = acceleration / 3.6;
                break;
            case "milesPerHourSecond": // mi/h/s -> m/s^2
                acceleration = acceleration / 2.236936292054;
                break;
            case "knotsPerSecond": // kt/s -> m/s^2
                acceleration = acceleration / 1.943844492441;
                break;
            case "standardGravity": // g -> m/s^2
                acceleration = acceleration / 0.1019716212978;
                break;
            case "kilometersPerSecondSquared": // km/s^2 -> m/s^2
                acceleration = acceleration / 0.001;
                break;
            case "milesPerSecondSquared": // mi/s^2 -> m/s^2
                acceleration = acceleration / 0.000621371192;
                break;
            case "feetPerSecondSquared": // ft/s^2 -> m/s^2
                acceleration = acceleration / 3.280839895012;
                break;
            case "yardsPerSecondSquared": // yd/s^2 -> m/s^2
                acceleration = acceleration / 1.093613298338;
                break;
            default:
                break;
        }

        switch (convertedNorm) {
            case "kilometersPerHourSecond": // m/s^2 -> km/h/s
                acceleration = acceleration * 3.6;
                break;
            case "milesPerHourSecond": // m/s^2 -> mi/h/s
                acceleration = acceleration * 2.236936292054;
                break;
            case "knotsPerSecond": // m/s^2 -> kt/s
                acceleration = acceleration * 1.943844492441;
                break;
            case "standardGravity": // m/s^2 -> g
                acceleration = acceleration * 0.1019716212978;
                break;
            case "kilometersPerSecondSquared": // m/s^2 -> km/s^2
                acceleration = acceleration * 0.001;
                break;
            case "milesPerSecondSquared": // m/s^2 -> mi/s^2
                acceleration = acceleration * 0.000621371192;
                break;
            case "feetPerSecondSquared": // m/s^2 -> ft/s^2
                acceleration = acceleration * 3.280839895012;
                break;
            case "yardsPerSecondSquared": // m/s^2 -> yd/s^2
                acceleration = acceleration * 1.093613298338;
                break;
            default:
                break;
        }

        return precision(acceleration, precision);
    }

    /**
     * Converts an area value from one unit to another.
     *
     * @param area            The area to convert.
     * @param originalUnits   The units of the source area.
     * @param convertedUnits  The desired units of the converted area.
     * @return The converted area.
     */
    public static double convertArea(double area, String originalUnits, String convertedUnits) {
        return convertArea(area, originalUnits, convertedUnits, -1);
    }

    /**
     * Converts an area value from one unit to another.
     *
     * @param area            The area to convert.
     * @param originalUnits   The units of the source area.
     * @param convertedUnits  The desired units of the converted area.
     * @param precision       The maximum number of decimal places to round the resulting value to.
     * @return The converted area.
     */
    public static double convertArea(double area, String originalUnits, String convertedUnits, int precision) {
        String originNorm = normalizeAreaUnits(originalUnits);
        String convertedNorm = normalizeAreaUnits(convertedUnits);

        // Area goes through square meters. It is multiplied by the square meters in one source
        // unit, then divided by those in one target unit. Example: 2 hectares is 20000 m^2, and
        // dividing by 4046.8564224 gives about 4.942 acres.
        switch (originNorm) {
            case "acres": // ac -> m^2
                area *= 4046.8564224;
                break;
            case "hectares": // ha -> m^2
                area *= 10000;
                break;
            case "squareFeet": // ft^2 -> m^2
                area *= 0.09290304;
                break;
            case "squareKilometers": // km^2 -> m^2
                area *= 1000000;
                break;
            case "squareMiles": // mi^2 -> m^2
                area *= 2590000;
                break;
            case "squareYards": // yd^2 -> m^2
                area *= 0.83612736;
                break;
            default:
                break;
        }

        switch (convertedNorm) {
            case "acres": // m^2 -> ac
                area /= 4046.8564224;
                break;
            case "hectares": // m^2 -> ha
                area /= 10000;
                break;
            case "squareFeet": // m^2 -> ft^2
                area /= 0.09290304;
                break;
            case "squareKilometers": // m^2 -> km^2
                area /= 1000000;
                break;
            case "squareMiles": // m^2 -> mi^2
                area /= 2590000;
                break;
            case "squareYards": // m^2 -> yd^2
                area /= 0.83612736;
                break;
            default:
                break;
        }

        return precision(area, precision);
    }

    /**
     * Converts a distance measurement from a source unit of measure to a target distance unit of measure.
     *
     * @param distance          The distance to convert.
     * @param originalUnits     The units of the source measurement.
     * @param convertedUnits    The desired units of the converted measurement.
     * @return double - The converted distance measurement.
     */
    public static double convertDistance(double distance, String originalUnits, String convertedUnits) {
        String originNorm = normalizeDistanceUnit(originalUnits);
        String convertedNorm = normalizeDistanceUnit(convertedUnits);

        // Distances go through kilometers. The constants count units per kilometer, so dividing
        // converts into kilometers and multiplying converts out; "kilometers" matches no case and
        // passes through. Example: 5000 meters / 1000 = 5 km, and 5 * 0.62137119 is about 3.107
        // miles.
        switch (originNorm) {
            case "meters":
                distance = distance / CONVERSION_FACTOR_METERS_KILO;
                break;
            case "feet":
                distance = distance / CONVERSION_FACTOR_FEET_KILO;
                break;
            case "miles":
                distance = distance / CONVERSION_FACTOR_MILES_KILO;
                break;
            case "yards":
                distance = distance / CONVERSION_FACTOR_YARDS_KILO;
                break;
            case "nauticalMiles":
                distance = distance / CONVERSION_FACTOR_NAUT_MILES_KILO;
                break;
            default:
                break;
        }
        switch (convertedNorm) {
            case "meters":
                distance = distance * CONVERSION_FACTOR_METERS_KILO;
                break;
            case "feet":
                distance = distance * CONVERSION_FACTOR_FEET_KILO;
                break;
            case "miles":
                distance = distance * CONVERSION_FACTOR_MILES_KILO;
                break;
            case "yards":
                distance = distance * CONVERSION_FACTOR_YARDS_KILO;
                break;
            case "nauticalMiles":
                distance = distance * CONVERSION_FACTOR_NAUT_MILES_KILO;
                break;
            default:
                break;
        }

        return distance;
    }

    /**
     * Converts a distance measurement from a source unit of measure to a target distance unit of measure.
     *
     * @param distance          The distance to convert.
     * @param originalUnits     The units of the source measurement.
     * @param convertedUnits    The desired units of the converted measurement.
     * @param precision         The maximum number of decimal places to round the resulting value to.
     * @return double - The converted distance measurement.
     */
    public static double convertDistance(double distance, String originalUnits, String convertedUnits, int precision) {
        double temp = convertDistance(distance, originalUnits, convertedUnits);

        // Only a precision above 0 rounds here, so 0 leaves the value unrounded, while the other
        // converters round to a whole number at 0. A negative precision is ignored in both.
        if (precision > 0) {
            temp = round_value(temp, precision);
        }

        return temp;
    }

    /**
     * Converts a speed value from one unit to another.
     *
     * @param speed           The speed to convert.
     * @param originalUnits   The units of the source speed.
     * @param convertedUnits  The desired units of the converted speed.
     * @return The converted speed.
     */
    public static double convertSpeed(double speed, String originalUnits, String convertedUnits) {
        return convertSpeed(speed, originalUnits, convertedUnits, -1);
    }

    /**
     * Converts a speed value from one unit to another.
     *
     * @param speed           The speed to convert.
     * @param originalUnits   The units of the source speed.
     * @param convertedUnits  The desired units of the converted speed.
     * @param precision       The maximum number of decimal places to round the resulting value to.
     * @return The converted speed.
     */
    public static double convertSpeed(double speed, String originalUnits, String convertedUnits, int precision) {
        String originNorm = normalizeSpeedUnit(originalUnits);
        String convertedNorm = normalizeSpeedUnit(convertedUnits);

        // Speeds go through kilometers per hour. Each factor is km/h per source unit, so
        // "kilometersPerHour" matches no case and passes through. Example: 10 m/s * 3.6 = 36 km/h,
        // and 36 / 1.852 is about 19.44 knots.
        switch (originNorm) {
            case "metersPerSecond": // m/s -> km/h
                speed = speed * 3.6;
                break;
            case "feetPerSecond": // ft/s -> km/h
                speed = speed * 1.09728;
                break;
            case "milesPerHour": // mph -> km/h
                speed = speed * 1.6093;
                break;
            case "knots": // kn -> km/h
                speed = speed * 1.852;
                break;
            // Mach is taken as a fixed 1234.8 km/h.
            case "mach":
                speed = speed * 1234.8;
                break;
            default:
                break;
        }

        switch (convertedNorm) {
            case "metersPerSecond": // km/h -> m/s
                speed = speed / 3.6;
                break;
            case "feetPerSecond": // km/h -> ft/s
                speed = speed / 1.09728;
                break;
            case "milesPerHour": // km/h -> mph
                speed = speed / 1.6093;
                break;
            case "knots": // km/h -> kn
                speed = speed / 1.852;
                break;
            case "mach":
                speed = speed / 1234.8;
                break;
            default:
                break;
        }

        return precision(speed, precision);
    }

    /**
     * Converts a timespan from one time unit to another.
     *
     * @param time    The timespan to convert.
     * @param from    The units of the source timespan.
     * @param to      The desired units of the converted timespan.
     * @return The converted timespan.
     */
    public static double convertTimespan(double time, String from, String to) {
        return convertTimespan(time, from, to, -1);
    }

    /**
     * Converts a timespan from one time unit to another.
     *
     * @param time            The timespan to convert.
     * @param originalUnits   The units of the source timespan.
     * @param convertedUnits  The desired units of the converted timespan.
     * @param precision       The maximum number of decimal places to round the resulting value to.
     * @return The converted timespan.
     */
    public static double convertTimespan(double time, String originalUnits, String convertedUnits, int precision) {
        String originNorm = normalizeTimeUnit(originalUnits);
        String convertedNorm = normalizeTimeUnit(convertedUnits);

        // Times go through seconds, and unknown units count as seconds. Example: 90 minutes is
        // 5400 s, and 5400 / 3600 is 1.5 hours.
        switch (originNorm) {
            case "ms":
                time = time / 1000.0;
                break;
            case "minutes":
                time = time * 60.0;
                break;
            case "hours":
                time = time * 3600.0;
                break;
            case "days":
                time = time * 86400.0;
                break;
            default: // seconds
                break;
        }

        switch (convertedNorm) {
            case "ms":
                time = time * 1000.0;
                break;
            case "minutes":
                time = time / 60.0;
                break;
            case "hours":
                time = time / 3600.0;
                break;
            case "days":
                time = time / 86400.0;
                break;
            default: // seconds
                break;
        }

        return precision(time, precision);
    }

    /**
     * Checks if a bounding box crosses the antimeridian.
     *
     * @param bounds      The bounding box to check.
     * @return True if the normalized east longitude is less than the normalized west longitude.
     */
    public static boolean crossesAntimeridian(BoundingBox bounds) {
        // Equal east and west count as not crossing. Example: west 170, east -170 crosses, while
        // west -170, east 170 does not.
        return MapMath.normalizeLongitude(bounds.east()) - MapMath.normalizeLongitude(bounds.west()) < 0.0;
    }

    /**
     * Calculates a bounding box that contains the entirety of any type of data object. The data can be a Geometry, Feature, FeatureCollection, GeometryCollection, or an Array of these types.
     * @param data The data object to generate a bounding box for.
     * @param <T> The type of the data object.
     * @return A bounding box that contains all of the input data object. If no data is provided, null is returned.
     */
    public static <T> BoundingBox fromData(T data) {
        BoundingBox bbox = null;

        if (data != null) {

            // Check if a bbox has already been provided.
            if (data instanceof GeoJson && ((GeoJson) data).bbox() != null) {
                return ((GeoJson) data).bbox();
            }

            if (data instanceof FeatureCollection) {
                // The provided data is a feature collection.
                return fromData(((FeatureCollection) data).features());

            } else if (data instanceof Feature) {
                // The provided data is a feature.
                return fromData(((Feature) data).geometry());

            } else if (data instanceof GeometryCollection) {
                // The provided data is a geometry collection.
                return fromData(((GeometryCollection) data).geometries());

            } else if (data instanceof Point) {
                // The provided data is a point.
                Point point = (Point) data;
                // A point with fewer than two coordinates yields no box and falls through to null.
                if (point.coordinates().size() >= 2) {
                    return BoundingBox.fromLngLats(point.longitude(), point.latitude(), point.longitude(), point.latitude());
                }
            } else if (data instanceof LineString) {
                // The provided data is a line string.
                Position[] positions = getPositions(((LineString) data).coordinates());
                return fromPositions(positions);
            } else if (data instanceof MultiPoint) {
                // The provided data is a multi point.
                MultiPoint multiPoint = (MultiPoint) data;
                Position[] positions = getPositions(multiPoint.coordinates());
                return fromPositions(positions);
            } else if (data instanceof Polygon) {
                Polygon polygon = (Polygon)data;
                bbox = fromPoints(polygon.coordinates());
                if (bbox != null) {
                    return bbox;
                }
            } else if (data instanceof MultiLineString) {
                bbox = fromPoints(((MultiLineString)data).coordinates());
                if (bbox != null) {
                    return bbox;
                }
            } else if (data instanceof MultiPolygon) {
                MultiPolygon mPolygon = (MultiPolygon)data;
                List<List<List<Point>>> coordinates = mPolygon.coordinates();
                // Each ring of each polygon is bounded separately and merged with merge(), which
                // keeps the antimeridian handling.
                if(coordinates != null && coordinates.size() > 0) {
                    for(int ix1=0, ln1=coordinates.size(); ix1 < ln1; ix1++) {
                        for(int ix2=0, ln2=coordinates.get(ix1).size(); ix2 < ln2; ix2++) {
                            Position[] positions = getPositions(coordinates.get(ix1).get(ix2));
                            BoundingBox tempBbox = fromPositions(positions);
                            if(tempBbox != null) {
                                if(bbox == null) {
                                    bbox = tempBbox;
                                } else {
                                    bbox = merge(bbox, tempBbox);
                                }
                            }
                        }
                    }
                }
            }
        }

        // This returns null for null input, for unsupported types and for geometries that yield no
        // positions.
        return bbox;
    }

    /**
     * Bounds each element and merges the results. Null elements and elements without a box are
     * skipped, and a null or empty list gives null.
     */
    public static <T> BoundingBox fromData(List<T> datas) {
        BoundingBox bbox = null;

        if(datas != null && datas.size() > 0) {
            for (T object : datas) {
                BoundingBox tempBbox = fromData(object);
                if(tempBbox != null) {
                    if(bbox == null) {
                        bbox = tempBbox;
                    } else {
                        bbox = merge(bbox, tempBbox);
                    }
                }
            }
        }

        return bbox;
    }

    /**
     * Bounds each array element and merges the results. Null elements and elements without a box
     * are skipped, and a null or empty array gives null.
     */
    public static <T> BoundingBox fromData(T[] datas) {
        BoundingBox bbox = null;

        if(datas != null && datas.length > 0) {
            for (T object : datas) {
                BoundingBox tempBbox = fromData(object);
                if(tempBbox != null) {
                    if(bbox == null) {
                        bbox = tempBbox;
                    } else {
                        bbox = merge(bbox, tempBbox);
                    }
                }
            }
        }

        return bbox;
    }

    /**
     * Creates a bounding box based on a center point and width and height values in degrees.
     * @param center The center point for the bounding box.
     * @param width The width of the bounding box.
     * @param height The height of the bounding box.
     * @return A bounding box.
     */
    public static BoundingBox fromDimensions(Position center, double width, double height) {
        double west, east, north, south;

        double longitude = center.getLongitude();
        double latitude = center.getLatitude();
        double halfHeight = height / 2.0;
        double halfWidth = width / 2.0;

        // Latitudes are clamped to ±85.5, half a degree past the render band, not folded.
        // Longitudes are normalized, so a box straddling 180 comes out with east < west. Example:
        // center longitude 175 and width 20 give west 165 and east -175.
        north = Math.min(Math.max(latitude + halfHeight, MIN_LATITUDE_RENDER-0.5), MAX_LATITUDE_RENDER+0.5);
        south = Math.min(Math.max(latitude - halfHeight, MIN_LATITUDE_RENDER - 0.5), MAX_LATITUDE_RENDER + 0.5);
        east = normalizeLongitude(longitude + halfWidth);
        west = normalizeLongitude(longitude - halfWidth);

        return BoundingBox.fromLngLats(west, south, east, north);
    }

    /**
     * Bounds each ring or line separately and merges the results. Null or empty input gives null.
     */
    private static BoundingBox fromPoints(List<List<Point>> points) {
        BoundingBox bbox = null;

        if (points != null && points.size() > 0) {
            for (int ix = 0, ln = points.size(); ix < ln; ix++) {
                Position[] positions = getPositions(points.get(ix));
                BoundingBox tempBbox = fromPositions(positions);
                if (tempBbox != null) {
                    if (bbox == null) {
                        bbox = tempBbox;
                    } else {
                        bbox = merge(bbox, tempBbox);
                    }
                }
            }
        }

        return bbox;
    }

    /**
     * Creates a bounding box that contains an array of geographic positions.
     * @param coordinates The array of geographic positions that must fit within the bounding box.
     * @return A bounding box that contains the provided positions.
     *         If the coordinates provided contains no valid positions the method returns null.
     */
    public static BoundingBox fromPositions(Position[] coordinates) {
        BoundingBox bbox = null;
        Double south = null, west = null, north = null, east = null;
        // Positions are read from the end of the array backwards. Null entries are skipped, and
        // only the first "after" slots of longitudes are filled, so the sort and the gap search
        // below must stay within that prefix. Latitudes and longitudes are normalized before use.
        // The array itself must not be null.
        int index = coordinates.length;
        Double[] longitudes = new Double[index];
        int after = 0;

        while (index != 0) {
            Position position = coordinates[--index];
            Double longitude;

            if (position != null) {
                Double latitude = normalizeLatitude(position.getLatitude());
                north = north == null ? latitude : Math.max(north, latitude);
                south = south == null ? latitude : Math.min(south, latitude);
                longitude = normalizeLongitude(position.getLongitude());
                longitudes[after] = longitude;
                after++;
            }
        }

        // The box spans the complement of the widest empty arc between the sorted longitudes. The
        // wrap-around gap, from the largest longitude past 180 to the smallest, is the starting
        // candidate and wins ties. So when both are equally tight, a box that does not cross the
        // antimeridian is kept.
        if (after > 0) {
            //Sort the longitudes
            Arrays.sort(longitudes, 0, after);

            double delta = longitudes[0] + 360.0 - longitudes[after - 1];
            int index2 = 0;

            for (int i = 1; i < after; i++) {
                double delta2 = longitudes[i] - longitudes[i - 1];

                if (delta2 > delta) {
                    delta = delta2;
                    index2 = i;
                }
            }

            // West is the longitude just after the widest gap and east the one just before it.
            // Example: longitudes 170 and -170 sort to [-170, 170]. The wrap gap is 20 and the
            // inner gap is 340, so west = 170 and east = -170, a box crossing the antimeridian
            // with a width of 20 degrees.
            west = longitudes[index2];
            east = index2 == 0 ? longitudes[after - 1] : longitudes[index2 - 1];
        }

        // An empty array, or one holding only null entries, leaves these values null, and null is
        // returned.
        if (west != null && south != null && east != null && north != null) {
            //Create the bounding box from the west, east, north and south values.
            bbox = BoundingBox.fromLngLats(west, south, east, north);
        }

        return bbox;
    }

    /**
     * Ensures the east longitude of a bounding box is not less than its west longitude by shifting it in steps of 360 degrees.
     * @param bbox The bounding box to generate a safe version of.
     * @return A safe version of the bounding box.
     */
    public static BoundingBox generateSafeBounds(BoundingBox bbox) {
        if (bbox != null) {
            double south = bbox.south();
            double west = bbox.west();
            double north = bbox.north();
            double east = bbox.east();

            // The resulting east may exceed 180. Example: west 170 and east -170 become west 170
            // and east 190.
            while (west > east) {
                east += 360;
            }

            return BoundingBox.fromLngLats(west, south, east, north);
        }

        return bbox;
    }

    /**
     * Calculates an acceleration from an initial velocity, a distance and a time.
     *
     * @param initialVelocity       Initial velocity in meters per second.
     * @param distance              Distance in meters.
     * @param time                  Time in seconds.
     * @return The acceleration in meters per second squared.
     */
    public static double getAcceleration(double initialVelocity, double distance, double time) {
        return getAcceleration(initialVelocity, distance, time, "metersPerSecond", "meters", "seconds", "metersPerSecondSquared", -1);
    }

    /**
     * Calculates an acceleration from an initial velocity, a distance and a time.
     *
     * @param initialVelocity       Initial velocity.
     * @param distance              Distance travelled.
     * @param time                  Time taken.
     * @param velocityOriginUnits   The units of the initial velocity.
     * @param distanceOriginUnits   The units of the distance.
     * @param timeOriginUnits       The units of the time.
     * @param converedUnit          The desired units of the acceleration.
     * @param precision             The maximum number of decimal places to round the resulting value to.
     * @return The acceleration in the desired units.
     */
    public static double getAcceleration(double initialVelocity, double distance, double time, String velocityOriginUnits, String distanceOriginUnits, String timeOriginUnits, String converedUnit, int precision) {

        double meters = MapMath.convertDistance(distance, distanceOriginUnits, "meters", -1);
        double seconds = MapMath.convertTimespan(time, timeOriginUnits, "seconds", -1);
        double velocity = MapMath.convertSpeed(initialVelocity, velocityOriginUnits, "metersPerSecond", -1);

        // Solves s = v*t + a*t^2/2 for a. Example: starting at 0 m/s and covering 50 m in 10 s
        // gives (50 - 0) * 2 / 100 = 1 m/s^2.
        double acceleration = ((meters - velocity * seconds) * 2.0) / (seconds * seconds);

        return MapMath.convertAcceleration(acceleration, "metersPerSecondSquared", converedUnit, precision);
    }

    /**
     * Calculates the accelertion for a feature between two key times based on it's recorded properties.
     * @param startFeature The starting feature to measure from.
     * @param endFeature The ending feature to measure to.
     * @param timeUnit The epoch time property of the features. This property's value must be an ISO formatted date string.
     * @return The speed as a double value in meters per second squared.
     */
    public static double getAccelerationFromFeatures(Feature startFeature, Feature endFeature, String timeUnit) {
      return getAccelerationFromFeatures(startFeature, endFeature, timeUnit, null, "metersPerSecond", "metersPerSecondSquared", -1);
    }

    /**
     * Calculates the accelertion for a feature between two key times based on it's recorded properties.
     * @param startFeature The starting feature to measure from.
     * @param endFeature The ending feature to measure to.
     * @param timeUnit The epoch time property of the features. This property's value must be an ISO formatted date string.
     * @param speedUnit The epoch speed property of the features.
     * @param targetSpeedUnit The desired resulting speed units.
     * @param targetAccelerationUnit The desired resulting acceleration units.
     * @param precision The maximum number of decimal places to round the resulting value to.
     * @return The speed as a double value in the targeted result unit type.
     */
    public static double getAccelerationFromFeatures(Feature startFeature, Feature endFeature, String timeUnit, String speedUnit, String targetSpeedUnit, String targetAccelerationUnit, int precision) {
        // Returns NaN unless a time property name is given, both geometries are Points and both
        // time values parse.
        if (timeUnit != null && timeUnit.length() > 0) {
            if (startFeature != null && startFeature.geometry() != null && "Point".equals(startFeature.geometry().type()) &&
                    endFeature != null && endFeature.geometry() != null && endFeature.geometry() != null &&
                    "Point".equals(endFeature.geometry().type())) {

                double timespan = MapMath.getTimespan(startFeature.getStringProperty(timeUnit), endFeature.getStringProperty(timeUnit), "seconds", -1);

                if (!Double.isNaN(timespan)) {
                    double speed1 = 0.0;

                    // speedUnit names a feature property holding a whole-number speed in
                    // targetSpeedUnit units; it is not a unit. With both speeds present, the
                    // result comes from the speed change. With only the start speed, that speed
                    // seeds the distance-based formula below.
                    if (speedUnit != null) {
                        String speedProp1 = startFeature.getStringProperty(speedUnit);
                        String speedProp2 = endFeature.getStringProperty(speedUnit);

                        if (speedProp1 != null) {
                            speed1 = Long.parseLong(speedProp1);

                            if (speedProp2 != null) {
                                try {
                                    return MapMath.getAccelerationFromSpeeds(Long.parseLong(speedProp1), Long.parseLong(speedProp2), timespan, targetSpeedUnit, "seconds", targetAccelerationUnit, precision);
                                } catch(NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    }

                    //Calculate the acceleration between the two points.
                    Position position1 = MapMath.getPosition((Point) startFeature.geometry());
                    Position position2 = MapMath.getPosition((Point) endFeature.geometry());
                    // The distance is the haversine distance between the two points, whatever
                    // route was taken between them.
                    double distance = MapMath.getDistanceTo(position1, position2, "meters");

                    return MapMath.getAcceleration(speed1, distance, timespan, targetSpeedUnit,
                            "meters", "seconds",
                            targetAccelerationUnit, precision);
                }
            }
        }

        return Double.NaN;
    }

    /**
     * Calculates an acceleration from an initial and a final velocity and the time between them.
     *
     * @param initialVelocity    Initial velocity in meters per second.
     * @param finalVelocity      Final velocity in meters per second.
     * @param time               Time in seconds.
     * @return The acceleration in meters per second squared.
     */
    public static double getAccelerationFromSpeeds(double initialVelocity, double finalVelocity, double time) {
        return MapMath.getAccelerationFromSpeeds(initialVelocity, finalVelocity, time, "metersPerSecond", "seconds", "metersPerSecondSquared", -1);
    }

    /**
     * Calculates an acceleration from an initial and a final velocity and the time between them.
     *
     * @param initialVelocity    Initial velocity.
     * @param finalVelocity      Final velocity.
     * @param time               Time taken.
     * @param speedUnit          The units of the velocities.
     * @param timeUnit           The units of the time.
     * @param accelerationUnit   The desired units of the acceleration.
     * @param precision          The maximum number of decimal places to round the resulting value to.
     * @return The acceleration in the desired units.
     */
    public static double getAccelerationFromSpeeds(double initialVelocity, double finalVelocity, double time, String speedUnit, String timeUnit, String accelerationUnit, int precision) {

        double velocity1 = MapMath.convertSpeed(initialVelocity, speedUnit, "metersPerSecond", -1);
        double velocity2 = MapMath.convertSpeed(finalVelocity, speedUnit, "metersPerSecond", -1);
        double seconds = MapMath.convertTimespan(time, timeUnit, "seconds", -1);

        // Example: going from 10 m/s to 20 m/s over 5 s gives 2 m/s^2.
        double acceleration = (velocity2 - velocity1) / seconds;

        return MapMath.convertAcceleration(acceleration, "metersPerSecondSquared", accelerationUnit, precision);
    }

    /**
     * Gets the area of a feature.
     * @param feature A geoJSON feature object.
     * @return The area of the feature in square meters.
     */
    public static double getArea(Feature feature) {
          return (feature != null) ? getArea(feature.geometry(), "squareMeters", -1) : 0;
    }

    /**
     * Gets the area of a feature.
     * @param feature A geoJSON feature object.
     * @param targetUnit The desired measurement units for the returned area.
     * @param precision The maximum number of decimal places to round the resulting value to.
     * @return The area of the feature in the specified units.
     */
    public static double getArea(Feature feature, String targetUnit, int precision) {
       return (feature != null) ? getArea(feature.geometry(), targetUnit, precision) : 0;
    }

    /**
     * Gets the area of a geometry object.
     * @param geometry A geoJSON geometry object.
     * @return The area of the geometry in square meters.
     */
    public static double getArea(Geometry geometry) {
        return getArea(geometry, "squareMeters", -1);
    }

    /**
     * Gets the area of a geometry object.
     * @param geometry A geoJSON geometry object.
     * @param targetUnit The desired measurement units for the returned area.
     * @param precision The maximum number of decimal places to round the resulting value to.
     * @return The area of the geometry in the specified units.
     */
    public static double getArea(Geometry geometry, String targetUnit, int precision) {
        if (geometry != null) {
            double area = 0.0;

            // Only Polygon and MultiPolygon have area. Every other type gives 0 in the target
            // unit.
            switch (geometry.type()) {
                case "Polygon":
                    Polygon poly = (Polygon) geometry;
                    if (poly.coordinates() != null) {
                        area = MapMath.calculatePolygonArea(getPositionsList(poly.coordinates()).toArray(new Position[0][0]));
                    }
                    break;
                case "MultiPolygon":
                    MultiPolygon mPoly = (MultiPolygon) geometry;
                    if (mPoly.coordinates() != null) {
                        int length = mPoly.coordinates().size();
                        for (int i = 0; i < length; i++) {
                            // Each polygon's holes are subtracted within that polygon, and then
                            // the polygons are summed.
                            area += calculatePolygonArea(getPositionsList(mPoly.coordinates().get(i)).toArray(new Position[0][0]));
                        }
                    }
                    break;
            }

            return convertArea(area, "squareMeters", targetUnit, precision);
        }

        return 0.0;
    }

    /**
     * Generates an array of geographic positions representing a cardinal spline that passes through all of the original points.
     *
     * @param points The points to generate the cardinal spline from.
     * @param tension The tension of the spline. The tension value can between -1 and 1.
     * @param segments The number of positions generated for each segment between two points.
     * @param closed Returns if the spline should be a closed path, otherwise false.
     * @return The positions of the spline, or null if fewer than three points are provided.
     */
    public static Position[] getCardinalSpline(Position[] points, double tension, int segments, boolean closed) {
        // Three or more points are required. A segment count of zero or less falls back to 15.
        if (points == null || points.length <= 2) {
            return null;
        }

        if (segments <= 0) {
            segments = 15;
        }

        int coordinatesCount = points.length;

        // The spline works on a padded copy, so the caller's array is not reordered or resized.
        List<Position> coordinates = new ArrayList<>(Arrays.asList(points));

        if (closed) {
            if (Position.areEqual(coordinates.get(0), coordinates.get(coordinatesCount - 1))) { //If closed, ensure the start and end points don't match, if they do delete the end point.
                coordinates.remove(coordinates.size() - 1);
                coordinatesCount--;
            }

            // After padding, a closed path of n distinct points reads [p(n-1), p0 ... p(n-1), p0,
            // p1]. Every segment i -> i+1 thus has neighbours i-1 and i+2 for its tangents, and
            // the last segment returns to p0.
            coordinates.add(0, points[coordinatesCount - 1]); //Move the last point to the start of the coordinates.
            coordinates.add(points[0]);
            coordinates.add(points[1]);
            coordinatesCount++;
        } else {
            // An open path repeats its first and last points, so each end tangent uses the end
            // point itself as the missing neighbour.
            coordinates.add(0, points[0]);
            coordinates.add(points[coordinatesCount - 1]);
        }

        // Each row of C holds the four cubic Hermite basis weights for one parameter t, applied to
        // the start point, end point, start tangent and end tangent. For segments of 2 or more, C
        // has exactly "segments" rows, from t = 0 ([1,0,0,0]) to t = 1 ([0,1,0,0]).
        List<Double[]> C = new ArrayList<>();
        C.add(new Double[]{1.0, 0.0, 0.0, 0.0});

        for (int j = 1; j < segments - 1; j++) {
            double t = j / (double) (segments - 1);
            double t2 = t * t;
            double t3 = t * t2;

            C.add(new Double[]{
                    2 * t3 - 3 * t2 + 1,
                    -2 * t3 + 3 * t2,
                    t3 - 2 * t2 + t,
                    t3 - t2
            });
        }

        C.add(new Double[]{0.0, 1.0, 0.0, 0.0});

        List<Position> locations = new ArrayList<>();

        // Each pair of consecutive points yields "segments" positions. The last position of one
        // pair equals the first of the next, so an open path of n points gives (n - 1) * segments
        // positions and a closed one gives n * segments.
        for (int i = 1; i < coordinatesCount; i++) {
            // A tangent is the chord between the neighbouring points, scaled by tension. A tension
            // of 0 keeps every generated position on the straight segment between the two points.
            double x0 = (coordinates.get(i + 1).getLongitude() - coordinates.get(i - 1).getLongitude()) * tension;
            double y0 = (coordinates.get(i + 1).getLatitude() - coordinates.get(i - 1).getLatitude()) * tension;

            double x1 = (coordinates.get(i + 2).getLongitude() - coordinates.get(i).getLongitude()) * tension;
            double y1 = (coordinates.get(i + 2).getLatitude() - coordinates.get(i).getLatitude()) * tension;

            for (int j = 0; j < segments; j++) {
                double xF = C.get(j)[0] * coordinates.get(i).getLongitude() + C.get(j)[1] * coordinates.get(i + 1).getLongitude() + C.get(j)[2] * x0 + C.get(j)[3] * x1;
                double yF = C.get(j)[0] * coordinates.get(i).getLatitude() + C.get(j)[1] * coordinates.get(i + 1).getLatitude() + C.get(j)[2] * y0 + C.get(j)[3] * y1;

                // Only latitude is clipped to the ±85 render band. Longitude is not normalized.
                locations.add(new Position(xF, clip(yF, MIN_LATITUDE_RENDER, MAX_LATITUDE_RENDER)));
            }
        }

        return locations.toArray(new Position[locations.size()]);
    }

    /**
     * Returns the center point of a bounding box.
     * @param bounds The bounding box to get the center point of.
     * @return The center point of the provided bounding box.
     */
    public static Position getCenter(BoundingBox bounds) {
        double east = MapMath.normalizeLongitude(bounds.east());
        double west = MapMath.normalizeLongitude(bounds.west());
        // When east < west the box crosses the antimeridian, so east is shifted by 360 before
        // averaging. Example: west 170 and east -170 give (170 + 190) / 2 = 180.
        double longitude = MapMath.normalizeLongitude((east < west) ? (west + (east + 360.0)) / 2.0 : (west + east) / 2.0);
        double latitude = MapMath.normalizeLatitude((MapMath.normalizeLatitude(bounds.south()) + MapMath.normalizeLatitude(bounds.north())) / 2.0);

        return new Position(longitude, latitude);
    }

    /**
     * Finds the closest point on a geometry from a given point.
     * @param from The from point to calculate the closest point to.
     * @param geometry The geometry to calculate the closest point on.
     * @return A Point feature representing the closest point on the geometry from the fromPoint. The distance in meters between the point and the fromPoint is also included in the properties of the returned feature.
     */
    public static Feature getClosestPointOnGeometry(Position from, Geometry geometry) {
        //Convert from point to pixel coordinate at max level of zoom.
        Pixel fromPixel = MapMath.mercatorPositionsToPixels(new Position[]{from}, 22)[0];

        List<Position[]> positions = new ArrayList<>();

        Feature closestPoint = null;
        double shortestDistance = Double.POSITIVE_INFINITY;
        // Polygons and multipolygons are searched along their rings, so a position inside a
        // polygon gets the distance to its nearest edge, not zero. Geometry types not listed here,
        // such as GeometryCollection, give null.
        if (geometry instanceof Point) {
            Point point = ((Point) geometry);
            List<Double> coordinates = point.coordinates();
            positions.add(new Position[]{new Position(coordinates.get(0),  coordinates.get(1))});
        } else if (geometry instanceof MultiPoint) {
            Position[] pointPositions = getPositions(((MultiPoint)geometry).coordinates());

            // MultiPoint positions are compared directly by haversine distance and leave the
            // positions list empty, so the path loop below is skipped.
            for (Position pos : pointPositions) {
                double distance = getDistanceTo(from, pos);
                if (distance < shortestDistance) {
                    shortestDistance = distance;

                    JsonObject properties = new JsonObject();
                    properties.addProperty("distance", distance);
                    closestPoint = Feature.fromGeometry(getPoint(pos), properties);
                }
            }
        } else if (geometry instanceof LineString) {
            positions.add(getPositions(((LineString) geometry).coordinates()));
        } else if (geometry instanceof Polygon) {
            positions = getPositionsList(((Polygon) geometry).coordinates());
        } else if (geometry instanceof MultiPolygon) {
            List<List<List<Point>>> multiPolygon = ((MultiPolygon) geometry).coordinates();

            if (multiPolygon.size() > 0) {
                positions = getPositionsList(multiPolygon.get(0));
            }

            //Add any other polygons coordinates to the list.
            for (int i = 1, len = multiPolygon.size(); i < len; i++) {
                positions.addAll(getPositionsList(multiPolygon.get(i)));
            }
        } else if (geometry instanceof MultiLineString) {
            positions = getPositionsList(((MultiLineString) geometry).coordinates());
        }

        //Calculate our the closest positions
        if (!positions.isEmpty()) {
            for (int i = 0, len = positions.size(); i < len; i++) {
                Feature tempFeature = closestPointOnPath(from, fromPixel, positions.get(i));

                Number num = tempFeature == null ? null : tempFeature.getNumberProperty("distance");

                // shortestDistance is shared with the MultiPoint branch, and only a strictly
                // closer result replaces the current feature.
                if (num != null && num.doubleValue() < shortestDistance) {
                    shortestDistance = num.doubleValue();
                    closestPoint = tempFeature;
                }
            }
        }

        return closestPoint;
    }

    /**
     * Finds the closest point on a path from a given point.
     * @param from The from point to calculate the closest point to.
     * @param fromPixel The from point as a pixel at zoom level 22.
     * @param path The path to calculate the closest point on.
     * @return A Point feature representing the closest point on the path from the fromPoint. The distance in meters between the point and the fromPoint is also included in the properties of the returned feature.
     */
    private static Feature closestPointOnPath(Position from, Pixel fromPixel, Position[] path) {

        // A path of two or more positions is searched segment by segment, a single position is its
        // own answer, and a null or empty path gives null.
        if (path != null && path.length >= 2) {
            // Segments are measured as straight lines in Mercator pixel space at zoom 22, not as
            // great circles. Only the reported distance is a haversine distance in meters.
            Pixel[] pixels = mercatorPositionsToPixels(path, 22);
            int coordinatesLength = pixels.length - 1;
            Pixel closestPixelPoint = null;
            double closestDistance = Double.POSITIVE_INFINITY;

            for (int index = 0; index < coordinatesLength; index++) {
                //Calculate the closest pixel point on the line segment.
                Pixel closestPoint = closestPixelOnLineSegment(fromPixel, pixels[index], pixels[index + 1]);
                //Calculate the distance from the given pixel point to the line segment.
                double distance = Pixel.getDistance(fromPixel, closestPoint);

                // The strict < keeps the first segment when two are equally close.
                if (distance < closestDistance) {
                    closestDistance = distance;
                    closestPixelPoint = closestPoint;
                }
            }

            if (closestPixelPoint != null) {
                //Convert the closest pixel point back to a position and return.
                Position closestPositionPoint = mercatorPixelsToPositions(new Pixel[]{closestPixelPoint}, 22)[0];

                JsonObject properties = new JsonObject();
                properties.addProperty("distance", MapMath.getDistanceTo(from, closestPositionPoint));

                return Feature.fromGeometry(getPoint(closestPositionPoint), properties);
            }
        } else if(path != null && path.length == 1){
            //A single position is the closest point itself.
            JsonObject properties = new JsonObject();
            properties.addProperty("distance", MapMath.getDistanceTo(from, path[0]));

            return Feature.fromGeometry(getPoint(path[0]), properties);
        }

        return null;
    }

    //Calculates the closest pixel on a line segment from a point.
    private static Pixel closestPixelOnLineSegment(Pixel point, Pixel v, Pixel w) {
        // A zero-length segment has no direction, and returning v avoids dividing by zero below.
        if (v.x == w.x && v.y == w.y) {
            return v;
        }

        // t is the projection of the point onto the line through v and w, as a fraction of the
        // segment, and is clamped to [0, 1] below. Every product is taken in double because zoom
        // 22 coordinates reach 2^31, and a sum of two squared differences can exceed the long
        // range. Example: v = (0,0), w = (10,0) and point (3,5) give t = 30 / 100 = 0.3 and pixel
        // (3, 0).
        double t = ((double) (point.x - v.x) * (w.x - v.x) + (double) (point.y - v.y) * (w.y - v.y)) / ((double) (w.x - v.x) * (w.x - v.x) + (double) (w.y - v.y) * (w.y - v.y));

        if (t < 0) {
            return v;
        } else if (t > 1) {
            return w;
        }

        return new Pixel((long)(v.x + (w.x - v.x) * t), (long)(v.y + (w.y - v.y) * t));
    }

    /**
     * Computes a minimum convex hull from many points.
     * @param feature The feature come up with a conves hull for.
     * @return A polygon that represents the minimum convex hull.
     */
    public static Polygon getConvexHull(Feature feature) {
        return getConvexHull(getPositions(feature));
    }

    /**
     * Computes a minimum convex hull from many points.
     * @param features The collections of features to come up with a conves hull for.
     * @return A polygon that represents the minimum convex hull.
     */
    public static Polygon getConvexHull(FeatureCollection features) {
        return getConvexHull(getPositions(features));
    }

    /**
     * Computes a minimum convex hull from many points.
     * @param geometry The geometry to calculate a convex hull from.
     * @return A polygon that represents the minimum convex hull.
     */
    public static Polygon getConvexHull(Geometry geometry) {
        return getConvexHull(getPositions(geometry));
    }

    /**
     * Computes a minimum convex hull from many points.
     * @param geometry The geometry collection to calculate a convex hull from.
     * @return A polygon that represents the minimum convex hull.
     */
    public static Polygon getConvexHull(GeometryCollection geometry) {
        return getConvexHull(getPositions(geometry));
    }

    /**
     * Computes a minimum convex hull from many points.
     * @param points The collection of points to use to calculate a convex hull.
     * @return A polygon that represents the minimum convex hull or null if no valid input points are provided.
     */
    public static Polygon getConvexHull(Position[] points) {
        // Null or empty input gives null. Longitude is treated as a flat axis, so points on both
        // sides of 180 give a hull stretching across the 0 meridian.
        if (points == null || points.length == 0) {
            return null;
        }

        Position temp;

        // Every position is normalized in place, so the caller's Position objects are changed, and
        // the sort below reorders the caller's array.
        for (int i = 0; i < points.length; i++) {
            temp = points[i];

            temp.setLongitude(normalizeLongitude(temp.getLongitude()));
            temp.setLatitude(normalizeLatitude(temp.getLatitude()));

            points[i] = temp;
        }

        // Sort points lexicographically
        Arrays.sort(points, (p1, p2) -> Double.compare(p1.getLongitude(), p2.getLongitude()) == 0 ?
                Double.compare(p1.getLatitude(), p2.getLatitude()) :
                Double.compare(p1.getLongitude(), p2.getLongitude()));

        // Build lower hull
        ArrayList<Position> lower = new ArrayList<>();
        for (Position p : points) {
            // Popping while the turn is not counter-clockwise (<= 0) also drops collinear points,
            // so only corner vertices stay on the hull.
            while (lower.size() >= 2 && _cross(lower.get(lower.size() - 2), lower.get(lower.size() - 1), p) <= 0) {
                lower.remove(lower.size() - 1);
            }
            lower.add(p);
        }

        // Build upper hull
        ArrayList<Position> upper = new ArrayList<Position>();
        // The upper half walks the same sorted points from right to left under the same rule.
        for (int i = points.length - 1; i >= 0; i--) {
            while (upper.size() >= 2 && _cross(upper.get(upper.size() - 2), upper.get(upper.size() - 1), points[i]) <= 0) {
                upper.remove(upper.size() - 1);
            }
            upper.add(points[i]);
        }

        // The upper half starts with the rightmost point, which already ends the lower half, and
        // ends with the leftmost point, which starts it. The joined list therefore repeats the
        // rightmost point once and closes the ring on the first position.
        lower.addAll(upper);

        List<Point> coordinates = MapMath.getPointsList(lower);
        List<List<Point>> polyCoordinates = new ArrayList<>();
        polyCoordinates.add(coordinates);

        return Polygon.fromLngLats(polyCoordinates);
    }

    /**
     * Computes a minimum convex hull from many points.
     * @param points The collections of geometries to use to calculate a convex hull.
     * @return A polygon that represents the minimum convex hull or null if no valid input points are provided.
     */
    public static Polygon getConvexHull(Feature[] points) {
        return getConvexHull(getPositions(points));
    }

    /**
     * Computes a minimum convex hull from many points.
     * @param points The collections of geometries to use to calculate a convex hull.
     * @return A polygon that represents the minimum convex hull or null if no valid input points are provided.
     */
    public static Polygon getConvexHull(Geometry[] points) {
        return getConvexHull(getPositions(points));
    }

    /**
     * Gets the position that is a certain distance in meters and a certain heading in degrees away from the start position.
     *
     * @param start The start position.
     * @param heading The heading in degrees where 0 is north, 90 is east, 180 is south and 270 is west.
     * @param distance The distance in meters to measure for the destination.
     * @return The destination position.
     */
    public static Position getDestination(Position start, double heading, double distance) {
        return getDestination(start, heading, distance, "meters");
    }

    /**
     * Gets the position that is a certain distance and a certain heading away from the start position.
     *
     * @param start The start position.
     * @param heading The heading in degrees where 0 is north, 90 is east, 180 is south and 270 is west.
     * @param distance The distance to measure for the destination in the given distance units.
     * @param distanceUnits The units the distance measurement is in.
     * @return The destination position.
     */
    public static Position getDestination(Position start, double heading, double distance, String distanceUnits) {
        double earthRadius = getEarthRadius(distanceUnits);
        double lat1 = toRadians(start.getLatitude());
        double lon1 = toRadians(start.getLongitude());
        double bearingRad = toRadians(heading);
        // This is the angular distance in radians, so the distance and the radius must share
        // units. Example: 1000 in "kilometers" over a radius of 6378.137 is about 0.1568 rad.
        double angularDistance = distance / earthRadius;

        double sinLat1 = Math.sin(lat1);
        double cosLat1 = Math.cos(lat1);
        double sinAngularDistance = Math.sin(angularDistance);
        double cosAngularDistance = Math.cos(angularDistance);
        double lat2, lon2;

        // The latitude is clipped afterwards to ±85, so a destination past that band stops at its
        // edge. Longitude is normalized to [-180, 180].
        lat2 = Math.asin(sinLat1 * cosAngularDistance + cosLat1 * sinAngularDistance * Math.cos(bearingRad));
        lon2 = lon1 + Math.atan2(Math.sin(bearingRad) * sinAngularDistance * cosLat1, cosAngularDistance - sinLat1 * Math.sin(lat2));

        //Normalize the values.
        lat2 = clip(MapMath.normalizeLatitude(MapMath.toDegrees(lat2)), MIN_LATITUDE_RENDER, MAX_LATITUDE_RENDER);
        lon2 = MapMath.normalizeLongitude(MapMath.toDegrees(lon2));

        //Create a destination point and return.
        return new Position(lon2, lat2);
    }

    /**
     * Gets the position that is a certain distance in meters and a certain heading in degrees away from the start position.
     *
     * @param start The start position.
     * @param heading The heading in degrees where 0 is north, 90 is east, 180 is south and 270 is west.
     * @param distance The distance in meters to measure for the destination.
     * @return The destination position.
     */
    public static Position getDestination(Point start, double heading, double distance) {
        return getDestination(start, heading, distance, "meters");
    }

    /**
     * Gets the position that is a certain distance and a certain heading away from the start position.
     *
     * @param start The start position.
     * @param heading The heading in degrees where 0 is north, 90 is east, 180 is south and 270 is west.
     * @param distance The distance to measure for the destination in the given distance units.
     * @param distanceUnits The units the distance measurement is in.
     * @return The destination position.
     */
    public static Position getDestination(Point start, double heading, double distance, String distanceUnits) {
        return getDestination(getPosition(start), heading, distance, distanceUnits);
    }

    /**
     * Calculates the distance in meters between two geographic positions.
     * @param startPostion The starting geographic position.
     * @param endPosition The ending geographic position.
     * @return The distance in meters between the provided geographic positions.
     */
    public static double getDistanceTo(Position startPostion, Position endPosition) {
        return getDistanceTo(startPostion, endPosition, "meters");
    }

    /**
     * Calculates the distance between two geographic positions.
     * @param startPostion The starting geographic position.
     * @param endPosition The ending geographic position.
     * @param distanceUnits The units to return the distance in.
     * @return The distance in the given units between the provided geographic positions.
     */
    public static double getDistanceTo(Position startPostion, Position endPosition, String distanceUnits) {
        double distance = haversineDistance(startPostion, endPosition);

        // Only the exact string "meters" skips conversion. Other spellings such as "m" still come
        // out as meters through convertDistance.
        if (distanceUnits.equals("meters")) {
            return distance;
        } else {
            return MapMath.convertDistance(distance, "meters", distanceUnits);
        }
    }

    /**
     * Gets the Earth's radius in meters.
     * @return The Earth's radius in meters.
     */
    public static double getEarthRadius() {
        return EARTH_RADIUS_SEMI_MAJOR_AXIS;
    }

    /**
     * Gets the Earth's radius in the given distance units.
     *
     * @param distanceUnits The target deistance units.
     * @return The Earth's radius in the given distance units.
     */
    public static double getEarthRadius(String distanceUnits) {
        // Example: "kilometers" gives 6378.137 and "miles" gives about 3963.19.
        return convertDistance(EARTH_RADIUS_SEMI_MAJOR_AXIS, "meters", distanceUnits);
    }

    /**
     * Converts a set of geographic positions which represents a circle into a list of geographic positions of geodesic path around the earth.
     *
     * @param circularPath The circular path to convert to a geodesic path.
     * @param <T> The type of circular path to convert to a geodesic path.
     * @return A list of geographic positions of geodesic path around the earth.
     */
    public static <T> Position[] getGeodesicPath(T circularPath) {
        return getGeodesicPath(circularPath, 15.0);
    }

    /**
     * Converts a set of geographic positions which represents a circle into a list of geographic positions of geodesic path around the earth.
     *
     * @param circularPath The circular path to convert to a geodesic path.
     * @param angleSteps The number of interpolation steps between each pair of locations on the path.
     * @param <T> The type of circular path to convert to a geodesic path.
     * @return A list of geographic positions of geodesic path around the earth.
     */
    public static <T> Position[] getGeodesicPath(T circularPath, double angleSteps) {
        if (circularPath == null) {
            return null;
        }

        if (angleSteps <= 0.0) {
            angleSteps = 15;
        }

        //Get circle coordinates.
        Position[] circle = null;

        // Only Position[] and LineString inputs supply positions.
        if (circularPath instanceof Position[]) {
            circle = (Position[]) circularPath;
        } else if (circularPath instanceof LineString) {
            circle = MapMath.getPositions(((LineString) circularPath).coordinates());
        }

        //Number of segments in the path.
        int len = circle.length - 1;

        double lat1, lon1, lat2, lon2, angle, x, y, z, a, b, pathLat, pathLon;
        List<Position> path = new ArrayList<>();

        // Each segment contributes floor(angleSteps) + 1 positions because j runs from 0 to
        // angleSteps inclusive. A segment's end is therefore repeated as the next segment's start.
        // With the default of 15, a path of three positions yields 32.
        for (int i = 0; i < len; i++) {
            lat1 = toRadians(circle[i].getLatitude());
            lon1 = toRadians(circle[i].getLongitude());
            lat2 = toRadians(circle[i + 1].getLatitude());
            lon2 = toRadians(circle[i + 1].getLongitude());

            // This is the haversine angular distance between the two ends, in radians.
            angle = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin((lat1 - lat2) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lon1 - lon2) / 2), 2)));

            //Interpolate points between this point and the next point.
            for (int j = 0; j <= angleSteps; j++) {
                // Spherical linear interpolation. a and b weight the two unit vectors so the point
                // moves along the great circle at a constant angular rate.
                a = Math.sin((1 - (j /  angleSteps)) * angle) / Math.sin(angle);
                b = Math.sin((j /  angleSteps) * angle) / Math.sin(angle);
                x = a * Math.cos(lat1) * Math.cos(lon1) + b * Math.cos(lat2) * Math.cos(lon2);
                y = a * Math.cos(lat1) * Math.sin(lon1) + b * Math.cos(lat2) * Math.sin(lon2);
                z = a * Math.sin(lat1) + b * Math.sin(lat2);

                pathLat = Math.atan2(z, Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2)));
                pathLon = Math.atan2(y, x);
                // Latitude is clipped to ±85. Longitude from atan2 already lies in (-180, 180].
                pathLat = clip(toDegrees(pathLat), MIN_LATITUDE_RENDER, MAX_LATITUDE_RENDER);
                pathLon = toDegrees(pathLon);

                path.add(new Position(pathLon, pathLat));
            }
        }

        return path.toArray(new Position[0]);
    }

    /**
     * Calculates heading in degrees from a start position to a destination position.
     * @param start The starting geographic position.
     * @param end The ending geographic position.
     * @return Gets the heading in degrees where 0 is north, 90 is east, 180 is south and 270 is west.
     */
    public static double getHeading(Position start, Position end) {
        double lat1 = toRadians(start.getLatitude());
        double lat2 = toRadians(end.getLatitude());
        double deltaLng = toRadians(end.getLongitude() - start.getLongitude());

        // atan2 returns (-180, 180], and adding 360 then taking % 360 maps it to [0, 360), so -90
        // becomes 270. This is the initial great-circle bearing, which changes along the route.
        return (toDegrees(Math.atan2(Math.sin(deltaLng) * Math.cos(lat2),
                Math.cos(lat1) * Math.sin(lat2) -
                        Math.sin(lat1) * Math.cos(lat2) * Math.cos(deltaLng))) + 360) % 360;
    }

    /**
     * Calculates the height in degrees of a bounding box.
     * @param bounds The bounding box to get the height in degrees for.
     * @return The height of the bounding box in degrees.
     */
    public static double getHeight(BoundingBox bounds) {
        // Latitudes are folded first, so the height never exceeds 180. A NaN result gives 0.
        double d = MapMath.normalizeLatitude(bounds.north()) - MapMath.normalizeLatitude(bounds.south());

        return Double.isNaN(d) ? 0 : d;
    }

    /**
     * Calculates the distance in meters of a path.
     * @param path An array of tsgeographic positions that define a path.
     * @return The distance in meters of a path.
     */
    public static double getLengthOfPath(Position[] path) {
        return getLengthOfPath(path, "meters");
    }

    /**
     * Calculates the distance of a path.
     * @param path An array of tsgeographic positions that define a path.
     * @param distanceUnits The units to return the distance in.
     * @return The distance of a path in the given units.
     */
    public static double getLengthOfPath(Position[] path, String distanceUnits) {
        double sum = 0;

        // Great-circle segments are summed in meters and converted once at the end. A path with
        // fewer than two positions has length 0.
        for (int i = 0, len = path.length - 1; i < len; i++) {
            sum += haversineDistance(path[i], path[i + 1]);
        }

        return MapMath.convertDistance(sum, "meters", distanceUnits);
    }

    /**
     * Gets the northeast corner of the bounding box.
     * @param bounds The bounding box to get the northeast corner of.
     * @return The coordinate of the northeast corner of the bounding box.
     */
    public static Position getNorthEast(BoundingBox bounds) {
        return bounds == null ? null : new Position(bounds.east(), bounds.north());
    }

    /**
     * Gets the northwest corner of the bounding box.
     * @param bounds The bounding box to get the northwest corner of.
     * @return The coordinate of the northwest corner of the bounding box.
     */
    public static Position getNorthWest(BoundingBox bounds) {
        return bounds == null ? null : new Position(bounds.west(), bounds.north());
    }

    /**
     * Calculates heading in degrees from a start position to a destination position.
     * @param start The starting geographic position.
     * @param end The ending geographic position.
     * @return Gets the heading in degrees where 0 is north, 90 is east, 180 is south and 270 is west.
     */
    public static double getPixelHeading(Position start, Position end) {
        // The heading is taken on the flat Mercator plane, which is the direction of a rhumb line.
        // getHeading instead gives the initial great-circle bearing.
        Pixel[] pixels = mercatorPositionsToPixels(new Position[]{start, end}, 21);

        long dx = pixels[1].x - pixels[0].x;
        // Pixel y grows southward, so it is flipped to make north positive. The result is always
        // in [0, 360) because 5π/2 minus an angle in (-π, π] is positive. Example: an end point
        // due east gives atan2(0, dx) = 0, and 5π/2 rad is 450 degrees, which % 360 turns into 90.
        long dy = pixels[0].y - pixels[1].y;

        //Offsetting the angle from the x-axis by 5*PI/2 turns it into a clockwise heading from north.
        return (7.853981633974483 - Math.atan2(dy, dx)) * INV_PI_BY_180 % 360;
    }

    /**
     * Calculates heading in degrees from a start position to a destination position.
     * @param start The starting geographic position.
     * @param end The ending geographic position.
     * @return Gets the heading in degrees where 0 is north, 90 is east, 180 is south and 270 is west.
     */
    public static double getPixelHeading(Point start, Point end) {
        return getPixelHeading(getPosition(start), getPosition(end));
    }

    /**
     * Converts a position to a point.
     * @param position The position to convert to a point.
     * @return The point that represents the position.
     */
    public static Point getPoint(Position position) {
        return Point.fromLngLat(position.getLongitude(), position.getLatitude());
    }

    /**
     * Gets the point along a path that is a certain distance from the starting position.
     * @param path The path to get the position from.
     * @param targetDistance The distance from the start of the path which the returned position should be away from.
     * @param distanceUnits The units the distance measurement is in.
     * @return A point along a path that is at the desired distance from the start of the path and it's heading facing forward down the path.
     */
    public static Feature getPointWithHeadingAlongPath(LineString path, double targetDistance, String distanceUnits) {
        if (path == null) {
            return null;
        }

        return getPointWithHeadingAlongPath(getPositions(path.coordinates()), targetDistance, distanceUnits);
    }

    /**
     * Gets the point along a path that is a certain distance from the starting position.
     * @param path The path to get the position from.
     * @param targetDistance The distance from the start of the path which the returned position should be away from.
     * @param distanceUnits The units the distance measurement is in.
     * @return A point along a path that is at the desired distance from the start of the path and it's heading facing forward down the path, or null if the path has fewer than two positions.
     */
    public static Feature getPointWithHeadingAlongPath(Position[] path, double targetDistance, String distanceUnits) {
        if (path == null) {
            return null;
        }

        double distance = 0;
        double dh = 0, h = 0;
        Position start = null;

        // A null unit defaults to meters here because getDistanceTo calls equals on the unit.
        if (distanceUnits == null) {
            distanceUnits = "meters";
        }

        if (path.length >= 2) {
            int length = path.length;
            //Iterate through all the positions of a path to find the position that is a certain distance from the start.
            for (int i = 1; i < length; i++) {
                // dh is the running length at the end of segment i.
                dh = getDistanceTo(path[i - 1], (path[i]), distanceUnits) + distance;

                //Check to see if this segment contains the desired distance.
                if (dh >= targetDistance) {
                    // The point lies on segment i-1 -> i. It is placed by walking the remaining
                    // distance along that segment's initial great-circle heading, and that heading
                    // is reported in the "heading" property.
                    h = getHeading(path[i - 1], path[i]);

                    //Calculate start of path segement.
                    start = getDestination(path[i - 1], h, targetDistance - distance, distanceUnits);

                    JsonObject properties = new JsonObject();
                    properties.addProperty("heading", h);
                    Point point = Point.fromLngLat(start.getLongitude(), start.getLatitude());

                    return Feature.fromGeometry(point, properties);
                }

                distance = dh;
            }

            // Reached only when the target lies beyond the path's total length. The last position
            // is returned with the last segment's heading.
            if (targetDistance >= distance) {
                //If the desired distance is equal to or larger than the length of the path, return the end point of the path.
                JsonObject properties = new JsonObject();

                properties.addProperty("heading",getHeading(path[path.length - 2], path[path.length - 1]));

                int lastIndex = path.length - 1;
                Point point = Point.fromLngLat(path[lastIndex].getLongitude(), path[lastIndex].getLatitude());

                return Feature.fromGeometry(point, properties);
            } else {
                //If the desired distance is less than the starting point, return the start of the path.
                JsonObject properties = new JsonObject();

                properties.addProperty("heading", getHeading(path[0], path[1]));
                Point point = Point.fromLngLat(path[0].getLongitude(), path[0].getLatitude());

                return Feature.fromGeometry(point, properties);
            }
        }

        // Paths with fewer than two positions give null.
        return null;
    }

    private static List<Point> getPointsList(List<Position> positions) {
        if(positions != null) {

            List<Point> points = new ArrayList<>();
            for(int ix=0; ix < positions.size(); ix++) {
                points.add(Point.fromLngLat(positions.get(ix).getLongitude(), positions.get(ix).getLatitude()));
            }

            return points;
        }

        return null;
    }

    /**
     * Gets points along the path that are an equal distance from each other.
     * @param path The path to get the position from.
     * @param count The number of points to return.
     * @return A list of points along a path where each point is a certain distance from each other and it's heading facing forward down the path.
     */
    public static Feature[] getPointsWithHeadingsAlongPath(LineString path, int count) {
        if (path == null) {
            return null;
        }

        return getPointsWithHeadingsAlongPath(getPositions(path.coordinates()), count);
    }

    /**
     * Gets points along the path that are an equal distance from each other.
     * @param path The path to get the position from.
     * @param count The number of points to return.
     * @return A list of points along a path where each point is a certain distance from each other and it's heading facing forward down the path.
     */
    public static Feature[] getPointsWithHeadingsAlongPath(Position[] path, int count) {
        if (count <= 0) {
            return null;
        }

        List<Feature> positions = new ArrayList<>();
        // The length is split into count - 1 equal steps, so the first and last points land on the
        // path ends. Example: a 1000 m path with a count of 5 gives points at 0, 250, 500, 750 and
        // 1000 m.
        double n = getLengthOfPath(path) / (count - 1);

        for (int i = 0; i < count; i++) {
            Feature pos = getPointWithHeadingAlongPath(path, i * n, "meters");

            if (pos != null) {
                positions.add(pos);
            }
        }

        return positions.toArray(new Feature[positions.size()]);
    }

    /**
     * Flattens all rings or lines into one array, in order, holes included.
     */
    private static Position[] getPolygonPositions(List<List<Point>> points) {
        Position[] positions;
        List<Position[]> array = getPositionsList(points);
        List<Position> finalPositions = new ArrayList<>();

        for (Position[] pos : array) {
            finalPositions.addAll(Arrays.asList(pos));
        }

        positions = finalPositions.toArray(new Position[finalPositions.size()]);

        return positions;
    }

    /**
     * Gets the position of a given object.
     * @param position The position.
     * @return A Position with the provided latitude and longitude.
     */
    public static Position getPosition(Position position) {
        return position;
    }

    /**
     * Gets the position of a point.
     * @param point The point to get the position from.
     * @return A Position with the provided latitude and longitude.
     */
    public static Position getPosition(Point point) {
        return (point == null) ? null : new Position(point.longitude(), point.latitude());
    }

    /**
     * Gets the position along a path that is a certain distance from the starting position.
     * @param path The path to get the position from.
     * @param distance The distance from the start of the path which the returned position should be away from.
     * @param distanceUnits The units the distance measurement is in.
     * @return A position along a path that is at the desired distance from the start of the path.
     */
    public static Position getPositionAlongPath(Position[] path, double distance, String distanceUnits) {
        // distance2 is the path length covered before segment i. With two or more positions, every
        // target up to the total length, negative ones included, is resolved in the loop. A
        // negative target walks backwards from the first position against the first segment's
        // heading.
        double distance2 = 0, h = 0;

        //Iterate through all the positions of a path to find the position that is a certain distance from the start.
        for (int i = 1; i < path.length; i++) {
            double segmentEnd = getDistanceTo(path[i - 1], path[i], distanceUnits) + distance2;

            //Check to see if this segment contains the desired distance.
            if (segmentEnd >= distance) {
                h = getHeading(path[i - 1], path[i]);
                return getDestination(path[i - 1], h, distance - distance2, distanceUnits);
            }

            distance2 = segmentEnd;
        }

        // Beyond the total length, the last position object itself is returned, not a copy.
        if (distance >= distance2) {
            //If the desired distance is equal to or larger than the length of the path, return the end point of the path.
            return path[path.length - 1];
        } else {
            //If the desired distance is less than the starting point, return null.
            return null;
        }
    }

    /**
     * Gets the positions of a feature.
     * @param feature A feature object.
     * @return An array of geographic positions from the features geometry.
     */
    public static Position[] getPositions(Feature feature) {
        if (feature != null && feature.geometry() != null) {
            return MapMath.getPositions(feature.geometry());
        }
        return null;
    }

    /**
     * Gets the positions of a feature.
     * @param features A collection of feature objects.
     * @return An array of geographic positions from all the features geometry's.
     */
    public static Position[] getPositions(FeatureCollection features) {
        if (features != null && features.features() != null && features.features().size() > 0) {
            return getPositions(features.features().toArray(new Feature[features.features().size()]));
        }
        return null;
    }

    /**
     * Gets the positions of a geometry.
     * @param geometry A geometry object.
     * @return An array of geographic positions from the geometry.
     */
    public static Position[] getPositions(Geometry geometry) {
        if (geometry == null) {
            return null;
        }

        Position[] positions = null;
        List<Point> points = null;
        List<List<Point>> pointsList = null;
        // Polygons and multi-geometries are flattened ring by ring, keeping each ring's closing
        // position. GeometryCollection and unknown types give null.
        switch (geometry.type()) {
            case "LineString" :
                points = ((LineString) geometry).coordinates();
                positions = MapMath.getPositions(points);
                break;
            case "MultiLineString" :
                pointsList = ((MultiLineString) geometry).coordinates();
                positions = MapMath.getPolygonPositions(pointsList);
                break;
            case "MultiPoint" :
                points = ((MultiPoint) geometry).coordinates();
                positions = MapMath.getPositions(points);
                break;
            case "MultiPolygon" :
                List<List<List<Point>>> lst = ((MultiPolygon) geometry).coordinates();
                List<Position> ls = new ArrayList<>();
                for(List<List<Point>> pls: lst) {
                    ls.addAll(Arrays.asList(getPolygonPositions(pls)));
                }
                positions = ls.toArray(new Position[ls.size()]);
                break;
            case "Point" :
                List<Double> coordinates = ((Point) geometry).coordinates();
                positions = new Position[]{
                        new Position(coordinates.get(0), coordinates.get(1))
                };
                break;
            case "Polygon" :
                pointsList = ((Polygon) geometry).coordinates();
                positions = MapMath.getPolygonPositions(pointsList);
                break;
        }
        return positions;
    }

    /**
     * Gets the positions of a GeometryCollection.
     * @param geometryCollection A GeometryCollection object.
     * @return An array of geographic positions from the GeometryCollection.
     */
    public static Position[] getPositions(GeometryCollection geometryCollection) {
        if (geometryCollection != null && geometryCollection.geometries() != null && geometryCollection.geometries().size() > 0) {
            return getPositions(geometryCollection.geometries().toArray(new Geometry[geometryCollection.geometries().size()]));
        }
        return null;
    }

    /**
     * Each point becomes a new Position, and a null list gives null.
     */
    private static Position[] getPositions(List<Point> coords) {
        if(coords != null) {
            Position[] positions = new Position[coords.size()];

            for(int ix=0; ix < coords.size(); ix++) {
                positions[ix] = getPosition(coords.get(ix));
            }

            return positions;
        }

        return null;
    }

    /**
     * Gets the positions of a feature.
     * @param features A collection of geometry objects.
     * @return An array of geographic positions from all the features geometry's.
     */
    public static Position[] getPositions(Feature[] features) {
        List<Position> allPositions = new ArrayList<>();
        Position[] positions;

        if (features != null && features.length > 0) {
            for (int i = 0, len = features.length; i < len; i++) {
                Geometry geometry = features[i].geometry();
                // One feature without geometry makes the whole result null, whereas a geometry
                // that yields no positions is simply skipped.
                if (geometry == null) {
                    return null;
                }

                positions = getPositions(geometry);
                if (positions != null) {
                    allPositions.addAll(Arrays.asList(positions));
                }
            }

            return allPositions.toArray(new Position[allPositions.size()]);
        }
        return null;
    }

    /**
     * Gets the positions of a geometry.
     * @param geometries A collection of geometry objects.
     * @return An array of geographic positions from all the geometry objects.
     */
    public static Position[] getPositions(Geometry[] geometries) {
        List<Position> allPositions = new ArrayList<>();
        Position[] positions;

        if (geometries != null && geometries.length > 0) {
            for (int i = 0, len = geometries.length; i < len; i++) {
                positions = getPositions(geometries[i]);

                if (positions != null) {
                    allPositions.addAll(Arrays.asList(positions));
                }
            }

            return allPositions.toArray(new Position[allPositions.size()]);
        }
        return null;
    }

    /**
     * Returns a series of geographic locations along a path in equal distances apart.
     * @param path The path to get the positions along.
     * @param count The number of positions to return.
     * @return A series of geographic locations along a path in equal distances apart, or null if count is less than 2.
     */
    public static Position[] getPositionsAlongPath(LineString path, int count) {
        return getPositionsAlongPath(getPositions(path.coordinates()), count);
    }

    /**
     * Returns a series of geographic locations along a path in equal distances apart.
     * @param path The path to get the positions along.
     * @param count The number of positions to return.
     * @return A series of geographic locations along a path in equal distances apart, or null if count is less than 2.
     */
    public static Position[] getPositionsAlongPath(Position[] path, int count) {
        if (count < 2) {
            return null;
        }

        List<Position> positions = new ArrayList<>();
        // Same spacing rule: count - 1 equal steps, with both path ends included.
        double n = MapMath.getLengthOfPath(path) / (count - 1);

        for (int i = 0; i < count; i++) {
            Position pos = getPositionAlongPath(path, i * n, "meters");

            if (pos != null) {
                positions.add(pos);
            }
        }

        return positions.toArray(new Position[positions.size()]);
    }

    /**
     * Gets a list of positions from a list of position lists.
     * @param coordinates The coordinates of a multiline or polygon.
     * @return An array of position lists that represents a multiline or a polygon geometry.
     */
    public static List<Position[]> getPositionsList(List<List<Point>> coordinates) {
        List<Position[]> lines = new ArrayList<>();

        for(List<Point> points: coordinates) {
            lines.add(getPositions(points));
        }

        return lines;
    }

    /**
     * Calculates the coordinates of a regular polygon's path around a center position.
     * @param center The center position of the polygon.
     * @param radius The radius of the polygon in meters.
     * @param angleSteps The number of sides of the polygon.
     * @return A closed list of geographic positions of the polygon's path.
     */
    public static Position[] getRegularPolygonPath(Position center, double radius, int angleSteps) {
        return getRegularPolygonPath(center, radius, angleSteps, "meters", 0);
    }

    /**
     * Calculates the coordinates of a regular polygon's path around a center position while rotating the starting point by a given amount.
     * @param center The center position of the polygon.
     * @param radius The radius of the polygon in meters.
     * @param angleSteps The number of sides of the polygon.
     * @param rotation The rotation of the polygon's path in degrees.
     * @return A closed list of geographic positions of the polygon's path.
     */
    public static Position[] getRegularPolygonPath(Position center, double radius, int angleSteps, double rotation) {
        return getRegularPolygonPath(center, radius, angleSteps, "meters", rotation);
    }

    /**
     * Calculates the coordinates of a regular polygon's path around a center position.
     * @param center The center position of the polygon.
     * @param radius The radius of the polygon.
     * @param angleSteps The number of sides of the polygon.
     * @param radiusUnits The units the radius is in.
     * @return A closed list of geographic positions of the polygon's path.
     */
    public static Position[] getRegularPolygonPath(Position center, double radius, int angleSteps, String radiusUnits) {
        return getRegularPolygonPath(center, radius, angleSteps, radiusUnits, 0);
    }

    /**
     * Calculates the coordinates of a regular polygon's path around a center position while rotating the starting point by a given amount.
     * @param center The center position of the polygon.
     * @param radius The radius of the polygon.
     * @param angleSteps The number of sides of the polygon.
     * @param radiusUnits The units the radius is in.
     * @param rotation The rotation of the polygon's path in degrees.
     * @return A closed list of geographic positions of the polygon's path.
     */
    public static Position[] getRegularPolygonPath(Position center, double radius, int angleSteps, String radiusUnits, double rotation) {
        // The path holds angleSteps + 1 positions, and the last bearing comes back round to the
        // first, so the ring closes. Example: 4 steps with no rotation give bearings 0, 90, 180,
        // 270 and 0.
        Position[] polygonPath = new Position[angleSteps + 1];
        double increment = 360.0 / angleSteps;
        Position pos;

        for (int i = 0; i <= angleSteps; i++) {
            pos = getDestination(center, (i * increment + rotation) % 360.0, radius, radiusUnits);

            //Create a copy of the position.
            polygonPath[i] = new Position(pos.getLongitude(), pos.getLatitude());
        }

        return polygonPath;
    }

    /**
     * Gets the southeast corner of the bounding box.
     * @param bounds The bounding box to get the southeast corner of.
     * @return The coordinate of the southeast corner of the bounding box.
     */
    public static Position getSouthEast(BoundingBox bounds) {
        return bounds == null ? null : new Position(bounds.east(), bounds.south());
    }

    /**
     * Gets the southwest corner of the bounding box.
     * @param bounds The bounding box to get the southwest corner of.
     * @return The coordinate of the southwest corner of the bounding box.
     */
    public static Position getSouthWest(BoundingBox bounds) {
        return bounds == null ? null : new Position(bounds.west(), bounds.south());
    }

    /**
     * Calculates the speed in meters per second between a start and end geographic positions and a specified amount of time in seconds.
     * @param startPosition The start geographic position.
     * @param endPosition The end geographic position.
     * @param time The time taken to get from the startPosition to the endPosition in seconds.
     * @return Speed in meters per second.
     */
    public static double getSpeed(Position startPosition, Position endPosition, double time) {
        return getSpeed(startPosition, endPosition, time, "seconds", "metersPerSecond", -1);
    }

    /**
     * Calculates the speed in a given speed unit between a start and end geographic positions and a specified amount of time in a given time unit.
     * @param startPosition The start geographic position.
     * @param endPosition The end geographic position.
     * @param time The time taken to get from the startPosition to the endPosition in the unit specified by the targetTimeUnits parameter.
     * @param targetTimeUnits The units of the provided time.
     * @param targetSpeedUnits The desired units of the speed.
     * @param precision The maximum number of decimal places to round the resulting value to.
     * @return Speed in the units provided in the targetUnits parameter.
     */
    public static double getSpeed(Position startPosition, Position endPosition, double time, String targetTimeUnits, String targetSpeedUnits, int precision) {
        double speed = 0;

        Position pos1 = getPosition(startPosition);
        Position pos2 = getPosition(endPosition);

        // Time is converted to seconds first, then meters per second are converted to the target
        // unit. Example: 1000 m in 100 s is 10 m/s, or 36 km/h.
        if(pos1 != null && pos2 != null){
            //Convert the time to seconds.
            time = convertTimespan(time, targetTimeUnits, "seconds", -1);

            //Calculate the speed between the two points.
            speed = convertSpeed(getDistanceTo(pos1, pos2, "meters") / time, "metersPerSecond", targetSpeedUnits, precision);
        }

        return speed;
    }

    /**
     * Calculates the speed in meters per second between a start point and an end point and a specified amount of time in seconds.
     * @param startFeature The start point.
     * @param endFeature The end point.
     * @param time The time taken to get from the start point to the end point in seconds.
     * @return Speed in meters per second.
     */
    public static double getSpeed(Point startFeature, Point endFeature, double time) {
        Position pos1 = getPosition(startFeature);
        Position pos2 = getPosition(endFeature);

        return getSpeed(pos1, pos2, time, "seconds", "metersPerSecond", -1);
    }

    /**
     * Calculates the speed between a start point and an end point and a specified amount of time.
     * @param startFeature The start point.
     * @param endFeature The end point.
     * @param time The time taken to get from the start point to the end point in the unit specified by the targetTimeUnits parameter.
     * @param targetTimeUnits The units of the provided time.
     * @param targetSpeedUnits The desired units of the speed.
     * @param precision  The maximum number of decimal places to round the resulting value to.
     * @return Speed in the units provided in the targetUnits parameter.
     */
    public static double getSpeed(Point startFeature, Point endFeature, double time, String targetTimeUnits, String targetSpeedUnits, int precision) {
        Position pos1 = getPosition(startFeature);
        Position pos2 = getPosition(endFeature);

        return getSpeed(pos1, pos2, time, targetTimeUnits, targetSpeedUnits, precision);
    }

    /**
     * Calculates the speed between two features based on it's recorded properties.
     * @param startFeature The starting feature to measure from.
     * @param endFeature The ending feature to measure to.
     * @param timeUnit The epoch time property of the features. This property's value must be an ISO formatted date string.
     * @return The speed as a double value in meters per second.
     */
    public static double getSpeedFromFeatures(Feature startFeature, Feature endFeature, String timeUnit) {
      return getSpeedFromFeatures(startFeature, endFeature, timeUnit, "metersPerSecond", -1);
    }

    /**
     * Calculates the speed between two features based on it's recorded properties.
     * @param startFeature The starting feature to measure from.
     * @param endFeature The ending feature to measure to.
     * @param timeUnit The epoch time property of the features. This property's value must be an ISO formatted date string.
     * @param speedUnit The desired resulting speed units.
     * @param precision The maximum number of decimal places to round the resulting value to.
     * @return The speed as a double value in targetUnit units.
     */
    public static double getSpeedFromFeatures(Feature startFeature, Feature endFeature, String timeUnit, String speedUnit, int precision) {
        double speed = Double.NaN;

        if ("Point".equals(startFeature.geometry().type()) && "Point".equals(endFeature.geometry().type())) {
            // The time values go through parseTimestamp, so epoch milliseconds and "/Date(...)/"
            // strings are accepted as well as ISO strings. If either fails to parse, NaN is
            // returned.
            double timespan = getTimespan(startFeature.getStringProperty(timeUnit), endFeature.getStringProperty(timeUnit), "seconds", -1);

            if (!Double.isNaN(timespan)) {
                //Calculate the speed between the two points.
                Position pos1 = getPosition((Point) startFeature.geometry());
                Position pos2 = getPosition((Point) endFeature.geometry());
                double distance = getDistanceTo(pos1, pos2, "meters");

                speed = convertSpeed(distance / timespan, "metersPerSecond", speedUnit, precision);
            }
        }

        return speed;
    }

    /**
     * Gets the time between two times stamps in seconds.
     * @param startTime The start time as an ISO formatted date string or timestamp.
     * @param endTime The end time as an ISO formatted date string or timestamp.
     * @return Timespan in seconds.
     */
    public static double getTimespan(String startTime, String endTime) {
        return getTimespan(startTime, endTime, "seconds", -1);
    }

    /**
     * Gets the time between two times stamps in a given time units.
     * @param startTime The start time as an ISO formatted date string or timestamp.
     * @param endTime The end time as an ISO formatted date string or timestamp.
     * @param desiredTimeUnit The desired time units.
     * @param precision The maximum number of decimal places to round the resulting value to.
     * @return Timespan in a given time units.
     */
    public static double getTimespan(String startTime, String endTime, String desiredTimeUnit, int precision) {
        Instant date1 = parseTimestamp(startTime);
        Instant date2 = parseTimestamp(endTime);

        if (date1 != null && date2 != null) {
            // The result is negative when the end is before the start. Example: timestamps 2
            // minutes apart give 120000 ms, which converts to 120 seconds.
            double timespan = Duration.between(date1, date2).toMillis();

            return convertTimespan(timespan, "ms", desiredTimeUnit, precision);
        }

        return Double.NaN;
    }

    /**
     * Calculates the distance one will travel based on the given initial speed and time.
     * @param originalUnits The units to return the distance in.
     * @param time The time amount the speed is measured over, in seconds.
     * @param initialSpeed The initial speed in meters per second.
     * @return The distance traveled in the given units.
     */
    public static double getTravelDistance(String originalUnits, double time, double initialSpeed) {
        return getTravelDistance(originalUnits, time, initialSpeed, 0.0, "seconds", "metersPerSecond", "metersPerSecondSquared", -1);
    }

    /**
     * Calculates the distance one will travel based on the given initial speed, acceleration and time.
     * @param originalUnits The units to return the distance in.
     * @param time The time amount the speed is measured over.
     * @param initialSpeed The initial speed.
     * @param acceleration The acceleration amount the speed is measured over.
     * @param timeUnits The units the time is in.
     * @param speedUnits The units the speed is in.
     * @param accelerationUnits The units the acceleration is in.
     * @param precision The maximum number of decimal places to round the resulting value to.
     * @return The distance traveled in the given units.
     */
    public static double getTravelDistance(String originalUnits, double time, double initialSpeed, double acceleration, String timeUnits, String speedUnits, String accelerationUnits, int precision) {
        // Convert the time value to seconds.
        double t = convertTimespan(time, timeUnits, "seconds", -1);

        // Convert the speed value to meters per second.
        double s = convertSpeed(initialSpeed, speedUnits, "metersPerSecond", -1);

        // Displacement is s = v*t + a*t^2/2, and only a positive acceleration is added, so zero or
        // negative acceleration gives v*t. Example: 10 s at 2 m/s with 1 m/s^2 gives 20 + 50 = 70
        // m.
        double distance = t * s;

        if (acceleration > 0) {
            // Convert the acceleration value to meters per second squared.
            double a = convertAcceleration(acceleration, accelerationUnits, "metersPerSecondSquared", -1);
            //apply displacement equation.
            distance += 0.5 * a * t * t;
        }

        return convertDistance(distance, "meters", originalUnits, precision);
    }

    /**
     * Calculates the width in degrees of a bounding box.
     * @param bounds The bounding box to get the width in degrees for.
     * @return The width of the bounding box in degrees.
     */
    public static double getWidth(BoundingBox bounds) {
        double d = MapMath.normalizeLongitude(bounds.east()) - MapMath.normalizeLongitude(bounds.west());

        // NaN inputs give 0. A negative difference means the box crosses the antimeridian, and
        // adding 360 gives its span, so 170 to -170 is -340 + 360 = 20. Equal east and west give
        // 0, never 360.
        if (Double.isNaN(d)) {
            d = 0;
        } else if (d < 0) {
            d += 360;
        }

        return d;
    }

    //Calculates the shortest distance between two locations on a sphere.
    private static double haversineDistance(Position position1, Position position2) {
        // The result is always in meters, since R is the semi-major axis in meters on a spherical
        // Earth.
        double R = getEarthRadius();
        double lat1 = position1.getLatitude(), lon1 = position1.getLongitude();
        double lat2 = position2.getLatitude(), lon2 = position2.getLongitude();
        double dLat = toRadians(lat2 - lat1);
        double dLon = toRadians(lon2 - lon1);

        // Calculate the square of half the chord length between the points in radians.
        double a = Math.pow(Math.sin(dLat / 2), 2) +
                Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2)) *
                        Math.pow(Math.sin(dLon / 2), 2);

        // Calculate the angular distance in radians.
        double d = 2 * Math.asin(Math.sqrt(a));

        // Example: two equator points 1 degree apart give d = 0.017453 rad, about 111319 m.
        return d * R;
    }

    /**
     * Gets an intermediate position between a start position and an end position.
     * @param start The start geographic position.
     * @param end The end geographic position.
     * @return An intermediate position between a start position and an end position.
     */
    public static Position interpolate(Position start, Position end) {
        return interpolate(start, end, 0.5);
    }

    /**
     * Gets an intermediate position between a start position and an end position.
     * @param start The start geographic position.
     * @param end The end geographic position.
     * @param fraction The fraction between the start location and end location of the location to return. A value of 0.5 would return a location half way between the start and end locations.
     * @return An intermediate position between a start position and an end position.
     */
    public static Position interpolate(Position start, Position end, double fraction) {
        // Interpolates along the great circle by walking the given fraction of the distance from
        // start on the initial heading. A fraction of 0.5 gives the midpoint, 0 gives start and 1
        // gives end, subject to latitude clipping at ±85.
        double dis = MapMath.getDistanceTo(start, end, "kilometers");
        double heading = MapMath.getHeading(start, end);
        return MapMath.getDestination(start, heading, dis * fraction, "kilometers");
    }

    /**
     * Checks if two bounding boxes overlap.
     * @param bounds1 The first bounding box to check for an intersection with.
     * @param bounds2 The second bounding box to check for an intersection with.
     * @return True if the bounding boxes intersect, otherwise false.
     */
    public static boolean intersect(BoundingBox bounds1, BoundingBox bounds2) {
        Position center1 = getCenter(bounds1);
        Position center2 = getCenter(bounds2);

        double latDiff = Math.abs(center1.getLatitude() - center2.getLatitude());
        double lonDiff = Math.abs(center1.getLongitude() - center2.getLongitude());

        //If the longitude difference is greater than 180, then we know they cross the anti-meridian so the true long difference is between the edge of one point and the other.
        if (lonDiff > 180) {
            lonDiff = 360 - lonDiff;
        }

        // Edges that only touch count as intersecting. Example: longitude spans 0..10 and 10..20
        // have centers 10 apart, which equals 5 + 5.
        return latDiff <= getHeight(bounds1) / 2 + getHeight(bounds2) / 2 &&
                lonDiff <= (getWidth(bounds1) / 2 + getWidth(bounds2) / 2);
    }

    /**
     * Converts an array of pixels to an array of geographic positions using the Mercator projection.
     * @param pixels The array pixels to convert to geographic positions.
     * @param zoom The zoom level of the 2D mercator projection to use for the calculations.
     * @return An array of geographic positions.
     */
    public static Position[] mercatorPixelsToPositions(Pixel[] pixels, double zoom) {
        double mapSize = 512.0 * Math.pow(2, zoom);
        Position[] locations = new Position[pixels.length];
        double x, y;

        for (int i = 0, len = pixels.length; i < len; i++) {
            x = (Pixel.getX(pixels[i]) / mapSize) - 0.5;
            y = 0.5 - (Pixel.getY(pixels[i]) / mapSize);

            // This is the inverse of mercatorPositionsToPixels. Longitude is 360 * x and is not
            // normalized, so pixels outside the world give longitudes beyond ±180.
            locations[i] = new Position(360 * x, 90 - 360 * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI);
        }

        return locations;
    }

    /**
     * Converts an array of geographic positions to an array of pixels in the Mercator projection.
     * @param positions The array geographic positions to convert to pixels.
     * @param zoom The zoom level of the 2D mercator projection to use for the calculations.
     * @return An array of geographic locations of pixel coordinate positions.
     */
    public static Pixel[] mercatorPositionsToPixels(Position[] positions, double zoom) {
        // The world size in pixels is 512 * 2^zoom. At zoom 22 that is 2^31, and at zoom 0 the
        // position (0, 0) maps to pixel (256, 256).
        double mapSize = 512.0 * Math.pow(2, zoom);
        Pixel[] tmpPixels = new Pixel[positions.length];
        double sinLatitude, y, x;

        for (int i = 0, len = positions.length; i < len; i++) {
            sinLatitude = Math.sin(positions[i].getLatitude() * Math.PI / 180);
            x = (positions[i].getLongitude() + 180) / 360;
            // y grows southward, from 0 at the northern edge to 1 at the southern edge. At exactly
            // ±90 degrees the logarithm diverges and there is no finite pixel.
            y = 0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI);

            // Coordinates are rounded to whole pixels. At zoom 22 one pixel is under 2 cm at the
            // equator.
            tmpPixels[i] = new Pixel(Math.round(x * mapSize), Math.round(y * mapSize));
        }

        return tmpPixels;
    }

    /**
     * Merges two bounding boxes together.
     * @param bounds1 The first bounding box to merge.
     * @param bounds2 The second bounding box to merge.
     * @return A bounding box that contains both original bounding boxes.
     */
    public static BoundingBox merge(BoundingBox bounds1, BoundingBox bounds2) {
        // A null box acts as empty. The other box is returned unchanged and not normalized, and
        // two nulls give null.
        boolean hasB1 = bounds1 != null, hasB2 = bounds2 != null;
        if (hasB1 && !hasB2) {
            return bounds1;
        }
        if (!hasB1 && hasB2) {
            return bounds2;
        }
        if (!hasB1 && !hasB2) {
            return null;
        }

        double n1 = normalizeLatitude(bounds1.north()), n2 = normalizeLatitude(bounds2.north());
        double s1 = normalizeLatitude(bounds1.south()), s2 = normalizeLatitude(bounds2.south());
        // Latitude merges as a plain min/max of the folded values because latitude does not wrap.
        double n = Math.max(n1, n2), s = Math.min(s1, s2);

        // Longitudes need special handling because of the antimeridian.
        // Normalize and split west and east longitudes across the antimeridian so that the longitude in the west is less than the longitude in the east. This breaks long bboxes into shorter ones.
        BoundingBox[] bounds = new BoundingBox[]{bounds1, bounds2};
        List<double[]> ranges = new ArrayList<>();

        for (int idx = 0; idx < 2; idx++) {
            BoundingBox bound = bounds[idx];
            double w = normalizeLongitude(bound.west()), e = normalizeLongitude(bound.east());

            // A crossing box becomes [w, 180] plus [-180, e], so every range has west <= east on
            // one axis. Example: 170 to -170 becomes [170, 180] and [-180, -170].
            if (MapMath.crossesAntimeridian(bound)) {
                ranges.add(new double[]{w, 180});
                ranges.add(new double[]{-180, e});
            } else {
                ranges.add(new double[]{w, e});
            }
        }

        // Sort the ranges by west. If the west values are equal, sort by east.
        Collections.sort(ranges, (o1, o2) -> Double.compare(o1[0], o2[0]) == 0 ? Double.compare(o1[1], o2[1]) : Double.compare(o1[0], o2[0]));

        // Now loop through the ranges to find consecutive ranges that overlap.
        List<double[]> mergedRanges = new ArrayList<>();
        double[] mergedRange = ranges.get(0);

        for (int i = 1; i < ranges.size(); i++) {
            double[] r = ranges.get(i);
            // Ranges that overlap or merely touch (end >= next start) are joined. Because the
            // ranges are sorted by west, one pass is enough.
            if (mergedRange[1] >= r[0]) {
                mergedRange[1] = Math.max(mergedRange[1], r[1]);
            } else {
                mergedRanges.add(mergedRange);
                mergedRange = r;
            }
        }

        mergedRanges.add(mergedRange); // Add the last one

        ranges = mergedRanges;
        // Calculate the longest range by calculating the longest gap between ranges.
        int numRanges = ranges.size();
        // The result is the complement of the widest gap between merged ranges. The starting
        // candidate is the wrap-around gap from the last range's east, across 180, to the first
        // range's west. An inner gap replaces it only when strictly wider, so a non-crossing
        // result is kept on ties.
        double w = (360 + ranges.get(0)[0]) - ranges.get(numRanges - 1)[1];
        double[] longestRange = new double[]{ranges.get(numRanges - 1)[1], ranges.get(0)[0]};
        for (int i = 1; i < numRanges; i++) {
            double startGap = ranges.get(i)[0] - ranges.get(i - 1)[1];
            if (startGap > w) {
                w = startGap;
                longestRange = new double[]{ranges.get(i - 1)[1], ranges.get(i)[0]};
            }
        }

        // West comes from the gap's end and east from its start. Example: merging 170..-170 with
        // -175..-160 gives merged ranges [-180, -160] and [170, 180]. The wrap gap is 0 and the
        // gap from -160 to 170 is 330, so the result runs from west 170 to east -160.
        return BoundingBox.fromLngLats(longestRange[1], s, longestRange[0], n);
    }

    //Normalizes acceleration units to ensure a correct unit type is used.
    private static String normalizeAccelerationUnit(String unit) {
        if(unit != null){
            // Matching is case-insensitive. Null and unrecognized units become
            // metersPerSecondSquared, so a misspelled unit converts as m/s^2 without an error.
            switch(unit.toLowerCase()) {
                case "km/h/s":
                case "kmhs":
                case "kilometersperhoursecond":
                case "kilometrespersoursecond":
                case "kilometerperhoursecond":
                case "kilometrepersoursecond":
                case "kilometersperhourssecond":
                case "kilometrespersourssecond":
                case "kilometerperhourssecond":
                case "kilometrepersourssecond":
                    return "kilometersPerHourSecond";
                case "mi/h/s":
                case "milesperhoursecond":
                case "mileperhoursecond":
                case "milesperhourseconds":
                case "mileperhourseconds":
                    return "milesPerHourSecond";
                case "kn/s":
                case "kt/s":
                case "knts/s":
                case "knotpersecond":
                case "knotspersecond":
                    return "knotsPerSecond";

                case "g":
                case "standardgravity":
                    return "standardGravity";
                case "km/s^2":
                case "km/s2":
                case "kilometrepersecondsquared":
                case "kilometerpersecondsquared":
                case "kilometrespersecondsquared":
                case "kilometerspersecondsquared":
                    return "kilometersPerSecondSquared";
                case "mi/s^2":
                case "mi/s2":
                case "milepersecondsquared":
                case "milespersecondsquared":
                    return "milesPerSecondSquared";
                case "ft/s^2":
                case "ft/s2":
                case "footpersecondsquared":
                case "feetpersecondsquared":
                    return "feetPerSecondSquared";
                case "yd/s^2":
                case "yd/s2":
                case "yds/s^2":
                case "yds/s2":
                case "yardspersecondsquared":
                case "yardpersecondsquared":
                    return "yardsPerSecondSquared";
                default:
                    return "metersPerSecondSquared";
            }
        }

        return "metersPerSecondSquared";
    }

    /**
     * Normalizes area units to ensure a correct unit type is used.
     * @param unit The area unit to parse.
     * @return The normalized area unit.
     */
    public static String normalizeAreaUnits(String unit) {
        if (unit != null) {
            // This switch is case-sensitive: "squareFeet" matches, but "SquareFeet" falls through
            // to squareMeters.
            switch(unit) {
                case "ha":
                case "hectares":
                    return "hectares";
                case "m^2":
                case "m2":
                case "squareMeters":
                case "squareMetres":
                case "squareMeter":
                case "squareMetre":
                    return "squareMeters";
                case "ft^2":
                case "ft2":
                case "squareFeet":
                    return "squareFeet";
                case "yd^2":
                case "yd2":
                case "yds^2":
                case "yds2":
                case "squareYards":
                case "squareYard":
                    return "squareYards";
                case "ac":
                case "acres":
                    return "acres";
                case "km^2":
                case "km2":
                case "squareKilometers":
                case "squareKilometres":
                case "squareKilometer":
                case "squareKilometre":
                    return "squareKilometers";
                case "mi^2":
                case "mi2":
                case "squareMiles":
                case "squareMile":
                    return "squareMiles";
                default:
                    return "squareMeters";
            }
        }

        return "squareMeters";
    }

    //Normalizes distance units to ensure a correct unit type is used.
    private static String normalizeDistanceUnit(String unit) {
        // There is no null check, so a null unit throws NullPointerException. "nm" means nautical
        // miles, and unrecognized units become meters.
        switch (unit.toLowerCase()) {
            case "meters":
            case "metres":
            case "meter":
            case "metre":
            case "m":
                return "meters";
            case "feet":
            case "foot":
            case "ft":
                return "feet";
            case "nm":
            case "nauticalmile":
            case "nauticalmiles":
            case "nms":
                return "nauticalMiles";
            case "kilometers":
            case "kilometer":
            case "kilometres":
            case "kilometre":
            case "km":
            case "kms":
                return "kilometers";
            case "mi":
            case "mile":
            case "miles":
                return "miles";
            case "yard":
            case "yrd":
            case "yrds":
            case "yards":
            case "yds":
                return "yards";
            default:
                return "meters";
        }
    }

    /**
     * Normalizes a latitude value to ensure it is within the range [-90,90].
     * @param lat The latitude to normalize.
     * @return A normalized latitude value in the range [-90,90].
     */
    public static double normalizeLatitude(double lat) {
        // Values past a pole fold back rather than wrap, so going over the north pole descends on
        // the other side. Example: 100 gives 190 % 360 = 190, which is over 180, so the result is
        // 90 - 10 = 80.
        if (lat > MAX_LATITUDE) {
            double d = (lat + MAX_LATITUDE) % 360;
            return d > 180 ? MAX_LATITUDE - (d - 180) : d - MAX_LATITUDE;
        } else if (lat < MIN_LATITUDE) {
            // Java's % keeps the sign of the dividend, so d stays negative here. Example: -100
            // gives -190, which is below -180, so the result is -90 - (-10) = -80.
            double d = (lat - MAX_LATITUDE) % 360;
            return d < -180 ? MIN_LATITUDE - (d + 180) : d + MAX_LATITUDE;
        } else {
            return lat;
        }
    }

    /**
     * Normalizes a longitude value to ensure it is within the range [-180,180].
     * @param lon The longitude to normalize.
     * @return A normalized longitude value in the range [-180,180].
     */
    public static double normalizeLongitude(double lon) {
        // Example: 190 gives (370 % 360) - 180 = -170, and 540 gives 0 - 180 = -180.
        if (lon > MAX_LONGITUDE) {
            return ((lon + MAX_LONGITUDE) % 360) - MAX_LONGITUDE;
        } else if (lon < MIN_LONGITUDE) {
            // Example: -190 gives (-370 % 360) + 180 = -10 + 180 = 170.
            return ((lon - MAX_LONGITUDE) % 360) + MAX_LONGITUDE;
        } else {
            // Exactly 180 and -180 are returned as given, so both ends of the range can appear in
            // results and name the same meridian.
            return lon;
        }
    }

    /**
     * Normalizes speed units to ensure a correct unit type is used.
     * @param unit The speed unit to parse.
     * @return The normalized speed unit.
     */
    public static String normalizeSpeedUnit(String unit) {
        if(unit != null){
            switch(unit.toLowerCase()) {
                // Here "m" means mach and "ms" means meters per second. Distance instead treats
                // "m" as meters, and time treats "ms" as milliseconds.
                case "m":
                case "mach":
                    return "mach";
                case "m/s":
                case "ms":
                case "mps":
                case "metrespersecond":
                case "meterspersecond":
                    return "metersPerSecond";
                case "ft/s":
                case "ftps":
                case "footsecond":
                case "feetpersecond":
                    return "feetPerSecond";
                case "mph":
                case "mi/h":
                case "mi/hr":
                case "mileperhour":
                case "milesperhour":
                    return "milesPerHour";
                case "kt":
                case "kn":
                case "knt":
                case "knts":
                case "knots":
                case "knot":
                    return "knots";
                case "km/h":
                case "km/hr":
                case "kmph":
                case "kmperhour":
                case "kilometresperhour":
                case "kilometersperhour":
                    return "kilometersPerHour";
                default:
                    return "metersPerSecond";
            }
        }

        return "metersPerSecond";
    }

    /**
     * Normalizes time units to ensure a correct unit type is used.
     * @param unit The time unit to parse.
     * @return The normalized time unit.
     */
    public static String normalizeTimeUnit(String unit) {
        if (unit != null) {
            // Matching is case-insensitive. Null and unknown units become seconds.
            switch (unit.toLowerCase()) {
                case "ms":
                case "milliseconds":
                    return "ms";
                case "s":
                case "second":
                case "seconds":
                case "sec":
                case "secs":
                    return "seconds";
                case "minute":
                case "minutes":
                case "min":
                case "mins":
                    return "minutes";
                case "hour":
                case "hours":
                case "hr":
                case "h":
                    return "hours";
                case "day":
                case "days":
                case "d":
                    return "days";
                default:
                    return "seconds";
            }
        }

        return "seconds";
    }

    /**
     * Parses a common date and time stamp format and returns it's associated epoch time.
     * @param timestamp The timestamp to parse.
     * @return The epoch time of the timestamp.
     */
    public static Instant parseTimestamp(String timestamp) {
        if (timestamp == null) {
            return null;
        }

        // Formats are tried in order, ISO-8601 instants first and then RFC 1123, and the first one
        // that parses wins.
        for(DateTimeFormatter formatter : dateTimeFormats){
            try {
                return Instant.from(formatter.parse(timestamp));
            } catch (DateTimeParseException e) {
            }
        }

        try{
            // try epoch milliseconds
            return Instant.ofEpochMilli(Long.parseLong(timestamp));
        } catch (NumberFormatException ignore) {}

        try {
            if (timestamp.indexOf("Date(") >= 0) {
                // Handles the "/Date(ms)/" form with an optional offset. Only the exact "/Date("
                // prefix and ")/" suffix are stripped, and the offset is cut off, not applied.
                // Example: "/Date(1500+0100)/" gives 1500 ms after the epoch.
                String modified = timestamp.replace("/Date(", "").replace(")/","");

                // The > 0 test leaves a leading minus sign in place, so negative epoch values
                // still parse.
                if (modified.indexOf("+") > 0) {
                    modified = modified.substring(0, modified.indexOf("+"));
                } else if (modified.indexOf("-") > 0) {
                    modified = modified.substring(0, modified.indexOf("-"));
                }

                return Instant.ofEpochMilli(Long.parseLong(modified, 10));
            }
        } catch (NumberFormatException ignore) {}

        return null;
    }

    /**
     * Creates a Point from a latitude and longitude in the format [longitude, latitude].
     * @param latitude The latitude of the point.
     * @param longitude The longitude of the point.
     * @return A point.
     */
    public static Point pointFromLatLng(double latitude, double longitude) {
        // GeoJSON points are longitude first, so the arguments are swapped.
        return Point.fromLngLat(longitude, latitude);
    }

    /**
     * Creates a Point from a latitude and longitude in the format [longitude, latitude, altitude].
     * @param latitude The latitude of the point.
     * @param longitude The longitude of the point.
     * @param altitude The altitude to add to the point.
     * @return A point.
     */
    public static Point pointFromLatLng(double latitude, double longitude, double altitude) {
        return Point.fromLngLat(longitude, latitude, altitude);
    }

    /**
     * Creates a Point from a latitude and longitude in the format [longitude, latitude, altitude].
     * @param latitude The latitude of the point.
     * @param longitude The longitude of the point.
     * @param altitude The altitude to add to the point.
     * @param bbox The bbox to associate with the point.
     * @return A point.
     */
    public static Point pointFromLatLng(double latitude, double longitude, double altitude, BoundingBox bbox) {
        return Point.fromLngLat(longitude, latitude, altitude, bbox);
    }

    /**
     * Creates a Point from a latitude and longitude in the format [longitude, latitude].
     * @param latitude The latitude of the point.
     * @param longitude The longitude of the point.
     * @param bbox The bbox to associate with the point.
     * @return A point.
     */
    public static Point pointFromLatLng(double latitude, double longitude, BoundingBox bbox) {
        return Point.fromLngLat(longitude, latitude, bbox);
    }

    /**
     * Rounds to the given number of decimal places, and a negative precision returns the value
     * unchanged. Powers up to 10^9 come from the int table and larger ones from Math.pow. Example:
     * 3.14159 at precision 2 is round(314.159) / 100 = 3.14.
     */
    private static double precision(double val, int precision) {
        if (precision >= 0) {
            double k;

            if(precision < POWERS_OF_10.length){
                k = POWERS_OF_10[precision];
            } else {
                k = Math.pow(10, precision);
            }

            val = Math.round(val * k) / k;
        }

        return val;
    }

    /**
     * Returns a rounded value based on precision units.
     * @param val The value to round.
     * @param precision The maximum number of decimal places to round the resulting value to.
     * @return The rounded value.
     */
    public static double precison(double val, int precision) {
        // Delegates to round_value, so a negative precision rounds to tens, hundreds and so on.
        return round_value(val, precision);
    }

    /**
     * Rotates all of the position around the center point by a given amount.
     * @param positions The position to rotate.
     * @param center The point to use as the center point of rotation.
     * @param rotation The rotation of the polygon's path in degrees.
     * @return An array of positions with all their positions rotated around the center point by a given amount.
     */
    public static Position[] rotatePositions(Position[] positions, Position center, double rotation) {
        // A zero rotation returns the same array, not a copy.
        if(rotation == 0) {
            return positions;
        }

        List<Position> rotated = new ArrayList<>();
        double distance, heading;
        Position pos;

        //Rotate all of the positions around the center.
        for (Position position : positions) {
            distance = getDistanceTo(center, position);
            heading = getHeading(center, position);

            // Each position keeps its great-circle distance from the center and has its bearing
            // shifted by the rotation. getDestination clips the resulting latitudes to ±85.
            pos = getDestination(center, heading + rotation, distance);
            rotated.add(pos);
        }

        return rotated.toArray(new Position[0]);
    }

    /**
     * Unlike precision(), a negative count rounds left of the decimal point. Example: precision -1
     * turns 1234 into round(123.4) / 0.1, about 1230.
     */
    private static double round_value(double value, int precision) {
        double p = Math.pow(10, precision);

        return Math.round(value * p) / p;
    }

    /**
     * If a bounding box crosses the antimeridian this method will split the bounding boxes into two bounding boxes.
     * @param bounds The bounding box to possibly split.
     * @return An array of boxes. If the bounding box does not cross the antimeridian, then an array with one bounding box is returned.
     *         If the bounding box does cross the antimeridian, then an array of two bounding boxes that share a portion of the antimeridian are returned.
     */
    public static BoundingBox[] splitOnAntimeridian(BoundingBox bounds) {
        if (MapMath.crossesAntimeridian(bounds)) {
            double w = MapMath.normalizeLongitude(bounds.west()),
                    e = MapMath.normalizeLongitude(bounds.east()),
                    n = MapMath.normalizeLatitude(bounds.north()),
                    s = MapMath.normalizeLatitude(bounds.south());
            BoundingBox b1, b2;
            Point southwest = bounds.southwest();
            Point northeast = bounds.northeast();

            // Altitudes are kept only when both corners carry one. Otherwise both halves are
            // two-dimensional.
            if (southwest.hasAltitude() && northeast.hasAltitude()) {
                b1 = BoundingBox.fromLngLats(w, s, southwest.altitude(), 180.0, n, northeast.altitude());
                b2 = BoundingBox.fromLngLats(-180.0, s, southwest.altitude(), e, n, northeast.altitude());
            } else {
                // The halves share the antimeridian: the first ends at 180 and the second starts
                // at -180.
                b1 = BoundingBox.fromLngLats(w, s, 180.0, n);
                b2 = BoundingBox.fromLngLats(-180.0, s, e, n);
            }

            return new BoundingBox[]{b1, b2};
        } else {
            return new BoundingBox[]{bounds};
        }
    }

    /**
     * Converts a value in radians to a value in degrees.
     * @param deg The value in radians to convert to degrees.
     * @return The value in degrees.
     */
    public static double toDegrees(double deg) {
        return deg * INV_PI_BY_180;
    }

    /**
     * Converts an array of four geographic positions to a LatLngQuad object.
     * @param corners The array of four geographic positions to convert.
     * @return A LatLngQuad object.
     */
    public static LatLngQuad toLatLngQuad(Position[] corners) {
        LatLngQuad q;

        if (corners != null && corners.length == 4) {
            for(int i=0;i<corners.length;i++) {
                if (corners[i] == null) { return null;  }
            }

            // LatLng takes latitude first, the reverse of Position's longitude-first order. Any
            // null corner, or a count other than four, gives null.
            q = new LatLngQuad(
                    new LatLng(corners[0].getLatitude(), corners[0].getLongitude()),
                    new LatLng(corners[1].getLatitude(), corners[1].getLongitude()),
                    new LatLng(corners[2].getLatitude(), corners[2].getLongitude()),
                    new LatLng(corners[3].getLatitude(), corners[3].getLongitude()));
        } else {
            q = null;
        }

        return q;
    }

    private static double toRadians(double deg) {
        return deg * PI_BY_180;
    }
}
