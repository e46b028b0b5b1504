package com.xj.anylogic.engine.internal.numeric;

import Jama.Matrix;
import Jama.SingularValueDecomposition;

import java.util.Arrays;

/**
 * Thin singular value decomposition A = U * diag(singularValues) * V^T of a rows by columns
 * matrix, computed by the JAMA library; the given matrix is not altered. Singular value k goes
 * with column k of u and of v. A matrix with fewer rows than columns has rank at most rows, so
 * its remaining singular values are exactly 0 (and the matching columns of u and v are 0).
 */
public class SingularDecomposition implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    public final int rows;
    public final int columns;
    /** One value per column, each at least 0. */
    public final double[] singularValues;
    /** Left singular vectors as columns, rows by columns. */
    public final double[][] u;
    /** Right singular vectors as columns, columns by columns. */
    public final double[][] v;

    public SingularDecomposition(DenseMatrix a) {
        rows = a.rows;
        columns = a.columns;
        // JAMA needs at least as many rows as columns; a wide matrix is decomposed through its
        // transpose, A^T = U' S V'^T giving A = V' S U'^T.
        boolean wide = rows < columns;
        Matrix m = a.toMatrix();
        SingularValueDecomposition svd = (wide ? m.transpose() : m).svd();
        // JAMA returns one value per column of the matrix it decomposes. copyOf pads with 0, so a
        // 2 by 3 matrix gets 2 values and a third value of 0.
        singularValues = Arrays.copyOf(svd.getSingularValues(), columns);
        // For a 2 by 3 matrix, u is the transpose's 2 by 2 V padded with a zero column, and v is
        // its 3 by 2 U padded to 3 by 3.
        u = resize((wide ? svd.getV() : svd.getU()).getArray(), rows, columns);
        v = resize((wide ? svd.getU() : svd.getV()).getArray(), columns, columns);
    }

    private static double[][] resize(double[][] a, int m, int n) {
        // Each row is copied, so the result shares no rows with JAMA's arrays. Rows longer than
        // the source are padded with 0, and m must not exceed a.length.
        double[][] result = new double[m][];
        for (int i = 0; i < m; i++)
            result[i] = Arrays.copyOf(a[i], n);
        return result;
    }
}
