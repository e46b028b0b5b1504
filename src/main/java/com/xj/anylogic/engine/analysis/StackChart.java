package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;

import java.awt.Graphics2D;

/**
 * The items' latest values stacked in one bar in the middle of the picture: positive values
 * from 0 toward the bar direction, negative ones from 0 away from it. With SCALE_100_PERCENT
 * each value is shown as its share of the sum of all their sizes.
 */
public class StackChart extends BarChart {

    private static final long serialVersionUID = -6021493744612460876L;

    public StackChart(Presentable owner, int id, int index) {
        super(owner, id, index);
        // With shares between 0 and 1, the labels read as percentages.
        if (properties.scaleTypeY == SCALE_100_PERCENT) {
            axis.setPattern("0%");
        }
    }

    @Override
    void paintBars(Graphics2D g, int w, int h, double[][][] data) {
        double[] values = new double[data.length];
        double total = 0;
        // total sums the sizes, so negative values count toward the 100% too. For example, 3 and
        // -1 give total 4 and shares 0.75 and -0.25.
        for (int i = 0; i < data.length; i++) {
            values[i] = Chart2DPlot.lastValue(data[i]);
            total += Math.abs(values[i]);
        }
        double[] from = new double[data.length];
        double up = 0;
        double down = 0;
        for (int i = 0; i < data.length; i++) {
            // A total of 0 means every value is 0; the values are then left as they are.
            if (properties.scaleTypeY == SCALE_100_PERCENT && total != 0) {
                values[i] /= total;
            }
            // The positive and negative stacks grow separately from 0, so a negative value never
            // cancels part of the positive stack. from[i] is where item i's segment starts.
            if (values[i] >= 0) {
                from[i] = up;
                up += values[i];
            } else {
                from[i] = down;
                down += values[i];
            }
        }
        // The axis covers down..up, and down <= 0 <= up.
        Chart2DPlot.layoutAxis(g, axis, properties.gridPositionY, w, h,
                Chart2DPlot.scaled(properties.scaleTypeY, properties.minimumY, properties.maximumY,
                        new double[]{down, up}));
        int across = isVertical() ? w : h;
        for (int i = 0; i < data.length; i++) {
            // The bar is centred across the picture. With across 200 and relativeBarWidth 0.5, it
            // starts at 50 and is 100 wide.
            paintBar(g, i, across * (1 - properties.relativeBarWidth) / 2, across * properties.relativeBarWidth,
                    from[i], from[i] + values[i], w, h);
        }
    }
}
