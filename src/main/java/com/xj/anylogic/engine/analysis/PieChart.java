/*
 * Each paint reads all items, clamps their latest values and lays the sectors end to end, each
 * starting where the previous one stopped.
 */
package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;

import java.awt.Graphics2D;
import java.awt.geom.Arc2D;

/**
 * One sector per item sized by its latest value (a negative value counts as 0), clockwise from
 * the top, in the largest circle centred in the picture.
 */
public class PieChart extends Chart {

    private static final long serialVersionUID = 1606251947383718294L;

    public PieChart(Presentable owner, int id, int index) {
        super(owner, id, index);
        Chart2DPlot.addDataSets(this);
    }

    @Override
    protected void paintBackground(Graphics2D g, int w, int h) {
        super.paintBackground(g, w, h);
        double[][][] data = Chart2DPlot.snapshots(this);
        double[] values = new double[data.length];
        double total = 0;
        for (int i = 0; i < data.length; i++) {
            // Clamping before summing keeps negative values from shrinking the total or giving a
            // sector a reversed extent.
            values[i] = Math.max(0, Chart2DPlot.lastValue(data[i]));
            total += values[i];
        }
        // With no positive value no sector is drawn, which also avoids dividing by zero below.
        if (total == 0) {
            return;
        }
        double d = Math.min(w, h);
        double start = 90;
        for (int i = 0; i < data.length; i++) {
            // Arc2D counts degrees counterclockwise from three o'clock, so start 90 is the top and
            // a negative extent runs clockwise; values 1 and 3 give extents -90 and -270.
            double extent = -360 * values[i] / total;
            Chart2DPlot.fill(g, new Arc2D.Double((w - d) / 2, (h - d) / 2, d, d, start, extent, Arc2D.PIE),
                    Chart2DPlot.colorOf(i), isSelected(i));
            start += extent;
        }
    }

    @Override
    protected void paintItem(Graphics2D g, int i) {
        Chart2DPlot.paintSquare(g, Chart2DPlot.colorOf(i));
    }
}
