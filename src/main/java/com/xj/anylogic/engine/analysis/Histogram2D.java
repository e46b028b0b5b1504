/*
 * Counts each item's points into a grid of cells over the picture, then paints the occupied cells
 * and, if enabled, the column envelopes. The constructor registers the data sets and builds both
 * axes once. Each paint reads all items' (x, y) arrays, gathers their x and y ranges, and lays out
 * both axes from those ranges and the configured scales. Every item is then drawn in turn in that
 * layout.
 */
package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

/**
 * Two-dimensional histogram: the points (x, y) of each item are counted in cells of about CELL
 * pixels laid over the axes' ranges, and each occupied cell is filled in the item's colour, the
 * more opaque the more points it holds. Envelopes join the lowest and the highest point of each
 * column of cells.
 */
public class Histogram2D extends Chart {

    private static final long serialVersionUID = 3392518796134870291L;

    /**
     * Target cell size in pixels; the picture is split into whole cells, at least one each way,
     * stretched to fill it exactly.
     */
    private static final int CELL = 10;

    private final AxisScale xAxis;
    private final AxisScale yAxis;

    public Histogram2D(Presentable owner, int id, int index) {
        super(owner, id, index);
        Chart2DPlot.addDataSets(this);
        xAxis = Chart2DPlot.axis(properties, EAST, properties.gridPositionX);
        yAxis = Chart2DPlot.axis(properties, NORTH, properties.gridPositionY);
    }

    @Override
    protected void paintBackground(Graphics2D g, int w, int h) {
        super.paintBackground(g, w, h);
        double[][][] data = Chart2DPlot.snapshots(this);
        double[] xRange = Chart2DPlot.empty();
        double[] yRange = Chart2DPlot.empty();
        for (double[][] d : data) {
            Chart2DPlot.widen(xRange, d[0]);
            Chart2DPlot.widen(yRange, d[1]);
        }
        Chart2DPlot.layoutAxis(g, xAxis, properties.gridPositionX, w, h,
                Chart2DPlot.scaled(properties.scaleTypeX, properties.minimumX, properties.maximumX, xRange));
        Chart2DPlot.layoutAxis(g, yAxis, properties.gridPositionY, w, h,
                Chart2DPlot.scaled(properties.scaleTypeY, properties.minimumY, properties.maximumY, yRange));
        Shape clip = g.getClip();
        // Keeps cells and envelopes inside the picture; the previous clip is put back at the end.
        g.clipRect(0, 0, w + 1, h + 1);
        // For w = 105 this gives 10 columns of 10.5 pixels each; for w = 7, one column 7 pixels
        // wide.
        int columns = Math.max(1, w / CELL);
        int rows = Math.max(1, h / CELL);
        double cellW = (double) w / columns;
        double cellH = (double) h / rows;
        for (int i = 0; i < data.length; i++) {
            double[] xs = data[i][0];
            double[] ys = data[i][1];
            int[][] counts = new int[columns][rows];
            int max = 0;
            double[] low = new double[columns];
            double[] high = new double[columns];
            // A column with no in-range point keeps low above high, which the envelope loop uses
            // to skip it.
            Arrays.fill(low, Double.POSITIVE_INFINITY);
            Arrays.fill(high, Double.NEGATIVE_INFINITY);
            for (int k = 0; k < xs.length; k++) {
                double fx = (xs[k] - xAxis.getMin()) / (xAxis.getMax() - xAxis.getMin());
                double fy = (ys[k] - yAxis.getMin()) / (yAxis.getMax() - yAxis.getMin());
                // Points outside the laid-out axis ranges are neither counted nor part of an
                // envelope.
                if (fx < 0 || fx > 1 || fy < 0 || fy > 1) {
                    continue;
                }
                // A point exactly at the maximum gives fx = 1, so fx * columns equals columns and
                // is clamped into the last column (likewise for rows).
                int c = Math.min((int) (fx * columns), columns - 1);
                int r = Math.min((int) (fy * rows), rows - 1);
                max = Math.max(max, ++counts[c][r]);
                low[c] = Math.min(low[c], ys[k]);
                high[c] = Math.max(high[c], ys[k]);
            }
            Color color = Chart2DPlot.colorOf(i);
            for (int c = 0; c < columns; c++) {
                for (int r = 0; r < rows; r++) {
                    if (counts[c][r] > 0) {
                        // Row 0 is at the bottom: screen y grows downward, so the cell's top edge
                        // is h - (r + 1) * cellH. Alpha runs from 55 to 255 in integer steps; with
                        // max = 8, a count of 2 gives 55 + 400 / 8 = 105. Any occupied cell makes
                        // max at least 1, so the division is defined.
                        Chart2DPlot.fill(g, new Rectangle2D.Double(c * cellW, h - (r + 1) * cellH, cellW, cellH),
                                new Color(color.getRed(), color.getGreen(), color.getBlue(), 55 + 200 * counts[c][r] / max),
                                isSelected(i));
                    }
                }
            }
            if (properties.drawEnvelopes) {
                Path2D.Double lower = new Path2D.Double();
                Path2D.Double upper = new Path2D.Double();
                for (int c = 0; c < columns; c++) {
                    // Empty columns are skipped, so the envelope lines run straight across gaps.
                    if (low[c] <= high[c]) {
                        double x = (c + 0.5) * cellW;
                        double yLow = Chart2DPlot.toPixel(yAxis, NORTH, low[c], w, h);
                        double yHigh = Chart2DPlot.toPixel(yAxis, NORTH, high[c], w, h);
                        if (lower.getCurrentPoint() == null) {
                            lower.moveTo(x, yLow);
                            upper.moveTo(x, yHigh);
                        } else {
                            lower.lineTo(x, yLow);
                            upper.lineTo(x, yHigh);
                        }
                    }
                }
                g.setColor(color.darker());
                // The selected item's envelopes are drawn twice as thick.
                g.setStroke(new BasicStroke(isSelected(i) ? 3f : 1.5f));
                g.draw(lower);
                g.draw(upper);
            }
        }
        g.setClip(clip);
    }

    @Override
    protected void paintItem(Graphics2D g, int i) {
        // Legend marker: a square in the item's colour.
        Chart2DPlot.paintSquare(g, Chart2DPlot.colorOf(i));
    }
}
