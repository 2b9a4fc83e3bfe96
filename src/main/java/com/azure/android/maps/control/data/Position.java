package com.azure.android.maps.control.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.azure.android.maps.control.MapMath;

/**
 * A class that represents a Position on the map.<br>
 * Coordinates are represented with two floating point (x, y) values, which are longitude and latitude in degrees.
 */
public class Position implements Parcelable {
    /**
     * Rebuilds a Position from a parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<Position> CREATOR = new Parcelable.Creator() {
        @Override
        public Position createFromParcel(Parcel pos) {
            return new Position(pos);
        }

        @Override
        public Position[] newArray(int size) {
            return new Position[size];
        }
    };
    /**
     * Elevation stays 0.0 unless it is set, and 0.0 also decides how many elements toCoordinates
     * returns.
     */
    private double elevation = 0.0;
    private double latitude;
    private double longitude;

    /**
     * A class that represents a Position on the map.<br>
     * Coordinates are represented with two floating point (x, y) values, which are longitude and latitude in degrees.
     *
     * @param longitude Longitude in degrees.
     * @param latitude Latitude in degrees.
     */
    public Position(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    /**
     * A class that represents a Position on the map.<br>
     * Coordinates are represented with two floating point (x, y) values, which are longitude and latitude in degrees.
     *
     * @param longitude Longitude in degrees.
     * @param latitude Latitude in degrees.
     * @param elevation Elevation.
     */
    public Position(double longitude, double latitude, double elevation) {
        this(longitude, latitude);
        this.elevation = elevation;
    }

    /**
     * Reads must follow the write order in writeToParcel: longitude, latitude, elevation.
     */
    public Position(Parcel pos) {
        this.longitude = pos.readDouble();
        this.latitude = pos.readDouble();
        this.elevation = pos.readDouble();
    }

    /**
     * Copies all three fields, so later setters on either object do not affect the other.
     */
    public Position(Position pos) {
        this.longitude = pos.longitude;
        this.latitude = pos.latitude;
        this.elevation = pos.elevation;
    }

    /**
     * Compares two Position objects for equality to 6 decimal places of the coordinates.
     */
    public static boolean areEqual(Position pos1, Position pos2) {
        return areEqual(pos1, pos2, 6);
    }

    /**
     * Compares two Position objects for equality with desired decimal places of the coordinates.
     */
    public static boolean areEqual(Position pos1, Position pos2, int decimals) {
        if (pos1 == null && pos2 == null)
            return true;

        if (pos1 == null || pos2 == null)
            return false;

        // With 6 decimals the factor is 1e6. A latitude difference of 0.0000004 rounds to 0 and
        // counts as equal, while 0.0000006 rounds to 1 and does not.
        double factor = Math.pow(10, decimals);
        // Both sides are normalized before subtracting, so equivalent coordinates written
        // differently can compare equal. Elevation is ignored.
        double lat1 = MapMath.normalizeLatitude(pos1.getLatitude());
        double lat2 = MapMath.normalizeLatitude(pos2.getLatitude());
        double lon1 = MapMath.normalizeLongitude(pos1.getLongitude());
        double lon2 = MapMath.normalizeLongitude(pos2.getLongitude());

        double rLat = Math.round((lat1 - lat2) * factor) / factor;
        if (rLat != 0)
            return false;

        // A difference of a full turn still counts as the same longitude.
        double rLon = Math.round((lon1 - lon2) * factor) / factor;
        if (rLon != 0 && rLon != 360)
            return false;
        else
            return true;

    }

    /**
     * Returns {@link Position Position} object based on given array of 2 or 3 elements in [latitude,
     * longitude(, elevation)] format.
     *
     * @param latLng Array in [latitude, longitude(, elevation)] format.
     *
     * @return {@link Position Position} object.
     */
    public static Position fromLatLng(double[] latLng) {
        // The input is in latitude-first order. Elements past the third are ignored, fewer than
        // two throws, and a null array throws NullPointerException.
        if (latLng.length >= 2) {
            Position position;
            // The values are swapped because the constructor takes longitude first.
            position = new Position(latLng[1], latLng[0]);
            if (latLng.length >= 3) {
                position.setElevation(latLng[2]);
            }
            return position;
        }
        else {
            throw new IllegalArgumentException("there must be 2 or 3 elements in array");
        }
    }

    /**
     * Returns array of {@link Position Position} objects based on given 2D array of 2 or 3 elements in
     * [latitude, longitude(, elevation)] format.
     *
     * @param latLngs Array in [latitude, longitude(, elevation)] format.
     *
     * @return Array of {@link Position Position} objects.
     */
    public static Position[] fromLatLngs(double[][] latLngs) {
        if (latLngs.length <= 0) {
            return new Position[0];
        }
        Position[] positions = new Position[latLngs.length];

        for (int i = 0; i < latLngs.length; ++i) {
            double[] latLngTmp = latLngs[i];
            // A null row, or one with fewer than two elements, leaves a null entry in the result.
            if (latLngTmp != null)
                if (latLngTmp.length >= 3) {
                    positions[i] = new Position(latLngTmp[1], latLngTmp[0], latLngTmp[2]);
                } else if (latLngTmp.length == 2) {
                    positions[i] = new Position(latLngTmp[1], latLngTmp[0]);
                }
        }

        return positions;
    }

    /**
     * Converts {@link Position Position} object to array of 2 or 3 elements in [longitude, latitude(,
     * elevation)] format.
     *
     * @param position {@link Position Position} object to be converted.
     *
     * @return Array of 2 or 3 elements in [longitude, latitude(, elevation)] format.
     */
    public static double[] toCoordinates(Position position) {
        if (position != null) {
            // An elevation of exactly 0.0, or -0.0, is dropped, so such a position yields two
            // elements rather than three.
            if (position.getElevation() == 0.0) {
                return new double[]{position.getLongitude(), position.getLatitude()};
            } else {
                return new double[]{position.getLongitude(), position.getLatitude(), position.getElevation()};
            }
        } else {
            // A null position gives an empty array, not null.
            return new double[]{};
        }
    }

    /**
     * Converts an array of {@link Position Position} objects to 2D array of 3 elements in [longitude,
     * latitude, elevation] format.
     *
     * @param positions Array of {@link Position Position} objects.
     *
     * @return Array of 3 elements in [longitude, latitude, elevation] format.
     */
    public static double[][] toCoordinatesArray(Position[] positions) {
        // Every non-null position yields three elements, including a zero elevation. A null array
        // throws, and a null element becomes an empty row.
        double pointArr[][] = new double[positions.length][3];

        for (int i = 0; i < positions.length; i++) {
            if (positions[i] != null) {
                pointArr[i] = new double[]{positions[i].getLongitude(), positions[i].getLatitude(), positions[i].getElevation()};
            } else
                pointArr[i] = new double[]{};
        }
        return pointArr;
    }

    @Override
    public int describeContents() {
        // A return of 0 declares that the parcel contains no file descriptors.
        return 0;
    }

    public double getElevation() {
        return elevation;
    }

    public double getLatitude() {
        return latitude;
    }

    /**
     * Returns longitude coordinate (in degrees) of current Position object.
     *
     * @return Longitude coordinate (in degrees).
     */
    public double getLongitude() {
        return longitude;
    }

    @Override
    public int hashCode() {
        // Hashes longitude, latitude and elevation bit patterns, combined with a factor of 31 in
        // that order.
        long lng = Double.doubleToLongBits(longitude);
        long lat = Double.doubleToLongBits(latitude);
        long elev = Double.doubleToLongBits(elevation);
        int result = (int)(lng ^ (lng >>> 32));
        result = 31 * result + (int)(lat ^ (lat >>> 32));
        result = 31 * result + (int)(elev ^ (elev >>> 32));
        return result;
    }

    public void setElevation(double elevation) {
        this.elevation = elevation;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longtitude) {
        this.longitude = longtitude;
    }

    /**
     * Converts this Position object to array of 2 or 3 elements in [longitude, latitude(, elevation)] format.
     *
     * @return Array of 2 or 3 elements in [longitude, latitude(, elevation)] format.
     */
    public double[] toCoordinates() {
        // Uses the same 0.0 elevation rule as the static toCoordinates.
        if (getElevation() == 0.0) {
            return new double[]{getLongitude(), getLatitude()};
        } else {
            return new double[]{getLongitude(), getLatitude(), getElevation()};
        }
    }

    @Override
    public String toString() {
        return "Position [longitude=" + longitude + ", latitude=" + latitude + ", elevation=" + elevation + "]";
    }

    @Override
    public void writeToParcel(Parcel pos, int flags) {
        // The Parcel constructor reads these fields back in this same order.
        pos.writeDouble(longitude);
        pos.writeDouble(latitude);
        pos.writeDouble(elevation);
    }
}
