package com.azure.android.maps.control.data;

/**
 * Object specifying the position of a light source.
 */
public class LightPosition {
    public float radialCoordinate;
    public float azimuthalAngle;
    public float polarAngle;

    /**
     * Object specifying the position of a light source.
     *
     * @param radialCoordinate The radial coordinate.
     * @param azimuthalAngle The azimuthal angle.
     * @param polarAngle The polar angle.
     */
    public LightPosition(float radialCoordinate, float azimuthalAngle, float polarAngle) {
        this.radialCoordinate = radialCoordinate;
        this.azimuthalAngle = azimuthalAngle;
        this.polarAngle = polarAngle;
    }

    @Override
    public boolean equals(Object o) {
        // Exact field comparison, so NaN is never equal to itself and two positions that differ
        // only in rounding are not equal.
        if (this == o)
            return true;
        if (o == null)
            return false;
        if (o.getClass() != getClass())
            return false;
        LightPosition other = (LightPosition) o;
        return other.radialCoordinate == radialCoordinate && other.azimuthalAngle == azimuthalAngle &&
                other.polarAngle == polarAngle;
    }

    @Override
    public int hashCode() {
        // Each float is widened to double before hashing. The three results are combined with a
        // factor of 31 in radial, azimuthal, polar order.
        long radial = Double.doubleToLongBits(radialCoordinate);
        long azimuthal = Double.doubleToLongBits(azimuthalAngle);
        long polar = Double.doubleToLongBits(polarAngle);
        int result = (int)(radial ^ (radial >>> 32));
        result = 31 * result + (int)(azimuthal ^ (azimuthal >>> 32));
        result = 31 * result + (int)(polar ^ (polar >>> 32));
        return result;
    }
}
