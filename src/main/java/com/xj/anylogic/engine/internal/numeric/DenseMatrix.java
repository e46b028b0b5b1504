package com.xj.anylogic.engine.internal.numeric;

import Jama.Matrix;

/**
 * Dense real matrix over a row-major array, with the product and the transpose the
 * polynomial fit needs. The arithmetic is done by the JAMA library.
 */
public class DenseMatrix implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    /** The elements, rows first; the array is kept by reference, not copied. */
    public double[][] array;
    final int rows;
    final int columns;

    /**
     * Wraps the array; the dimensions are those of the array.
     */
    public DenseMatrix(double[][] a) {
        // The array needs at least one row: an empty array throws at a[0].
        this(a, a.length, a[0].length);
    }

    /**
     * Creates a zero matrix of m rows and n columns.
     */
    public DenseMatrix(int m, int n) {
        this(new double[m][n], m, n);
    }

    /**
     * Wraps the array with the given dimensions, which need not be the array's own: the
     * product and the transpose use only the first m rows and n columns.
     */
    public DenseMatrix(double[][] a, int m, int n) {
        array = a;
        rows = m;
        columns = n;
    }

    /**
     * Returns the matrix product of this matrix and b.
     */
    public DenseMatrix times(DenseMatrix b) {
        // This matrix's columns must equal b's rows.
        return wrap(toMatrix().times(b.toMatrix()));
    }

    /**
     * Returns the transposed matrix.
     */
    public DenseMatrix transpose() {
        return wrap(toMatrix().transpose());
    }

    Matrix toMatrix() {
        // Jama sees only the first rows and columns of the array, whatever its real size.
        return new Matrix(array, rows, columns);
    }

    private static DenseMatrix wrap(Matrix m) {
        // The result takes its dimensions from the Jama matrix.
        return new DenseMatrix(m.getArray(), m.getRowDimension(), m.getColumnDimension());
    }
}
