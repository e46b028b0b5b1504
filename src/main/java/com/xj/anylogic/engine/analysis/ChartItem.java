package com.xj.anylogic.engine.analysis;

/**
 * Data item shown by a chart. A chart redraws its cached picture when the sum of its items'
 * update stamps changes, so every change of an item's data moves its stamp.
 */
public abstract class ChartItem implements java.io.Serializable {

    private static final long serialVersionUID = -2870402871953104317L;

    /**
     * volatile so a chart reads the latest stamp without taking the item's lock.
     */
    volatile long updateStamp;

    /**
     * Marks the item changed, so the chart showing it redraws on its next refresh.
     */
    public synchronized void update() {
        // Synchronized because ++ on a volatile field is not atomic; two threads could lose a
        // change.
        updateStamp++;
    }
}
