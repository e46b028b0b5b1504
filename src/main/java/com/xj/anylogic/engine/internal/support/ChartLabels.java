package com.xj.anylogic.engine.internal.support;

/**
 * These labels include their own quotes and trailing semicolons, for joining into one delimited
 * string. FIXED, AUTO_DETECTED, ENABLED and DISABLED are the unquoted values. AXIS_LABELS is a
 * whole line, the header of the "x;y" point lines, and so has no trailing semicolon.
 */
public interface ChartLabels {
    public static final String AXIS_LABELS = "\"x\";\"y\"";
    public static final String ENVELOPES = "\"Envelopes\";";
    public static final String COUNT = "\"Count\";";
    public static final String INTEGRAL = "\"Integral\";";
    public static final String VALUES_RANGE = "\"Values Range\";";
    public static final String FIXED = "Fixed";
    public static final String AUTO_DETECTED = "Automatically detected";
    public static final String NUMBER_OF_INTERVALS = "\"Number Of Intervals\";";
    public static final String PERCENTILES = "\"Percentiles\";";
    public static final String ENABLED = "Enabled";
    public static final String DISABLED = "Disabled";
    public static final String LOW_PERCENT = "\"Low Percent\";";
    public static final String HIGH_PERCENT = "\"High Percent\";";
    public static final String INITIAL_INTERVAL_WIDTH = "\"Initial Interval Width\";";
}
