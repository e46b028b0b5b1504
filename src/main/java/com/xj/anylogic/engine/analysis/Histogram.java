/*
 * Draws histograms from data sets made one per chart title. Each repaint takes snapshots of the
 * items and makes a first pass that works out every interval's width. That pass widens the x range
 * by both ends of each interval and the y range by the counts, and then both axes are fitted. A
 * second pass, clipped to the picture, fills the PDF bars while summing the counts and the
 * count-weighted middles, and those sums then drive the CDF line and the mean line. The clip is
 * restored afterwards.
 */
package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

/**
 * Histogram of intervals. Each point of an item is one interval: x its lower bound, y its count.
 * An interval ends where the next one starts; the last one is as wide as the one before it (1
 * when alone). The PDF shows the counts as bars, the CDF the running share of the item's total
 * as a line over the full picture height, and the mean a vertical line at the count-weighted
 * mean of the interval middles.
 */
public class Histogram extends Chart {

    private static final long serialVersionUID = -8213496703012836553L;

    private final AxisScale xAxis;
    private final AxisScale yAxis;

    public Histogram(Presentable owner, int id, int index) {
        super(owner, id, index);
        Chart2DPlot.addDataSets(this);
        xAxis = Chart2DPlot.axis(properties, EAST, properties.gridPositionX);
        yAxis = Chart2DPlot.axis(properties, NORTH, properties.gridPositionY);
    }

    @Override
    protected void paintBackground(Graphics2D g, int w, int h) {
        super.paintBackground(g, w, h);
        double[][][] data = Chart2DPlot.snapshots(this);
        double[][] widths = new double[data.length][];
        double[] xRange = Chart2DPlot.empty();
        // The y range starts at {0, 0} so the zero baseline of the bars is always on the axis.
        double[] yRange = {0, 0};
        for (int i = 0; i < data.length; i++) {
            double[] xs = data[i][0];
            widths[i] = new double[xs.length];
            for (int k = 0; k < xs.length; k++) {
                // Worked example: lower bounds 0, 2 and 5 give widths 2, 3 and 3, the last one
                // copying the width before it.
                widths[i][k] = k + 1 < xs.length ? xs[k + 1] - xs[k] : k > 0 ? xs[k] - xs[k - 1] : 1;
                Chart2DPlot.widen(xRange, xs[k], xs[k] + widths[i][k]);
            }
            Chart2DPlot.widen(yRange, data[i][1]);
        }
        Chart2DPlot.layoutAxis(g, xAxis, properties.gridPositionX, w, h,
                Chart2DPlot.scaled(properties.scaleTypeX, properties.minimumX, properties.maximumX, xRange));
        Chart2DPlot.layoutAxis(g, yAxis, properties.gridPositionY, w, h,
                Chart2DPlot.scaled(properties.scaleTypeY, properties.minimumY, properties.maximumY, yRange));
        Shape clip = g.getClip();
        g.clipRect(0, 0, w + 1, h + 1);
        double base = Chart2DPlot.toPixel(yAxis, NORTH, 0, w, h);
        // Each bar is shrunk inside its interval by this share on each side: with relativeBarWidth
        // 0.8, the interval from 2 to 5 gets a bar from 2.3 to 4.7.
        double margin = (1 - properties.relativeBarWidth) / 2;
        for (int i = 0; i < data.length; i++) {
            double[] xs = data[i][0];
            double[] ys = data[i][1];
            Color color = Chart2DPlot.colorOf(i);
            double total = 0;
            double weighted = 0;
            for (int k = 0; k < xs.length; k++) {
                total += ys[k];
                weighted += (xs[k] + widths[i][k] / 2) * ys[k];
                if (properties.showPDF) {
                    double x0 = Chart2DPlot.toPixel(xAxis, EAST, xs[k] + widths[i][k] * margin, w, h);
                    double x1 = Chart2DPlot.toPixel(xAxis, EAST, xs[k] + widths[i][k] * (1 - margin), w, h);
                    double y1 = Chart2DPlot.toPixel(yAxis, NORTH, ys[k], w, h);
                    Chart2DPlot.fill(g, new Rectangle2D.Double(x0, Math.min(base, y1), x1 - x0, Math.abs(base - y1)),
                            color, isSelected(i));
                }
            }
            // An item whose counts sum to 0 gets no CDF and no mean, and skipping it keeps both
            // divisions by total from running.
            if (total == 0) {
                continue;
            }
            g.setColor(color.darker());
            g.setStroke(new BasicStroke(isSelected(i) ? 3f : 1.5f));
            if (properties.showCDF) {
                Path2D.Double cdf = new Path2D.Double();
                // The CDF ignores the y axis and climbs from the bottom edge to the top: counts 1
                // and 3 put its first corner at three quarters of h and its last at 0.
                cdf.moveTo(Chart2DPlot.toPixel(xAxis, EAST, xs[0], w, h), h);
                double sum = 0;
                for (int k = 0; k < xs.length; k++) {
                    sum += ys[k];
                    cdf.lineTo(Chart2DPlot.toPixel(xAxis, EAST, xs[k] + widths[i][k], w, h), h * (1 - sum / total));
                }
                g.draw(cdf);
            }
            if (properties.showMean) {
                double mean = Chart2DPlot.toPixel(xAxis, EAST, weighted / total, w, h);
                g.draw(new Line2D.Double(mean, 0, mean, h));
            }
        }
        g.setClip(clip);
    }

    @Override
    protected void paintItem(Graphics2D g, int i) {
        Chart2DPlot.paintSquare(g, Chart2DPlot.colorOf(i));
    }
}
