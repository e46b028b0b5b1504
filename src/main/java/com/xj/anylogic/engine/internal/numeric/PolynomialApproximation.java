package com.xj.anylogic.engine.internal.numeric;

/**
 * Least-squares polynomial of a given order through a set of points. The constructor builds
 * the design matrix; the caller solves the system and stores the coefficients, one per power
 * from 0 to order, which {@link #valueAt(double)} then evaluates.
 */
public class PolynomialApproximation implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    /** Vandermonde matrix: row i holds the powers 0..order of argument i. */
    public final double[][] designMatrix;
    public final int pointCount;
    /** The values at the arguments, kept by reference. */
    public final double[] values;
    /** The values as a column, pointCount by 1. */
    public double[][] valueColumn;
    /** The coefficients as a column, (order + 1) by 1. */
    public double[][] solution;
    /** coefficients[j] multiplies the j-th power of the argument. */
    public double[] coefficients;

    public PolynomialApproximation(int order, double[] x, double[] y) {
        // pointCount comes from x alone, so y must have at least as many entries.
        pointCount = x.length;
        values = y;
        designMatrix = new double[pointCount][order + 1];
        for (int i = 0; i < pointCount; i++) {
            // power runs 1, x, x², and so on. For example, order 2 and x = 3 give the row 1, 3, 9.
            double power = 1;
            for (int j = 0; j <= order; j++) {
                designMatrix[i][j] = power;
                power *= x[i];
            }
        }
    }

    /**
     * Returns the value of the polynomial at x.
     */
    public double valueAt(double x) {
        double result = 0;
        // This is Horner's scheme, and coefficients must be set first. Coefficients {1, 2, 3} at x
        // = 2 give (3 · 2 + 2) · 2 + 1 = 17.
        for (int j = coefficients.length - 1; j >= 0; j--)
            result = result * x + coefficients[j];
        return result;
    }
}
