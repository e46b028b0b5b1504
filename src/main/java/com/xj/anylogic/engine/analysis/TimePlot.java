package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;

/**
 * Plot of data sets whose x values are model times, shown as dates on the x axis.
 */
public class TimePlot extends Chart2DPlot {

    private static final long serialVersionUID = 2241660381532618894L;

    public TimePlot(Presentable owner, int id, int index) {
        super(owner, id, index);
    }

    @Override
    AxisScale createXAxis() {
        // The time axis is built on the owner's presentable, which restoreOwner below updates.
        return timeAxis(presentable, properties);
    }

    /**
     * The time axis converts through the owner's engine, so it follows the owner.
     */
    @Override
    public void restoreOwner(Object owner) {
        // The superclass is restored first. The cast expects xAxis to be the TimeAxisLabels that
        // createXAxis returns.
        super.restoreOwner(owner);
        ((TimeAxisLabels) xAxis).setPresentable(owner);
    }
}
