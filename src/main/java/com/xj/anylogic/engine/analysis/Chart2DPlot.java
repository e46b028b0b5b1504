package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.presentation.PresentationStyle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the plots that draw data sets as lines and points over an x axis (numbers in Plot,
 * model time as dates in TimePlot) and a numeric y axis. Its static helpers (one data set per
 * title, axes, value to pixel, markers) serve the other charts too.
 */
public abstract class Chart2DPlot extends Chart {

    private static final long serialVersionUID = 7702518345410370683L;

    /**
     * Points kept per data set of a chart built from shape data, as many as a field watch keeps.
     */
    static final int CAPACITY = 500;

    /**
     * One shared stroke for every selection outline.
     */
    private static final BasicStroke selectionStroke = new BasicStroke(2f);

    private final List<Appearance> appearances;
    final AxisScale xAxis;
    final AxisScale yAxis;

    Chart2DPlot(Presentable owner, int id, int index) {
        super(owner, id, index);
        addDataSets(this);
        // One Appearance per title, at the same index as its data set; removeItemEntry keeps the
        // two lists aligned.
        appearances = new ArrayList<Appearance>();
        for (int i = 0; i < titles.size(); i++) {
            appearances.add(new Appearance(colorOf(i), true, INTERPOLATION_LINEAR, 1f, POINT_NONE));
        }
        // Called from the constructor, so the subclass's own field initialisers have not run yet;
        // createXAxis may use only properties and owner.
        xAxis = createXAxis();
        yAxis = axis(properties, NORTH, properties.gridPositionY);
    }

