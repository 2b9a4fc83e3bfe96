package com.azure.android.maps.control.data;

public class Pixel {
    public long x;
    public long y;

    /**
     * Position in pixels.
     *
     * @param x The horizontal distance in {@link Pixel pixels} from the origin.
     * @param y The vertical distance in {@link Pixel pixels} from the origin.
     */
    public Pixel(long x, long y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Returns distance in {@link Pixel pixels} between two points.
     *
     * @param firstPoint First point.
     * @param secondPoint Second point.
     *
     * @return Distance between two points.
     */
    public static double getDistance(Pixel firstPoint, Pixel secondPoint) {
        // The distance is computed in double. For example, (0,0) and (3,4) give 5.0.
        double deltaX = getX(firstPoint) - getX(secondPoint);
        double deltaY = getY(firstPoint) - getY(secondPoint);

        return Math.sqrt(deltaX * deltaX + deltaY * deltaY);
    }

    public static long getX(Pixel pixel) {
        return pixel.x;
    }

    public static long getY(Pixel pixel) {
        return pixel.y;
    }

    /**
     * A null input gives null, and null rows stay null. Each row needs at least two elements or
     * indexing throws.
     */
    public static Pixel[] toPixelArray(double[][] points) {
        if (points == null)
            return null;

        Pixel[] pixels = new Pixel[points.length];
        for (int i = 0; i < points.length; ++i) {
            if (points[i] != null)
                pixels[i] = new Pixel((long)points[i][0], (long)points[i][1]);
            else
                pixels[i] = null;
        }

        return pixels;
    }

    public static double[][] toPointsArray(Pixel[] positions) {
        if (positions == null)
            return null;
        // Rows are not all of length 2: a null position becomes an empty row.
        double pointArr[][] = new double[positions.length][2];

        for (int i = 0; i < positions.length; i++) {
            if (positions[i] != null) {
                pointArr[i] = new double[]{getX(positions[i]), getY(positions[i])};
            } else
                pointArr[i] = new double[]{};
        }
        return pointArr;
    }
}
