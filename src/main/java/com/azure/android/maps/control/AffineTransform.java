package com.azure.android.maps.control;

/**
 * A 2D affine transform fitted by least squares to pairs of points, for example image pixels and
 * map coordinates. At least three points that are not on one line are needed.
 */
public final class AffineTransform {
    /**
     * Rows {a, b, c} and {d, e, f}: x' = a x + b y + c and y' = d x + e y + f.
     */
    private final double[][] toTarget;
    private final double[][] toSource;

    public AffineTransform(double[][] source, double[][] target) {
        double[][] normal = new double[3][3];
        double[] rightX = new double[3];
        double[] rightY = new double[3];
        for (int i = 0; i < source.length; i++) {
            double[] row = {source[i][0], source[i][1], 1};
            for (int j = 0; j < 3; j++) {
                for (int k = 0; k < 3; k++) {
                    normal[j][k] += row[j] * row[k];
                }
                rightX[j] += row[j] * target[i][0];
                rightY[j] += row[j] * target[i][1];
            }
        }
        toTarget = new double[][]{solve(normal, rightX), solve(normal, rightY)};
        double[] x = toTarget[0];
        double[] y = toTarget[1];
        double det = x[0] * y[1] - x[1] * y[0];
        toSource = new double[][]{
                {y[1] / det, -x[1] / det, (x[1] * y[2] - y[1] * x[2]) / det},
                {-y[0] / det, x[0] / det, (y[0] * x[2] - x[0] * y[2]) / det}};
    }

    public double[][] toTarget(double[][] points) {
        return apply(toTarget, points);
    }

    public double[][] toSource(double[][] points) {
        return apply(toSource, points);
    }

    private static double[][] apply(double[][] m, double[][] points) {
        double[][] result = new double[points.length][];
        for (int i = 0; i < points.length; i++) {
            double px = points[i][0];
            double py = points[i][1];
            result[i] = new double[]{m[0][0] * px + m[0][1] * py + m[0][2], m[1][0] * px + m[1][1] * py + m[1][2]};
        }
        return result;
    }

    /**
     * Cramer's rule for the 3x3 normal equations.
     */
    private static double[] solve(double[][] m, double[] r) {
        double d = det(m);
        double[] p = new double[3];
        for (int k = 0; k < 3; k++) {
            double[][] mk = new double[3][];
            for (int i = 0; i < 3; i++) {
                mk[i] = m[i].clone();
                mk[i][k] = r[i];
            }
            p[k] = det(mk) / d;
        }
        return p;
    }

    private static double det(double[][] m) {
        return m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1])
                - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
                + m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
    }
}