    Chart2DPlot(Presentable owner, boolean visible,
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
                picBackgroundColor, picBorderColor, legendTextColor, legendSize, legendPosition, titles);
        properties.scaleTypeX = scaleTypeX;
        properties.minimumX = minimumX;
        properties.maximumX = maximumX;
        properties.scaleTypeY = scaleTypeY;
        properties.minimumY = minimumY;
        properties.maximumY = maximumY;
        properties.gridPositionX = gridPositionX;
        properties.gridPositionY = gridPositionY;
        properties.gridLineColor = gridLineColor;
        properties.gridTextColor = gridTextColor;
        // paintBackground reads appearances.get(i) for every data set, so appearances must hold at
        // least as many entries as dataSets.
        items = dataSets;
        for (String title : this.titles) {
            addLegendEntry(title);
        }
        this.appearances = appearances;
        xAxis = createXAxis();
        yAxis = axis(properties, NORTH, properties.gridPositionY);
    }

    /**
     * The x axis, called once from the constructor after the properties are set.
     */
    abstract AxisScale createXAxis();

    @Override
    protected void paintBackground(Graphics2D g, int w, int h) {
        super.paintBackground(g, w, h);
        double[][][] data = snapshots(this);
        // Ranges start empty: the first value sets both ends.
        double[] xRange = empty();
        double[] yRange = empty();
        for (double[][] d : data) {
            widen(xRange, d[0]);
            widen(yRange, d[1]);
        }
        layoutAxis(g, xAxis, properties.gridPositionX, w, h,
                scaled(properties.scaleTypeX, properties.minimumX, properties.maximumX, xRange));
        layoutAxis(g, yAxis, properties.gridPositionY, w, h,
                scaled(properties.scaleTypeY, properties.minimumY, properties.maximumY, yRange));
        Shape clip = g.getClip();
        // One pixel past w and h, so a line or point on the right or bottom edge is still drawn.
        g.clipRect(0, 0, w + 1, h + 1);
        for (int i = 0; i < data.length; i++) {
            Appearance a = appearances.get(i);
            double[] xs = data[i][0];
            double[] ys = data[i][1];
            Path2D.Double path = new Path2D.Double();
            g.setColor(a.color);
            for (int k = 0; k < xs.length; k++) {
                double px = toPixel(xAxis, EAST, xs[k], w, h);
                double py = toPixel(yAxis, NORTH, ys[k], w, h);
                if (k == 0) {
                    path.moveTo(px, py);
                } else {
                    // A step goes level to the new x first, then to the new y: (0, 1) to (2, 3)
                    // passes through (2, 1).
                    if (a.interpolation == INTERPOLATION_STEP) {
                        path.lineTo(px, path.getCurrentPoint().getY());
                    }
                    path.lineTo(px, py);
                }
                // Points take the item's colour at once; the line is stroked after the whole path
                // is built.
                drawPoint(g, a.pointStyle, px, py);
            }
            if (a.line) {
                // A selected item's line is 2 pixels wider.
                g.setStroke(new BasicStroke(isSelected(i) ? a.lineWidth + 2 : a.lineWidth));
                g.draw(path);
            }
        }
        // Restores the clip so later painting outside the picture is not cut off.
        g.setClip(clip);
    }

    /**
     * A short line in the item's colour and its point style.
     */
    @Override
    protected void paintItem(Graphics2D g, int i) {
        Appearance a = appearances.get(i);
        g.setColor(a.color);
        if (a.line) {
            // At least 2 pixels wide so thin lines still show in the legend.
            g.setStroke(new BasicStroke(Math.max(a.lineWidth, 2f)));
            g.drawLine(3, 10, 19, 10);
        }
        drawPoint(g, a.pointStyle, 11, 10);
    }

    /**
     * Keeps the appearances in step with the items.
     */
    @Override
    protected int removeItemEntry(ChartItem item) {
        // -1 means the item was not found, so nothing is removed from appearances.
        int i = super.removeItemEntry(item);
        if (i >= 0) {
            appearances.remove(i);
        }
        return i;
    }

    /**
     * How a data set is drawn: its colour, whether its points are joined by a line, the
     * interpolation (INTERPOLATION_STEP or INTERPOLATION_LINEAR), the line width and the point
     * style (POINT_NONE, POINT_SQUARE, POINT_CIRCLE or POINT_TRIANGLE).
     */
    public static class Appearance implements Serializable {

        private static final long serialVersionUID = -4153391620573542946L;

        final Color color;
        final boolean line;
        final int interpolation;
        final float lineWidth;
        final int pointStyle;

        public Appearance(Color color, boolean line, int interpolation, float lineWidth, int pointStyle) {
            this.color = color;
            this.line = line;
            this.interpolation = interpolation;
            this.lineWidth = lineWidth;
            this.pointStyle = pointStyle;
        }
    }

    // helpers shared by the charts

    /**
     * Default colour of the i-th item: hues a golden ratio apart.
     */
    static Color colorOf(int i) {
        // getHSBColor uses only the fraction of the hue: item 0 is at 0.6, item 1 at 1.218, that
        // is 0.218. Steps of the golden ratio keep neighbouring items far apart in hue and never
        // repeat one exactly.
        return Color.getHSBColor(0.6f + 0.618034f * i, 1f, 0.8f);
    }

    /**
     * Gives the chart one data set and one legend entry per title.
     */
    static void addDataSets(Chart chart) {
        List<DataSet> dataSets = new ArrayList<DataSet>();
        for (String title : chart.titles) {
            // Replaces any earlier items; data set i belongs to title i.
            dataSets.add(new DataSet(CAPACITY));
            chart.addLegendEntry(title);
        }
        chart.items = dataSets;
    }

    /**
     * The x and y values of every item of the chart, each a data set.
     */
    static double[][][] snapshots(Chart chart) {
        double[][][] result = new double[chart.items.size()][][];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((DataSet) chart.items.get(i)).snapshot();
        }
        return result;
    }

    /**
     * The latest y value of a snapshot, 0 when it has none.
     */
    static double lastValue(double[][] data) {
        // The y values are data[1]; data[0] holds the x values.
        return data[1].length == 0 ? 0 : data[1][data[1].length - 1];
    }

    /**
     * A range {min, max} that holds nothing yet.
     */
    static double[] empty() {
        return new double[]{Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY};
    }

    static void widen(double[] range, double... values) {
        for (double v : values) {
            // A NaN value makes both ends NaN, since Math.min and Math.max return NaN for it.
            range[0] = Math.min(range[0], v);
            range[1] = Math.max(range[1], v);
        }
    }

    /**
     * The fixed bounds for SCALE_FIXED, marked by a third element so that layoutAxis keeps them,
     * otherwise the data range.
     */
    static double[] scaled(int scaleType, double minimum, double maximum, double[] range) {
        // A fixed range has three elements; layoutAxis reads the length, not the value of the
        // third.
        return scaleType == SCALE_FIXED ? new double[]{minimum, maximum, SCALE_FIXED} : range;
    }

    /**
     * A numeric axis whose values grow toward side (SOUTH, WEST, EAST or NORTH, as AxisScale
     * numbers its positions), labelled on the default or the opposite side.
     */
    static AxisScale axis(Properties properties, int side, int gridPosition) {
        return new AxisScale(side, gridPosition, PresentationStyle.getDefaultFont(),
                properties.gridLineColor, properties.gridTextColor, true);
    }

    /**
     * A horizontal axis of model time shown as dates in the chart's pattern.
     */
    static TimeAxisLabels timeAxis(Presentable owner, Properties properties) {
        return new TimeAxisLabels(owner, properties.gridPositionX, PresentationStyle.getDefaultFont(),
                properties.gridLineColor, properties.gridTextColor, false,
                properties.dateFormatPattern != null ? properties.dateFormatPattern : DEFAULT_DATE_TIME_PATTERN);
    }

    /**
     * Fits the axis to the picture and the range, and draws it unless gridPosition is GRID_NONE.
     */
    static void layoutAxis(Graphics2D g, AxisScale axis, int gridPosition, int w, int h, double[] range) {
        // The flag is set before setRange so the axis sees it when taking the range.
        axis.fixed = range.length > 2;
        axis.setSize(w, h);
        axis.setRange(range[0], range[1]);
        if (gridPosition != GRID_NONE) {
            axis.draw(g);
        }
        // Turned on after the axis is drawn, so only the data drawn next is antialiased; the hint
        // stays on the Graphics2D.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }

    /**
     * The picture coordinate of v on an axis whose values grow toward side, as AxisScale places
     * its ticks.
     */
    static double toPixel(AxisScale axis, int side, double v, int w, int h) {
        // Axis 0 to 10, v 2.5, h 200: f is 0.25; NORTH gives 200 * 0.75 = 150, SOUTH gives 50.
        double f = (v - axis.getMin()) / (axis.getMax() - axis.getMin());
        switch (side) {
            case SOUTH:
                return h * f;
            case WEST:
                return w * (1 - f);
            case EAST:
                return w * f;
            default:
                // NORTH and any other value: values grow upward.
                return h * (1 - f);
        }
    }

    /**
     * Fills the shape; a selected item also gets a darker outline.
     */
    static void fill(Graphics2D g, Shape shape, Color color, boolean selected) {
        // The outline is drawn after the fill so it stays visible on top.
        g.setColor(color);
        g.fill(shape);
        if (selected) {
            g.setColor(color.darker());
            g.setStroke(selectionStroke);
            g.draw(shape);
        }
    }

    /**
     * Legend marker of the charts that fill areas: a square in the item's colour.
     */
    static void paintSquare(Graphics2D g, Color color) {
        g.setColor(color);
        // The square's centre (11, 10) is where paintItem puts its point, so both legend markers
        // line up.
        g.fillRect(5, 4, 12, 12);
    }

    static void drawPoint(Graphics2D g, int pointStyle, double x, double y) {
        // POINT_NONE and any other value draw nothing.
        switch (pointStyle) {
            case POINT_SQUARE:
                // Square and circle are centred on (x, y); the triangle is 7 wide and 6 high, its
                // apex 3.5 above y.
                g.fill(new Rectangle2D.Double(x - 2.5, y - 2.5, 5, 5));
                break;
            case POINT_CIRCLE:
                g.fill(new Ellipse2D.Double(x - 3, y - 3, 6, 6));
                break;
            case POINT_TRIANGLE:
                Path2D.Double t = new Path2D.Double();
                t.moveTo(x, y - 3.5);
                t.lineTo(x + 3.5, y + 2.5);
                t.lineTo(x - 3.5, y + 2.5);
                t.closePath();
                g.fill(t);
                break;
        }
    }
}
