package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Path2D;

/**
 * The items' values stacked as areas over model time, shown as dates. The items are taken as
 * sampled together: the k-th points of all items belong to the time of the first item's k-th
 * point. With SCALE_100_PERCENT each time's stack is shown as shares of its sum.
 */
public class TimeStackChart extends Chart {

    private static final long serialVersionUID = 6523154620985743330L;

    private final TimeAxisLabels xAxis;
    private final AxisScale yAxis;

    public TimeStackChart(Presentable owner, int id, int index) {
        super(owner, id, index);
        Chart2DPlot.addDataSets(this);
        xAxis = Chart2DPlot.timeAxis(presentable, properties);
        yAxis = Chart2DPlot.axis(properties, NORTH, properties.gridPositionY);
        if (properties.scaleTypeY == SCALE_100_PERCENT) {
            yAxis.setPattern("0%");
        }
    }

    @Override
    protected void paintBackground(Graphics2D g, int w, int h) {
        super.paintBackground(g, w, h);
        double[][][] data = Chart2DPlot.snapshots(this);
        // count is the length of the shortest item, so every item has a k-th point for each k <
        // count. Later points are not drawn.
        int count = Integer.MAX_VALUE;
        for (double[][] d : data) {
            count = Math.min(count, d[0].length);
        }
        // With no items, count would stay at Integer.MAX_VALUE and size the tops array.
        if (data.length == 0) {
            count = 0;
        }
        // tops[i][k]: where item i ends in the stack at the k-th time
        double[][] tops = new double[data.length][count];
        // The range starts at {0, 0}, so the axis always includes 0, the base of the first area.
        double[] yRange = {0, 0};
        for (int k = 0; k < count; k++) {
            // The tops are running sums in item order, so a negative value moves the stack down.
            // For example, values 2, 3, -1 give tops 2, 5, 4.
            double sum = 0;
            for (int i = 0; i < data.length; i++) {
                sum += data[i][1][k];
                tops[i][k] = sum;
            }
            for (int i = 0; i < data.length; i++) {
                // Every top is divided by that time's sum, so the last top is always 1. Here 2, 5,
                // 4 with sum 4 become 0.5, 1.25, 1. A sum of 0 leaves the tops raw.
                if (properties.scaleTypeY == SCALE_100_PERCENT && sum != 0) {
                    tops[i][k] /= sum;
                }
                Chart2DPlot.widen(yRange, tops[i][k]);
            }
        }
        // The time range runs from the first item's first time to its time at count - 1; the other
        // items' times are not used.
        double[] xRange = count == 0 ? Chart2DPlot.empty() : new double[]{data[0][0][0], data[0][0][count - 1]};
        Chart2DPlot.layoutAxis(g, xAxis, properties.gridPositionX, w, h, xRange);
        Chart2DPlot.layoutAxis(g, yAxis, properties.gridPositionY, w, h,
                Chart2DPlot.scaled(properties.scaleTypeY, properties.minimumY, properties.maximumY, yRange));
        Shape clip = g.getClip();
        g.clipRect(0, 0, w + 1, h + 1);
        // count > 0 keeps data[0][0][k] in range, and when there are no points no area is drawn.
        for (int i = 0; i < data.length && count > 0; i++) {
            Path2D.Double area = new Path2D.Double();
            for (int k = 0; k < count; k++) {
                // Every item is placed at the first item's times.
                double x = Chart2DPlot.toPixel(xAxis, EAST, data[0][0][k], w, h);
                double y = Chart2DPlot.toPixel(yAxis, NORTH, tops[i][k], w, h);
                if (k == 0) {
                    area.moveTo(x, y);
                } else {
                    area.lineTo(x, y);
                }
            }
            // The area runs along item i's top and back along the top of the item before it, or
            // along 0 for the first item. Each area is therefore the band between consecutive
            // tops.
            for (int k = count - 1; k >= 0; k--) {
                area.lineTo(Chart2DPlot.toPixel(xAxis, EAST, data[0][0][k], w, h),
                        Chart2DPlot.toPixel(yAxis, NORTH, i > 0 ? tops[i - 1][k] : 0, w, h));
            }
            area.closePath();
            Chart2DPlot.fill(g, area, Chart2DPlot.colorOf(i), isSelected(i));
        }
        g.setClip(clip);
    }

    @Override
    protected void paintItem(Graphics2D g, int i) {
        Chart2DPlot.paintSquare(g, Chart2DPlot.colorOf(i));
    }

    /**
     * The time axis converts through the owner's engine, so it follows the owner.
     */
    @Override
    public void restoreOwner(Object owner) {
        super.restoreOwner(owner);
        // xAxis is final and kept, so it is given the new owner rather than rebuilt.
        xAxis.setPresentable(owner);
    }
}
