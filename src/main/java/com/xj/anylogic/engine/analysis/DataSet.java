package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.internal.support.ChartLabels;
import com.xj.anylogic.engine.internal.support.ErrorReporter;

/**
 * The last points (x, y) added, at most as many as the capacity: a new point beyond it drops the
 * oldest one. The extremes of an empty data set are infinite: +inf for a minimum, -inf for a
 * maximum.
 */
public class DataSet extends ChartItem {

    private static final long serialVersionUID = 5174128063365990611L;

    private final double[] xs;
    private final double[] ys;
    /** Slot of the oldest point; the points fill slots 0..count-1, wrapping once full. */
    private int start;
    private int count;

    public DataSet(int capacity) {
        xs = new double[capacity];
        ys = new double[capacity];
    }

    public synchronized void add(double x, double y) {
        // A ring: capacity 3, after 4 adds start is 1 and the oldest point is in slot 1. Capacity
        // must be at least 1; with 0 the remainder throws ArithmeticException.
        int i = (start + count) % xs.length;
        xs[i] = x;
        ys[i] = y;
        if (count < xs.length) {
            count++;
        } else {
            start = (start + 1) % xs.length;
        }
        // Every change moves the stamp so charts showing this set redraw.
        updateStamp++;
    }

    /**
     * Drops all points.
     */
    public synchronized void clear() {
        start = 0;
        // The old values stay in the arrays; count 0 hides them from every reader.
        count = 0;
        updateStamp++;
    }

    public synchronized double getXMax() {
        return extreme(xs, true);
    }

    public synchronized double getYMin() {
        return extreme(ys, false);
    }

    public synchronized double getYMax() {
        return extreme(ys, true);
    }

    private double extreme(double[] values, boolean max) {
        double result = max ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
        // Slots 0..count-1 hold exactly the stored points, full or not, so the order of the ring
        // does not matter here.
        for (int i = 0; i < count; i++) {
            result = max ? Math.max(result, values[i]) : Math.min(result, values[i]);
        }
        return result;
    }

    /**
     * Copies of the x and the y values, oldest first.
     */
    synchronized double[][] snapshot() {
        // Copies, so the caller can read them after the lock is released while points keep
        // arriving.
        double[][] result = new double[2][count];
        for (int i = 0; i < count; i++) {
            int j = (start + i) % xs.length;
            result[0][i] = xs[j];
            result[1][i] = ys[j];
        }
        return result;
    }

    /**
     * The axis labels, then one "x;y" line per point, oldest first.
     */
    @Override
    public String toString() {
        // One snapshot, so x and y come from the same moment.
        double[][] points = snapshot();
        StringBuilder sb = new StringBuilder(ChartLabels.AXIS_LABELS);
        for (int i = 0; i < points[0].length; i++) {
            sb.append(ErrorReporter.lineSeparator).append(points[0][i]).append(';').append(points[1][i]);
        }
        return sb.toString();
    }
}
