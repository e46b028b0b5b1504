/*
 * Shows one bar per data set, one data set per chart title, with a value axis along the bar
 * direction. Each repaint takes fresh snapshots of the items, fits the axis to their latest values
 * and fills one bar per item in its own slot across the picture.
 */
package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * One bar per item, side by side, from 0 to the item's latest value; the bars grow toward the
 * bar direction.
 */
public class BarChart extends Chart {

    private static final long serialVersionUID = 4950361773184950532L;

    final AxisScale axis;

    public BarChart(Presentable owner, int id, int index) {
        super(owner, id, index);
        Chart2DPlot.addDataSets(this);
        axis = Chart2DPlot.axis(properties, properties.barDirection, properties.gridPositionY);
    }

    @Override
    protected void paintBackground(Graphics2D g, int w, int h) {
        super.paintBackground(g, w, h);
        paintBars(g, w, h, Chart2DPlot.snapshots(this));
    }

    void paintBars(Graphics2D g, int w, int h, double[][][] data) {
        double[] values = new double[data.length];
        // The range starts at {0, 0} so the axis always includes the zero that the bars grow from,
        // even when every value is positive.
        double[] range = {0, 0};
        for (int i = 0; i < data.length; i++) {
            values[i] = Chart2DPlot.lastValue(data[i]);
            Chart2DPlot.widen(range, values[i]);
        }
        Chart2DPlot.layoutAxis(g, axis, properties.gridPositionY, w, h,
                Chart2DPlot.scaled(properties.scaleTypeY, properties.minimumY, properties.maximumY, range));
        // Each item gets an equal slot across the bars, and its bar covers relativeBarWidth of it,
        // centred: with w 300, three vertical bars and a width of 0.5, the slot is 100 and bar 1
        // starts at 125 and is 50 wide.
        double slot = (isVertical() ? w : h) / (double) data.length;
        for (int i = 0; i < data.length; i++) {
            paintBar(g, i, slot * (i + (1 - properties.relativeBarWidth) / 2),
                    slot * properties.relativeBarWidth, 0, values[i], w, h);
        }
    }

    final boolean isVertical() {
        return properties.barDirection == NORTH || properties.barDirection == SOUTH;
    }

    /**
     * Fills the bar of item i that spans size pixels from start across the bar direction and
     * runs from value a to value b along it.
     */
    final void paintBar(Graphics2D g, int i, double start, double size, double a, double b, int w, int h) {
        double p0 = Chart2DPlot.toPixel(axis, properties.barDirection, a, w, h);
        double p1 = Chart2DPlot.toPixel(axis, properties.barDirection, b, w, h);
        // min and abs keep the rectangle's extent positive when the value lies below a, so a
        // negative bar grows the other way from the zero line.
        Rectangle2D bar = isVertical()
                ? new Rectangle2D.Double(start, Math.min(p0, p1), size, Math.abs(p1 - p0))
                : new Rectangle2D.Double(Math.min(p0, p1), start, Math.abs(p1 - p0), size);
        Chart2DPlot.fill(g, bar, Chart2DPlot.colorOf(i), isSelected(i));
    }

    @Override
    protected void paintItem(Graphics2D g, int i) {
        Chart2DPlot.paintSquare(g, Chart2DPlot.colorOf(i));
    }
}
