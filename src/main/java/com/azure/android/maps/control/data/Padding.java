/*
 * Holds four integer insets of a rectangle, all zero by default, with value equality and
 * conversion to an array.
 */
package com.azure.android.maps.control.data;

/**
 * Object defining space inside a rectangle limited with borders.
 */
public class Padding {
    public int bottom = 0;
    public int left = 0;
    public int right = 0;
    public int top = 0;

    public Padding() {
    }

    public Padding(int left, int top, int right, int bottom) {
        super();
        this.bottom = bottom;
        this.left = left;
        this.right = right;
        this.top = top;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        // Requiring the exact class means a subclass instance never equals a Padding, which keeps
        // equals symmetric.
        if (o.getClass() != getClass())
            return false;
        Padding other = (Padding) o;
        return other.bottom == bottom && other.left == left && other.right == right &&
                other.top == top;
    }

    /**
     * The order is left, top, right, bottom, the same as the four-argument constructor rather than
     * the field order.
     */
    public int[] getAsArray() {
        return new int[]{left, top, right, bottom};
    }

    @Override
    public int hashCode() {
        // Each side is hashed from its double bits and combined bottom, left, right, top with
        // multiplier 31, so swapping two sides usually changes the hash.
        long b = Double.doubleToLongBits(bottom);
        long l = Double.doubleToLongBits(left);
        long r = Double.doubleToLongBits(right);
        long t = Double.doubleToLongBits(top);
        int result = (int)(b ^ (b >>> 32));
        result = 31 * result + (int)(l ^ (l >>> 32));
        result = 31 * result + (int)(r ^ (r >>> 32));
        result = 31 * result + (int)(t ^ (t >>> 32));
        return result;
    }
}
