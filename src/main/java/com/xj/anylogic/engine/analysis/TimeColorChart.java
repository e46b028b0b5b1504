package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * A band over model time, shown as dates, coloured at each time by the first item whose value
 * is not 0 there. A point of an item holds from its time to the item's next point; the last one
 * holds to the latest time of all items.
 */
public class TimeColorChart extends Chart {

    private static final long serialVersionUID = -5283127075920415962L;

    private final TimeAxisLabels xAxis;

    public TimeColorChart(Presentable owner, int id, int index) {
        super(owner, id, index);
        Chart2DPlot.addDataSets(this);
        xAxis = Chart2DPlot.timeAxis(presentable, properties);
    }

    @Override
    protected void paintBackground(Graphics2D g, int w, int h) {
        super.paintBackground(g, w, h);
        double[][][] data = Chart2DPlot.snapshots(this);
        double[] xRange = Chart2DPlot.empty();
        for (double[][] d : data) {
            Chart2DPlot.widen(xRange, d[0]);
        }
        // xRange spans the times of all items, and xRange[1] ends each item's last point.
        Chart2DPlot.layoutAxis(g, xAxis, properties.gridPositionX, w, h, xRange);
        Shape clip = g.getClip();
        // The clip keeps the bands inside the picture and is put back afterwards.
        g.clipRect(0, 0, w + 1, h + 1);
        // the first item is painted last, so it covers the others
        for (int i = data.length - 1; i >= 0; i--) {
            double[] xs = data[i][0];
            double[] ys = data[i][1];
            for (int k = 0; k < xs.length; k++) {
                // A 0 value paints nothing, so the items painted earlier, those with higher
                // indices, stay visible there.
                if (ys[k] != 0) {
                    double x0 = Chart2DPlot.toPixel(xAxis, EAST, xs[k], w, h);
                    // A point holds until the item's next time, or until the latest time of all
                    // items for its last point.
                    double x1 = Chart2DPlot.toPixel(xAxis, EAST, k + 1 < xs.length ? xs[k + 1] : xRange[1], w, h);
                    Chart2DPlot.fill(g, new Rectangle2D.Double(x0, 0, x1 - x0, h), Chart2DPlot.colorOf(i), isSelected(i));
                }
            }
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
        // xAxis is final and kept across the owner change, so it is given the new owner rather
        // than rebuilt.
        xAxis.setPresentable(owner);
    }
}
