/*
 * Specialises Chart2DPlot only in the x axis it supplies: a numeric scale rather than the time
 * scale TimePlot returns. Both constructors pass their arguments to the superclass unchanged.
 */
package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;

import java.awt.Color;
import java.util.List;

/**
 * Plot of data sets (x, y) over a numeric x axis.
 */
public class Plot extends Chart2DPlot {

    private static final long serialVersionUID = -3318860569146271407L;

    public Plot(Presentable owner, int id, int index) {
        super(owner, id, index);
    }

    /**
     * Builds the plot from explicit settings: position, size, colours, picture inset, legend
     * layout, per-axis scale type and bounds, grid positions and colours, and the data sets with
     * their titles and appearances.
     */
    public Plot(Presentable owner, boolean visible,
            int x, int y, int width, int height,
            Color backgroundColor, Color borderColor,
            int picOffsetX, int picOffsetY, int picWidth, int picHeight,
            Color picBackgroundColor, Color picBorderColor, Color legendTextColor,
            int legendSize, int legendPosition,
            int scaleTypeX, double minimumX, double maximumX,
            int scaleTypeY, double minimumY, double maximumY,
            int gridPositionX, int gridPositionY, Color gridLineColor, Color gridTextColor,
            List<DataSet> dataSets, List<String> titles, List<Appearance> appearances) {
        super(owner, visible, x, y, width, height, backgroundColor, borderColor,
                picOffsetX, picOffsetY, picWidth, picHeight,
                picBackgroundColor, picBorderColor, legendTextColor, legendSize, legendPosition,
                scaleTypeX, minimumX, maximumX, scaleTypeY, minimumY, maximumY,
                gridPositionX, gridPositionY, gridLineColor, gridTextColor,
                dataSets, titles, appearances);
    }

    /**
     * A numeric axis along EAST at the configured x grid position.
     */
    @Override
    AxisScale createXAxis() {
        return axis(properties, EAST, properties.gridPositionX);
    }
}
