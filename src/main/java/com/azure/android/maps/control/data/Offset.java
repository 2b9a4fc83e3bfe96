/*
 * Holds a horizontal and vertical offset as two longs, with static accessors and value equality
 * whose hash agrees with equals.
 */
package com.azure.android.maps.control.data;

public class Offset {
    public long x;
    public long y;

    public Offset(long x, long y) {
        this.x = (int)x;
        this.y = (int)y;
    }

    public static long getHorizontalOffset(Offset offset) {
        return offset.x;
    }

    public static long getVerticalOffset(Offset offset) {
        return offset.y;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        if (o.getClass() != getClass())
            return false;
        Offset other = (Offset) o;
        return other.x == x && other.y == y;
    }

    @Override
    public int hashCode() {
        // Each coordinate is widened to double, its bits folded to 32 by xoring the halves, then
        // mixed with multiplier 31, so equal x and y give equal hashes.
        long xD = Double.doubleToLongBits(x);
        long yD = Double.doubleToLongBits(y);
        int result = (int)(xD ^ (xD >>> 32));
        result = 31 * result + (int)(yD ^ (yD >>> 32));

        return result;
    }
}
