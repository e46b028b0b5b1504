/*
 * Builds a Swing chart control from a picture area and an optional legend, checking the geometry
 * once and keeping the item, title and selection lists in step. A ChartPanel places a
 * PictureCanvas and, when a legend position is set, a scroll pane that holds a LegendPanel of
 * LegendItem rows; subclasses supply the items and draw each item's marker through paintItem. The
 * canvas renders into a soft-referenced DoubleBuffer and redraws only when the sum of item update
 * stamps differs from cacheStamp, so any change that must show without a data change first resets
 * cacheStamp to -1. Clicks on the legend change the selection, and a popup menu sends copy and
 * delete commands back to actionPerformed.
 */
package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.internal.support.DoubleBuffer;
import com.xj.anylogic.engine.internal.support.ErrorReporter;
import com.xj.anylogic.engine.internal.support.LocaleResolver;
import com.xj.anylogic.engine.internal.support.StringDecoder;
import com.xj.anylogic.engine.presentation.Presentation;
import com.xj.anylogic.engine.presentation.Shape;
import com.xj.anylogic.engine.presentation.ShapeControl;
import com.xj.anylogic.engine.presentation.ShapeGroup;
import com.xj.anylogic.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelListener;
import java.awt.font.FontRenderContext;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.border.LineBorder;
import javax.swing.plaf.basic.BasicScrollPaneUI;

/**
 * Root class for chart.
 */
public abstract class Chart extends ShapeControl implements ActionListener {

    private static final long serialVersionUID = 3486512920533731353L;

    /**
     * These strings serve both as menu labels and as action commands; actionPerformed tells the
     * menu entries apart by comparing the event's command with these same constants.
     */
    private static final String copyAllCommand =
            com.xj.anylogic.engine.internal.support.Messages.CHART_COPY_ALL;
    private static final String copyCommand =
            com.xj.anylogic.engine.internal.support.Messages.CHART_COPY;
    private static final String deleteAllCommand =
            com.xj.anylogic.engine.internal.support.Messages.CHART_DELETE_ALL;
    private static final String deleteCommand =
            com.xj.anylogic.engine.internal.support.Messages.CHART_DELETE;

    /**
     * Legend position codes stored in Properties.legendPos; Properties.barDirection also defaults
     * to NORTH. With NONE no legend panel or scroll pane is built. initLayout and
     * ChartPanel.setBounds reject any value outside 0..4.
     */
    public static final int NONE = 0;
    public static final int SOUTH = 1;
    public static final int WEST = 2;
    public static final int EAST = 3;
    public static final int NORTH = 4;

    /**
     * Grid placement codes for Properties.gridPositionX and gridPositionY; Chart itself only
     * stores them.
     */
    public static final int GRID_NONE = 0;
    public static final int GRID_DEFAULT = 1;
    public static final int GRID_OPPOSITE = 2;

    /**
     * Scale type codes for Properties.scaleTypeX and scaleTypeY, paired with the minimum and
     * maximum fields there.
     */
    public static final int SCALE_AUTO = 0;
    public static final int SCALE_FIXED = 1;
    public static final int SCALE_100_PERCENT = 2;

    public static final int POINT_NONE = 0;
    public static final int POINT_SQUARE = 1;
    public static final int POINT_CIRCLE = 2;
    public static final int POINT_TRIANGLE = 3;

    public static final int INTERPOLATION_STEP = 0;
    public static final int INTERPOLATION_LINEAR = 1;

    /**
     * Each of these is assigned exactly once, at the end of the static initializer below,
     * whichever lookup succeeded.
     */
    public static final String DEFAULT_TIME_PATTERN;
    public static final String DEFAULT_DATE_PATTERN;
    public static final String DEFAULT_DATE_TIME_PATTERN;

    /**
     * Legend row geometry in pixels: every legend entry is rowHeight tall, its text is drawn at
     * (textOffsetX, textOffsetY) inside the row, and textPadding is added after the text when
     * entry widths are measured.
     */
    private static int rowHeight = 20;
    private static int textOffsetX = 22;
    private static int textOffsetY = 14;
    private static int textPadding = 5;
    private static int selectionInset = 2;

    static {
        // These decoded strings are only fallbacks; they stay the final values when both the
        // DateFormat lookup and the resource lookup fail.
        String dateTimePattern = new StringDecoder(new long[]
                {1820108444170837631L, -6784983449284060214L, 7529437847157933609L}).toString();
        String timePattern = new StringDecoder(new long[]{-4090062331256594418L, 7791865530435662852L}).toString();
        String datePattern = new StringDecoder(new long[]{-6195776370448515868L, 3558706543066444080L, 5274370089143206277L}).toString();
        Locale locale = LocaleResolver.getCurrentLocale();
        // The MEDIUM formats are cast to SimpleDateFormat to read their patterns; a failed cast or
        // any other Throwable sends control to the fallback below. The time pattern is read in
        // localized form, the other two in plain form.
        try {
            datePattern = ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, locale)).toPattern();
            timePattern = ((SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.MEDIUM, locale)).toLocalizedPattern();
            dateTimePattern = ((SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale)).toPattern();
        } catch (Throwable th) {
            // Every failure in this block is reported and swallowed, so class initialization
            // completes and the three constants get a value in all cases.
            ErrorReporter.report(th);
            try {
                // Second source: a ResourceBundle fetched by reflection for the current locale,
                // trying one class and, if that throws, a second class.
                String[] patterns = null;
                try {
                    Class<?> cls = Class.forName(new StringDecoder(new long[]{-6867133922963903962L,
                            5709158282613311276L, -8627732044377827998L, 7238176182826298916L, 8506622297579263864L}).toString());
                    patterns = ((ResourceBundle) cls.getMethod(new StringDecoder(new long[]{6680455029382067704L,
                            5705213092180305881L, 5279395775958951068L, -3100830553181705636L}).toString(), Locale.class).invoke(cls,
                            locale)).getStringArray(new StringDecoder(new long[]{4295191598435263003L, -2291409790040394115L,
                            -3883005212028721847L}).toString());
                } catch (Throwable th2) {
                    ErrorReporter.report(th2);
                    Class<?> cls2 = Class.forName(new StringDecoder(new long[]{2187126285837809031L,
                            7306039533724669628L, -8793272412724025924L, 4371719887515342036L, -8017533281439373265L}).toString());
                    patterns = ((ResourceBundle) cls2.getMethod(new StringDecoder(new long[]{-2556411048413774617L,
                            1715102032908810318L, -2188186222292810338L, -6834789041469548058L}).toString(), Locale.class).invoke(cls2,
                            locale)).getStringArray(new StringDecoder(new long[]{7366381359116142708L, -7207579400261906289L,
                            1900161590047124184L}).toString());
                }
                // Entries 2, 6 and 8 of the string array are used as time pattern, date pattern,
                // and a combining pattern whose {0} receives the time and {1} the date. If the
                // array is too short, assignments already made before the failure remain.
                timePattern = patterns[2];
                datePattern = patterns[6];
                dateTimePattern = MessageFormat.format(patterns[8],
                        new Object[]{timePattern, datePattern});
            } catch (Throwable th3) {
                ErrorReporter.report(th3);
            }
        }
        // Assigned only after all attempts, so each final receives its value exactly once.
        DEFAULT_DATE_TIME_PATTERN = dateTimePattern;
        DEFAULT_TIME_PATTERN = timePattern;
        DEFAULT_DATE_PATTERN = datePattern;
    }

    protected static final Color gainsboroColor =
            UtilitiesColor.GAINSBORO;
    protected static final Color whiteSmokeColor =
            UtilitiesColor.WHITE_SMOKE;
    protected static final Color whiteColor =
            UtilitiesColor.WHITE;

    /**
     * English symbols keep the decimal separator a dot whatever the locale. With pattern ##0.0
     * every value gets exactly one fraction digit and at least one integer digit, e.g. 7 gives
     * "7.0" and 12.345 gives "12.3".
     */
    protected static final DecimalFormat decimalFormat =
            new DecimalFormat("##0.0", new DecimalFormatSymbols(Locale.ENGLISH));

    /**
     * Identity transform, no antialiasing, fractional metrics on; used only to measure legend text
     * widths in LegendPanel.layoutEntries without needing a Graphics object.
     */
    private static final FontRenderContext fontRenderContext =
            new FontRenderContext(null, false, true);

    /**
     * Built in initLayout. legendScrollPane and legendPanel stay null when the legend position is
     * NONE, so code touching them must check for that.
     */
    private ChartPanel chartPanel;
    private PictureCanvas pictureCanvas;
    private JScrollPane legendScrollPane;
    private LegendPanel legendPanel;
    /**
     * Created lazily by getPopupMenu and then reused.
     */
    private JPopupMenu popupMenu;

    private Color backgroundColor;
    private Color borderColor;


    /**
     * Shared with subclasses. The picture and legend values are copied into final fields at
     * construction; properties.picWidth and picHeight keep the designed picture size, which
     * ChartPanel.setBounds uses to work out the picture size after a resize.
     */
    protected Properties properties;

    /**
     * Chart size at construction; its difference from the designed picture size is the margin kept
     * fixed when the chart is resized.
     */
    private final double originalWidth;
    private final double originalHeight;

    private final int legendSize;
    private final int picOffsetX;
    private final int picOffsetY;
    /**
     * Current picture size, recomputed by ChartPanel.setBounds on every size change and read by
     * repaintPicture.
     */
    private int picWidth;
    private int picHeight;


    /**
     * items, titles, selected and, when present, the legend components are parallel lists sharing
     * one index; removeItemEntry removes the same index from each.
     */
    protected List<? extends ChartItem> items;
    protected List<String> titles;

    /**
     * One flag per legend entry, appended as false by addLegendEntry.
     */
    protected List<Boolean> selected = new ArrayList<Boolean>();

    /**
     * Sum of item update stamps at the last back-image render; -1 makes the next repaintPicture
     * draw. It is transient, so readObject sets it back to -1.
     */
    private transient long cacheStamp = -1;


    /**
     * Takes explicit geometry, copies it into a new Properties and into the final fields, then
     * validates in initLayout, which throws RuntimeException for negative or out-of-range bounds.
     * A null titles list becomes an empty ArrayList; a non-null one is kept by reference, so later
     * removals also change the caller's list.
     */
    public Chart(
            Presentable parent,
            boolean visible,
            int x, int y, int width, int height,
            Color backgroundColor, Color borderColor,
            int picOffsetX, int picOffsetY, int picWidth, int picHeight,
            Color picBackgroundColor, Color picBorderColor, Color legendTextColor,
            int legendSize, int legendPosition, List<String> titles) {
        super(parent, visible, x, y, width, height);

        originalWidth = width;
        originalHeight = height;

        properties = new Properties();
        this.picOffsetX = properties.picOffsetX = picOffsetX;
        this.picOffsetY = properties.picOffsetY = picOffsetY;
        this.picWidth = properties.picWidth = picWidth;
        this.picHeight = properties.picHeight = picHeight;
        this.legendSize = properties.legendSize = legendSize;
        properties.legendPos = legendPosition;
        properties.picBackgroundColor = picBackgroundColor;
        properties.picBorderColor = picBorderColor;
        properties.legendTextColor = legendTextColor;

        this.backgroundColor = backgroundColor;
        this.borderColor = borderColor;

        if (titles == null) {
            this.titles = new ArrayList<String>();
        } else {
            this.titles = titles;
        }

        // Runs last because it validates width and height set by the superclass and the properties
        // filled above.
        initLayout();
    }

    /**
     * Forces to repaint the contents of the chart.
     */
    public void refresh() {
        // First re-renders the back image (skipped when the stamp sum still equals cacheStamp),
        // then asks Swing to repaint the whole panel, which draws the front image.
        pictureCanvas.repaintPicture(false);
        chartPanel.repaint();
    }

    public final int getCount() {
        return items.size();
    }

    public final ChartItem get(int i) {
        return items.get(i);
    }

    public final String getTitle(int i) {
        return titles.get(i);
    }

    /**
     * The public path: the removal is reported with fromUI true.
     */
    public final int remove(ChartItem item) {
        return removeItem(item, true);
    }

    /**
     * cacheStamp is reset before removal so the picture redraws even if the remaining stamps
     * happen to sum to the old value. onItemRemoved is called even when the item was absent, then
     * with a negative index.
     */
    private final int removeItem(ChartItem item, boolean fromUI) {
        cacheStamp = -1;

        int i = removeItemEntry(item);
        if (i >= 0) {
            // Repaints only when the experiment is not running; during a run the picture is
            // redrawn by later update or refresh calls.
            refreshIfIdle();
        }

        onItemRemoved(i, fromUI);
        return i;
    }

    /**
     * Removes the item from all internal data structures.
     * This is a low-level unprotected method.
     *
     * @param item item to remove from the chart's internal data
     * @return index of the removed item, or a negative value if item wasn't present
     */
    protected int removeItemEntry(ChartItem item) {
        // indexOf uses equals, so only the first matching entry is removed, from every parallel
        // list at the same index.
        int i = items.indexOf(item);
        if (i >= 0) {
            items.remove(i);
            titles.remove(i);
            selected.remove(i);
            // legendPanel is null when the legend position is NONE; the removal also relays the
            // remaining legend rows.
            if (legendPanel != null) {
                legendPanel.remove(i);
            }
        }
        return i;
    }

    /**
     * items.get throws IndexOutOfBoundsException for an index outside 0..getCount()-1 before
     * anything is changed.
     */
    public final void remove(int i) {
        removeItemAt(i, true, false);
    }

    private final void removeItemAt(int i, boolean fromUI, boolean isRemovingCollection) {
        removeItem(items.get(i), fromUI);
    }

    /**
     * Removes from the end so the index being read is always the last valid one; each removal goes
     * through the public remove and reports fromUI true.
     */
    public void removeAll() {
        while (items.size() > 0) {
            int i = items.size() - 1;
            remove(items.get(i));
        }
    }

    /**
     * Only asks each item to update its data; repainting is left to refresh or update.
     */
    public void updateData() {
        for (ChartItem item : items) {
            item.update();
        }
    }

    /**
     * Returns the copied text as well, so callers can also store it.
     */
    public String copyToClipboard() {
        String s = getText();
        Utilities.copyToClipboard(s);
        return s;
    }

    /**
     * The text copyToClipboard copies: per item its title, then its data, each ended by the line
     * separator. Saved results are this text.
     */
    public String getText() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); ++i) {
            // For items titled "A" and "B" the text is the title "A", A's data, the title "B", B's
            // data, each on its own line.
            sb.append(titles.get(i)).append(ErrorReporter.lineSeparator);
            sb.append(get(i).toString()).append(ErrorReporter.lineSeparator);
        }
        return sb.toString();
    }

    /**
     * Reads position, size, colors, the Properties object and titles from the presentable by shape
     * id and index, and uses the returned Properties object as it is.
     */
    public Chart(Presentable parent, int id, int index) {
        super(parent, id, index);

        x = this.presentable.getShapeX(id, index);
        y = this.presentable.getShapeY(id, index);
        width = this.presentable.getShapeWidth(id, index);
        height = this.presentable.getShapeHeight(id, index);
        backgroundColor = this.presentable.getShapeFillColor(id, index);
        borderColor = this.presentable.getShapeLineColor(id, index);
        originalWidth = width;
        originalHeight = height;

        properties = this.presentable.getShapeChartProperties(id, index);
        picOffsetX = properties.picOffsetX;
        picOffsetY = properties.picOffsetY;
        picWidth = properties.picWidth;
        picHeight = properties.picHeight;
        legendSize = properties.legendSize;

        titles = this.presentable.getShapeChartDataTitles(id, index);

        initLayout();
    }

    /**
     * Checks the geometry before any Swing part is built, so an invalid chart fails at
     * construction with a RuntimeException.
     */
    private void initLayout() {
        if (width < 0 || height < 0) {
            throw new RuntimeException(com.xj.anylogic.engine.internal.support.Messages.CHART_NEGATIVE_SIZE);
        }

        if (properties.picOffsetX < 0 || properties.picOffsetY < 0
                || properties.picWidth < 0 || properties.picHeight < 0) {
            throw new RuntimeException(com.xj.anylogic.engine.internal.support.Messages.CHART_NEGATIVE_PICTURE_BOUNDS);
        }

        // With NONE the picture must fit the whole chart; for a side legend the legend width (for
        // a top or bottom legend, its height) is subtracted first, and a legend as large as the
        // chart is rejected. Unknown positions throw.
        switch (properties.legendPos) {
            case NONE:
                if (properties.picOffsetX + properties.picWidth > width
                        || properties.picOffsetY + properties.picHeight > height) {
                    throw new RuntimeException(com.xj.anylogic.engine.internal.support.Messages.CHART_PICTURE_OUT_OF_BOUNDS);
                }
                break;
            case WEST:
                if (properties.legendSize >= width) {
                    throw new RuntimeException(com.xj.anylogic.engine.internal.support.Messages.CHART_LEGEND_TOO_WIDE);
                }
                // Example: width 300, legendSize 100 and picOffsetX 50 leave 200, so picWidth 150
                // passes (50+150=200) and picWidth 151 throws.
                if (properties.picOffsetX + properties.picWidth > width - properties.legendSize
                        || properties.picOffsetY + properties.picHeight > height) {
                    throw new RuntimeException(com.xj.anylogic.engine.internal.support.Messages.CHART_PICTURE_AND_LEGEND_OUT_OF_BOUNDS);
                }
                break;
            case EAST:
                if (properties.legendSize >= width) {
                    throw new RuntimeException(com.xj.anylogic.engine.internal.support.Messages.CHART_LEGEND_TOO_WIDE);
                }
                if (properties.picOffsetX + properties.picWidth > width - properties.legendSize
                        || properties.picOffsetY + properties.picHeight > height) {
                    throw new RuntimeException(com.xj.anylogic.engine.internal.support.Messages.CHART_PICTURE_AND_LEGEND_OUT_OF_BOUNDS);
                }
                break;
            case SOUTH:
                if (properties.legendSize >= height) {
                    throw new RuntimeException(com.xj.anylogic.engine.internal.support.Messages.CHART_LEGEND_TOO_HIGH);
                }
                if (properties.picOffsetX + properties.picWidth > width
                        || properties.picOffsetY + properties.picHeight > height - properties.legendSize) {
                    throw new RuntimeException(com.xj.anylogic.engine.internal.support.Messages.CHART_PICTURE_AND_LEGEND_OUT_OF_BOUNDS);
                }
                break;
            case NORTH:
                if (properties.legendSize >= height) {
                    throw new RuntimeException(com.xj.anylogic.engine.internal.support.Messages.CHART_LEGEND_TOO_HIGH);
                }
                if (properties.picOffsetX + properties.picWidth > width
                        || properties.picOffsetY + properties.picHeight > height - properties.legendSize) {
                    throw new RuntimeException(com.xj.anylogic.engine.internal.support.Messages.CHART_PICTURE_AND_LEGEND_OUT_OF_BOUNDS);
                }
                break;
            default:
                throw new RuntimeException(String.format(com.xj.anylogic.engine.internal.support.Messages.CHART_INVALID_LEGEND_POSITION,
                        properties.legendPos));
        }

        // The canvas is added before the legend pane; ChartPanel.setBounds later positions both,
        // since the panel has no layout manager.
        chartPanel = new ChartPanel();
        pictureCanvas = new PictureCanvas();
        chartPanel.add(pictureCanvas);

        // The legend components exist only for a real legend position, which is why later code
        // checks legendPanel for null.
        if (properties.legendPos != NONE) {
            legendPanel = new LegendPanel();
            legendScrollPane = new JScrollPane(legendPanel);
            // One particular detectCode result replaces the scroll pane's look with the basic UI;
            // every other result keeps the default.
            if (ErrorReporter.detectCode() == 0x315) {
                legendScrollPane.setUI(new BasicScrollPaneUI());
            }
            // Border, opacity and backgrounds are cleared on the pane and its viewport so the
            // chart panel's background shows through the legend.
            legendScrollPane.setBorder(BorderFactory.createEmptyBorder());
            legendScrollPane.setOpaque(false);
            legendScrollPane.setBackground(null);
            legendScrollPane.setAutoscrolls(false);
            // Wheel scrolling is turned off and every existing wheel listener removed; a Swing
            // component with no wheel listeners lets wheel events pass up to its ancestors.
            legendScrollPane.setWheelScrollingEnabled(false);
            for (MouseWheelListener mouseListener : legendScrollPane.getMouseWheelListeners()) {
                legendScrollPane.removeMouseWheelListener(mouseListener);
            }
            legendScrollPane.getViewport().setOpaque(false);
            legendScrollPane.getViewport().setBackground(null);
            // The vertical step of 20 matches rowHeight, so one scroll step moves one legend row.
            legendScrollPane.getVerticalScrollBar().setUnitIncrement(20);
            legendScrollPane.getHorizontalScrollBar().setUnitIncrement(50);
            chartPanel.add(legendScrollPane);
        }
    }

    /**
     * Example: stamps 3 and 5 give 8; once the first becomes 4 the sum is 9, which differs from
     * cacheStamp and makes repaintPicture draw again. The long addition wraps on overflow.
     */
    private long sumItemStamps() {
        long result = 0;
        for (ChartItem item : items) {
            result += item.updateStamp;
        }
        return result;
    }

    private void invalidateCache() {
        cacheStamp = -1;
    }

    /**
     * Field initializers do not run on deserialization, so the transient stamp would be 0; setting
     * -1 makes the first paint after loading redraw.
     */
    private void readObject(java.io.ObjectInputStream s) throws IOException, ClassNotFoundException {
        s.defaultReadObject();
        cacheStamp = -1;
    }

    /**
     * Repaints at once unless the experiment is running.
     */
    protected final void refreshIfIdle() {
        // With no presentable, or with the experiment in any state other than RUNNING, the chart
        // repaints at once.
        if (presentable == null
                || presentable.getExperiment().getState() != Experiment.RUNNING) {
            refresh();
        }
    }

    @Override
    public void update() {
        // Each shape update triggers a refresh, which renders only if item stamps changed.
        refresh();
    }

    @Override
    public void action() {
    }

    @Override
    public JComponent getJComponent() {
        return chartPanel;
    }

    @Override
    protected final Shape cloneWithGroup(ShapeGroup group) {
        // Charts cannot be copied into a shape group; this always throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException(com.xj.anylogic.engine.internal.support.Messages.CHART_CLONE_NOT_SUPPORTED);
    }

    @Override
    public final Shape clone() {
        return super.clone();
    }


    // subclasses should override

    protected void paintBackground(Graphics2D g, int w, int h) {
        // Called by repaintPicture with the graphics already translated to the picture's top-left
        // corner; w and h are the picture size in buffer pixels, scaled when the buffer is. A null
        // color leaves the cleared buffer showing through.
        if (properties.picBackgroundColor != null) {
            g.setColor(properties.picBackgroundColor);
            g.fillRect(0, 0, w, h);
        }
    }

    /**
     * Called from LegendItem.paintComponent with that row's graphics, antialiasing on, to draw the
     * marker for item i.
     */
    protected abstract void paintItem(Graphics2D g, int i);


    /**
     * Throws IndexOutOfBoundsException for an index outside the selection list.
     */
    protected final boolean isSelected(int i) {
        return selected.get(i);
    }

    protected final boolean hasSelection() {
        for (boolean sel : selected) {
            if (sel) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts first so the array has exactly the right length; indices come out in ascending order.
     * Example: flags false, true, false, true give {1, 3}; no selection gives an empty array.
     */
    public int[] getSelectedItemIndices() {
        int singleSel = -1;
        int selCount = 0;
        for (int i = 0; i < selected.size(); i++) {
            if (selected.get(i)) {
                selCount++;
                singleSel = i;
            }
        }
        int[] result = new int[selCount];
        if (selCount == 1) {
            result[0] = singleSel;
        } else {
            for (int i = 0, k = 0; i < selected.size(); i++) {
                if (selected.get(i)) {
                    result[k++] = i;
                }
            }
        }
        return result;
    }

    /**
     * Clears every flag, then sets the listed ones, so duplicate indices have no extra effect and
     * an index outside the list throws IndexOutOfBoundsException from List.set. The repaint and
     * the notification, with unprotected true, happen only if the flag list actually changed.
     */
    public void setSelectedItemIndices(int[] sel) {
        List<Boolean> old = new ArrayList<Boolean>(selected);
        for (int i = 0; i < selected.size(); i++) {
            selected.set(i, false);
        }
        for (int i : sel) {
            selected.set(i, true);
        }
        if (!old.equals(selected)) {
            cacheStamp = -1;
            refresh();
            onSelectionChanged(getSelectedItemIndices(), true);
        }
    }

    /**
     * Does nothing when the flag already has the requested value; otherwise repaints and notifies
     * with unprotected true.
     */
    public void selectItem(int i, boolean sel) {
        boolean old = selected.get(i);
        if (old != sel) {
            selected.set(i, sel);
            cacheStamp = -1;
            refresh();
            onSelectionChanged(getSelectedItemIndices(), true);
        }
    }

    /**
     * Forwards to the presentable with this shape's id and index. Calls from code pass unprotected
     * true; legend clicks pass false.
     */
    public void onSelectionChanged(int[] selItemIndices, boolean unprotected) {
        if (presentable != null) {
            presentable.onSelectionChanged(id, index, selItemIndices, unprotected);
        }
    }

    /**
     * Forwards to the presentable with this shape's id and index; removedIndex is negative when
     * nothing was removed.
     */
    public void onItemRemoved(int removedIndex, boolean fromUI) {
        if (presentable != null) {
            presentable.onItemRemoved(id, index, removedIndex, fromUI);
        }
    }

    /**
     * Appends only the selection flag and the legend row; the caller must add the matching item
     * and title to keep the parallel lists on the same index.
     */
    protected final void addLegendEntry(String text) {
        selected.add(false);
        if (legendPanel != null) {
            legendPanel.add(new LegendItem(text));
        }
    }

    /**
     * Returns null when the chart has no legend.
     */
    protected final String getLegendText(int i) {
        if (legendPanel == null) {
            return null;
        }
        return ((LegendItem) legendPanel.getComponent(i)).text;
    }

    /**
     * Needs a legend to exist, i.e. a legend position other than NONE. The new text shows on the
     * next repaint of that row.
     */
    protected final void setLegendText(int i, String text) {
        ((LegendItem) legendPanel.getComponent(i)).text = text;
    }


    /*
     * public inner class definitions start here
     */

    /**
     * Chart properties.
     */
    public static class Properties implements Serializable {

        private static final long serialVersionUID = 4386439355403282424L;

        /**
         * These defaults apply only to a Properties made with no arguments; the explicit Chart
         * constructor overwrites the picture, legend and color fields.
         */
        public int picOffsetX = 50;
        public int picOffsetY = 10;
        public int picWidth;
        public int picHeight;

        public int legendPos = SOUTH;
        public int legendSize;

        public Color picBackgroundColor = UtilitiesColor.WHITE;
        public Color picBorderColor = UtilitiesColor.BLACK;
        public Color legendTextColor = UtilitiesColor.BLACK;

        /**
         * Fields from here on are not read anywhere in Chart itself; they only carry settings
         * alongside the picture and legend values.
         */
        public int barDirection = Chart.NORTH;
        public double relativeBarWidth = 0.6d;

        public int gridPositionX = GRID_DEFAULT;
        public int gridPositionY = GRID_DEFAULT;
        public Color gridLineColor = UtilitiesColor.GRAY;
        public Color gridTextColor = UtilitiesColor.BLACK;

        public int scaleTypeX = Chart.SCALE_AUTO;
        public double minimumX = 0;
        public double maximumX = 100;

        public int scaleTypeY = Chart.SCALE_AUTO;
        public double minimumY = 0;
        public double maximumY = 100;

        public boolean showPDF = true;
        public boolean showCDF = true;

        public boolean showMean = true;
        public boolean drawEnvelopes = true;

        public String dateFormatPattern = null;
    }

    /*
     * final inner class definitions start here
     */
    /**
     * The panel holding the picture and the legend.
     */
    final class ChartPanel extends JPanel {

        private static final long serialVersionUID = 1816330947371104763L;

        /**
         * Kept as a field so setBounds can reach the outer chart's sizes and components.
         */
        private Chart chart;

        /**
         * A null background makes the panel transparent, and a null border color leaves it without
         * a border. With no layout manager, setBounds places the children by hand.
         */
        ChartPanel() {
            super();

            chart = Chart.this;

            if (backgroundColor != null) {
                setBackground(backgroundColor);
            } else {
                setOpaque(false);
            }
            if (borderColor != null) {
                setBorder(new LineBorder(borderColor));
            }
            setLayout(null); // drop default layout manager
        }

        /**
         * Children are laid out again only when the size changes, not on a pure move.
         */
        @Override
        public final void setBounds(int x, int y, int w, int h) {
            int oldW = getWidth();
            int oldH = getHeight();

            super.setBounds(x, y, w, h);

            if (oldW == w && oldH == h) {
                return;
            }

            // The picture keeps the margin it had at design time. Example: originalWidth 400 with
            // designed picWidth 300 gives a 100-pixel margin, so a new width of 500 gives picWidth
            // 400.
            chart.picWidth = w - (int) (chart.originalWidth - chart.properties.picWidth);
            chart.picHeight = h - (int) (chart.originalHeight - chart.properties.picHeight);

            int pictureX;
            int pictureY;
            int pictureW;
            int pictureH;

            if (chart.properties.legendPos == NONE) {
                pictureX = 0;
                pictureY = 0;
                pictureW = w;
                pictureH = h;
            } else {
                int legendX;
                int legendY;
                int legendW;
                int legendH;

                switch (chart.properties.legendPos) {
                    // The canvas loses legendSize pixels at the bottom, and the legend starts at
                    // picOffsetX to line up with the plot. Example: w 400, h 300, legendSize 50,
                    // picOffsetX 50 give a 400x250 canvas and a 350x50 legend at (50, 250).
                    case SOUTH:
                        pictureX = 0;
                        pictureY = 0;
                        pictureW = w;
                        pictureH = h - chart.legendSize;
                        legendX = chart.picOffsetX;
                        legendY = h - chart.legendSize;
                        legendW = w - chart.picOffsetX;
                        legendH = chart.legendSize;
                        break;

                    // The canvas is shifted right by legendSize; the legend fills the left strip
                    // from picOffsetY downward.
                    case WEST:
                        pictureX = chart.legendSize;
                        pictureY = 0;
                        pictureW = w - chart.legendSize;
                        pictureH = h;
                        legendX = 0;
                        legendY = chart.picOffsetY;
                        legendW = chart.legendSize;
                        legendH = h - chart.picOffsetY;
                        break;

                    // The canvas keeps the left part; the legend takes the right strip from
                    // picOffsetY downward.
                    case EAST:
                        pictureX = 0;
                        pictureY = 0;
                        pictureW = w - chart.legendSize;
                        pictureH = h;
                        legendX = w - chart.legendSize;
                        legendY = chart.picOffsetY;
                        legendW = chart.legendSize;
                        legendH = h - chart.picOffsetY;
                        break;

                    // The canvas is shifted down by legendSize; the legend fills the top strip
                    // from picOffsetX rightward.
                    case NORTH:
                        pictureX = 0;
                        pictureY = chart.legendSize;
                        pictureW = w;
                        pictureH = h - chart.legendSize;
                        legendX = chart.picOffsetX;
                        legendY = 0;
                        legendW = w - chart.picOffsetX;
                        legendH = chart.legendSize;
                        break;

                    default:
                        throw new RuntimeException(String.format(com.xj.anylogic.engine.internal.support.Messages.CHART_INVALID_LEGEND_POSITION,
                                chart.properties.legendPos));
                }
                // The legend is laid out again after the pane gets its new size, because
                // layoutEntries reads the pane width.
                chart.legendScrollPane.setBounds(legendX, legendY, legendW, legendH);
                chart.legendPanel.layoutEntries();
            }
            // Set last; PictureCanvas.setBounds discards the buffer's covered area on a size
            // change so the next paint renders afresh.
            chart.pictureCanvas.setBounds(pictureX, pictureY, pictureW, pictureH);
        }
    }


    /**
     * The legend item panel.
     */
    private final class LegendItem extends JComponent implements MouseListener {

        private static final long serialVersionUID = 878927706798370894L;

        /**
         * Package visible so LegendPanel.layoutEntries and the outer getLegendText and
         * setLegendText can read or change it.
         */
        String text;

        LegendItem(String s) {
            text = s;
            setOpaque(false);
            setBackground(null);
            addMouseListener(this);
        }

        /**
         * Finds this row by an identity scan of its parent, so the index stays correct after other
         * rows are removed; it returns the component count if the row is not found.
         */
        private int indexInLegend() {
            int n = getParent().getComponentCount();
            int i = 0;
            while (i < n && getParent().getComponent(i) != this) {
                i++;
            }
            return i;
        }

        @Override
        public final void paintComponent(Graphics g) {
            super.paintComponent(g);
            int i = indexInLegend();

            Graphics2D g2d = (Graphics2D) g.create();
            try {
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);

                // A selected row gets a highlight inset 2 pixels from the row's top and sides; 2 +
                // 16 + 2 fills the 20-pixel row.
                if (selected.get(i)) {
                    g2d.setColor(UtilitiesColor.MEDIUM_BLUE);
                    g2d.fillRect(2, 2, getWidth() - 4, 16);
                }

                // The subclass marker is drawn with antialiasing on, and the text afterwards with
                // it off.
                paintItem(g2d, i);

                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_OFF);
                g2d.setColor(selected.get(i) ? whiteColor
                        : properties.legendTextColor);
                g2d.setFont(com.xj.anylogic.engine.internal.presentation.PresentationStyle.getDefaultFont());
                // The text is white on a selected row and the legend text color otherwise, placed
                // past the marker area.
                g2d.drawString(text, textOffsetX, textOffsetY);
            } finally {
                g2d.dispose();
            }
        }

        public final void mouseClicked(MouseEvent e) {
        }

        public final void mousePressed(MouseEvent e) {
        }

        /**
         * Selection changes on release. A popup trigger on an already selected row only opens the
         * menu. Otherwise the row's flag toggles, and a row that becomes selected without Ctrl
         * becomes the only selection; with Ctrl only that row changes.
         */
        public final void mouseReleased(MouseEvent e) {
            int i = indexInLegend();
            if (!e.isPopupTrigger()
                    || !selected.get(i)) // if not trigger or was not selected already
            {
                // select on left or right click
                selected.set(i, !selected.get(i));
                // remove others if not control key pressed
                if (selected.get(i) && (e.getModifiers() & MouseEvent.CTRL_MASK) != MouseEvent.CTRL_MASK) {
                    for (int j = 0; j < selected.size(); j++) {
                        selected.set(j, false);
                    }
                    selected.set(i, true);
                }
                cacheStamp = -1;
                refresh();
                // The indices are read now so the queued task reports the selection as it was at
                // this click.
                final int[] selItemIndices = getSelectedItemIndices();
                // A chart with no presentable has no model queue, and is told at once.
                if (presentable == null) {
                    onSelectionChanged(selItemIndices, false);
                } else {
                    // The notification is queued on the engine's model action queue and runs
                    // holding the model write lock, then the read lock, in that order.
                    final Engine engine = presentable.getEngine();
                    engine.mutexModelActionQueue.execute(new Runnable() {
                        public final void run() {
                            synchronized (engine.mutexModelWrite) {
                                synchronized (engine.mutexModelRead) {
                                    // For an active object the owner chain is walked to its top;
                                    // when that top is not the engine root the notification is
                                    // skipped.
                                    if (presentable instanceof ActiveObject) {
                                        ActiveObject ao = (ActiveObject) presentable;
                                        while (ao.getOwner() != null) {
                                            ao = ao.getOwner();
                                        }
                                        if (ao != engine.getRoot()) {
                                            return;
                                        }
                                    }
                                    onSelectionChanged(selItemIndices, false);
                                }
                            }
                        }
                    });
                }
            }
            // The menu is shown after the selection update, so its copy and delete entries are
            // enabled according to the new selection.
            if (e.isPopupTrigger()) {
                getPopupMenu().show(this, e.getX(), e.getY());
            }
        }

        public final void mouseEntered(MouseEvent e) {
        }

        public final void mouseExited(MouseEvent e) {
        }
    }


    /**
     * The wrapper panel for legend items.
     */
    private final class LegendPanel extends JPanel {

        private static final long serialVersionUID = 7294298692708337945L;

        /**
         * Kept so layoutEntries can read the outer chart's scroll pane width.
         */
        private Chart chart;

        LegendPanel() {
            super();

            chart = Chart.this;

            setOpaque(false);
            setBackground(null);
            // With no layout manager, layoutEntries sets every row's bounds and the preferred size
            // by hand.
            setLayout(null); // drop default layout manager
        }

        @Override
        public final Component add(Component comp) {
            // Each add or remove lays out all rows again, so positions and preferred size always
            // match the component list.
            super.add(comp);
            layoutEntries();
            return comp;
        }

        @Override
        public final void remove(int index) {
            super.remove(index);
            layoutEntries();
        }

        @SuppressWarnings("nls")
        void layoutEntries() {
            int itemCount = getComponentCount();
            // Leaving early on an empty legend also keeps the division by maxItemW below from
            // dividing by zero.
            if (itemCount == 0) {
                return;
            }

            int legendW = chart.legendScrollPane.getWidth();

            int maxItemW = 0;
            Font legendFont = com.xj.anylogic.engine.internal.presentation.PresentationStyle.getDefaultFont();

            for (int i = 0; i < itemCount; i++) {
                String s = ((LegendItem) getComponent(i)).text;
                // Entry width is the text offset, 22, plus the measured text width, plus 5
                // padding.
                int w = textOffsetX + (int) legendFont.getStringBounds(s, fontRenderContext).getWidth() + textPadding;

                if (w > maxItemW) {
                    maxItemW = w;
                }
            }

            int columnCount;
            int itemW;

            // A pane narrower than the widest entry, including a pane not yet sized with width 0,
            // gets a single column of that width and scrolls horizontally.
            if (legendW < maxItemW) {
                columnCount = 1;
                itemW = maxItemW;
            } else {
                columnCount = legendW / maxItemW;
                itemW = legendW / columnCount;
            }

            for (int i = 0; i < itemCount; i++) {
                getComponent(i).setBounds((i % columnCount) * itemW,
                        (i / columnCount) * rowHeight, itemW, rowHeight);
            }

            // Example with 3 columns of 116, widest entry 100 and 7 entries: width 100 + 116 * 2 =
            // 332 and height 20 * ceil(7 / 3) = 60.
            setPreferredSize(
                    new Dimension(maxItemW + itemW * (columnCount - 1),
                            rowHeight * (int) Math.ceil((double) itemCount / columnCount)));

            // Validating the parent, the viewport, makes the scroll pane pick up the new preferred
            // size and adjust its scroll bars.
            getParent().validate();
        }
    }


    /**
     * The component for painting pixel-by-pixel rendered stuff contained in the chart.
     */
    private final class PictureCanvas extends JComponent {

        private static final long serialVersionUID = 2594175448593004641L;

        /**
         * Extra pixels given to expandRect when the covered area is recomputed, so small scrolls
         * can stay inside the cached image.
         */
        private static final int margin = 100;

        /**
         * The soft reference lets the buffer be reclaimed under memory pressure, and the
         * AtomicReference lets getOrCreateCache replace it without a lock. It is transient and
         * recreated in readObject.
         */
        private transient AtomicReference<SoftReference<DoubleBuffer>> cacheRef;
        private Chart chart;

        PictureCanvas() {
            super();

            chart = Chart.this;

            initCacheRef();

            setOpaque(false);
            setBackground(null);
        }

        @Override
        public final void paintComponent(Graphics g) {
            super.paintComponent(g);

            Rectangle area = getVisibleRect();
            // A hidden or zero-size canvas draws nothing and creates no buffer.
            if (area.width == 0 || area.height == 0) {
                return;
            }

            DoubleBuffer buffer = getOrCreateCache();

            int x;
            int y;
            int w;
            int h;

            try {
                // frontLock guards the buffer's bounds while they are checked and changed; suspend
                // is paired with the unsuspend in the outer finally block.
                synchronized (buffer.frontLock) {
                    buffer.suspend();

                    // Repaint the image if the visible area is not contained
                    // in the image rectangle.
                    if (!buffer.bounds.contains(area)) {
                        synchronized (buffer.backLock) {
                            ErrorReporter.expandRect(area, margin, 0, 0, getWidth(), getHeight());

                            // The buffer is reallocated only when the grown area exceeds the
                            // target size or is under half of it on a side. Example: target
                            // 400x300 and area 500x300 reallocate, area 250x200 reuses, and area
                            // 190x300 reallocates because 380 < 400.
                            if (area.width > buffer.targetSize.width
                                    || area.height > buffer.targetSize.height
                                    || 2 * area.width < buffer.targetSize.width
                                    || 2 * area.height < buffer.targetSize.height) {
                                // The scale applies to area, so each side uses its square root; 1
                                // gives a buffer the same size as the area.
                                double scale = defaultScale();

                                Presentation presentation = chart.presentable != null
                                        ? chart.presentable.getPresentation() : null;
                                if (presentation != null) {
                                    // beginAllocation and endAllocation bracket the allocation,
                                    // and the finally block ends it even when an error escapes.
                                    presentation.getPanel().internals.buffers.beginAllocation();
                                }
                                try {
                                    // On OutOfMemoryError the area scale is divided by 1.5 and
                                    // allocation retried, e.g. 1000-pixel sides become 816, then
                                    // 667; the loop ends only after a successful resize.
                                    do {
                                        double sqrtScale = Math.sqrt(scale);
                                        int sw = (int) Math.round(sqrtScale * area.width);
                                        int sh = (int) Math.round(sqrtScale * area.height);
                                        try {
                                            buffer.resize(sw, sh, true);
                                            // currentSize is the part of the image in use, and
                                            // targetSize the unscaled area that part represents.
                                            buffer.currentSize.setSize(sw, sh);
                                            buffer.targetSize.setSize(area.width, area.height);
                                            break;
                                        } catch (OutOfMemoryError ignored) {
                                        }
                                        scale = scale / 1.5;
                                    } while (true);
                                } finally {
                                    if (presentation != null) {
                                        presentation.getPanel().internals
                                                .buffers.endAllocation();
                                    }
                                }
                            } else if (buffer.needsResize()) {
                                // A reused buffer keeps its scale ratio. Example: buffer width 800
                                // for target 1000 and area 900 give a current width of 720. The
                                // long cast keeps the product from overflowing int.
                                buffer.currentSize.width = (int) ((long) area.width
                                        * buffer.getWidth() / buffer.targetSize.width);
                                buffer.currentSize.height = (int) ((long) area.height
                                        * buffer.getHeight() / buffer.targetSize.height);
                            } else {
                                // An unscaled buffer uses exactly the area's size.
                                buffer.currentSize.setSize(area.width, area.height);
                            }

                            // The buffer now covers a new area, so cacheStamp is reset to force
                            // repaintPicture to draw even though no data changed.
                            buffer.bounds.setBounds(area);
                            chart.cacheStamp = -1;

                            // Called while frontLock and backLock are held; repaintPicture takes
                            // backLock again, which is allowed because Java monitors are
                            // reentrant.
                            repaintPicture(true);
                        }
                    }

                    // Even if we didn't modify nor change image,
                    // we should render its current version.
                    x = buffer.bounds.x;
                    // The bounds are copied under frontLock; the image is then drawn outside the
                    // lock, mapping the front image's used pixels 0..currentSize-1 onto these
                    // bounds, which stretches a scaled-down buffer back to full size.
                    y = buffer.bounds.y;
                    w = buffer.bounds.width;
                    h = buffer.bounds.height;
                } // synchronized (buffer.frontLock)

                // Performing rendering outside synchronized block, as it may last rather long.
                g.drawImage(buffer.getFrontImage(),
                        x, y, x + w - 1, y + h - 1,
                        0, 0, buffer.currentSize.width - 1,
                        buffer.currentSize.height - 1, null);
            } finally {
                // Runs even if drawing throws, matching the suspend taken under frontLock.
                buffer.unsuspend();
            }
        }

        private static double defaultScale() {
            // Initial area scale for allocation: full resolution, reduced only after allocation
            // fails.
            return 1;
        }

        /**
         * Renders the picture background and border into the back image, then asks the buffer to
         * swap. It returns without swapping while the buffer covers no area, which is the case
         * before the first paint, or when the stamp sum still equals cacheStamp.
         */
        final void repaintPicture(boolean invokedFromPaint) {
            DoubleBuffer buffer = getOrCreateCache();

            synchronized (buffer.backLock) {
                if (buffer.bounds.width == 0 || buffer.bounds.height == 0) {
                    return;
                }

                long newStamp = chart.sumItemStamps();
                if (chart.cacheStamp == newStamp) {
                    return;
                }
                // Stored before drawing, so a further call with unchanged stamps does nothing.
                chart.cacheStamp = newStamp;

                Graphics2D g2d = buffer.getBackImage().createGraphics();
                try {
                    g2d.setClip(0, 0, buffer.currentSize.width,
                            buffer.currentSize.height);

                    com.xj.anylogic.engine.internal.presentation.DrawingSupport.clear(g2d, 0, 0,
                            buffer.currentSize.width, buffer.currentSize.height);

                    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);

                    // The picture origin relative to the area the buffer covers; e.g. bounds.x 30
                    // with picOffsetX 50 places the picture at x 20 in the buffer.
                    double pictureXf = -buffer.bounds.x + chart.picOffsetX;
                    double pictureYf = -buffer.bounds.y + chart.picOffsetY;

                    int pictureW = chart.picWidth;
                    int pictureH = chart.picHeight;

                    // For a scaled buffer, offsets and sizes are multiplied by the used-to-covered
                    // ratio. Example: bounds width 1000 with current width 800 gives 0.8, so
                    // offset 20 becomes 16 and picWidth 300 becomes 240.
                    if (buffer.needsResize()) {
                        double scaleX = (double) buffer.currentSize.width
                                / buffer.bounds.width;
                        double scaleY = (double) buffer.currentSize.height
                                / buffer.bounds.height;

                        pictureXf *= scaleX;
                        pictureYf *= scaleY;

                        pictureW = (int) Math.round(pictureW * scaleX);
                        pictureH = (int) Math.round(pictureH * scaleY);
                    }

                    g2d.translate(pictureXf, pictureYf);
                    paintBackground(g2d, pictureW, pictureH);
                    if (chart.properties.picBorderColor != null) {
                        g2d.setColor(chart.properties.picBorderColor);
                        g2d.setStroke(com.xj.anylogic.engine.internal.presentation.DrawingSupport.getDefaultStroke());
                        g2d.drawRect(0, 0, pictureW, pictureH);
                    }
                } finally {
                    g2d.dispose();
                }
            }
            // Called outside backLock; invokedFromPaint tells the buffer whether the caller is the
            // paint path.
            buffer.swapIfReady(invokedFromPaint);
        }

        /**
         * A size change empties the covered area so the next paint re-renders. targetSize is
         * zeroed only when the canvas shrinks below it, and a zero target makes the next paint
         * reallocate because any area exceeds it.
         */
        @Override
        public final void setBounds(int x, int y, int width, int height) {
            DoubleBuffer buffer = getOrCreateCache();

            if (getWidth() != width || getHeight() != height) {
                synchronized (buffer.frontLock) {
                    buffer.bounds.setSize(0, 0);
                    if (width < buffer.targetSize.width
                            || height < buffer.targetSize.height) {
                        buffer.targetSize.setSize(0, 0);
                    }
                }
            }
            super.setBounds(x, y, width, height);
        }

        @Override
        public final void removeNotify() {
            // When the canvas leaves its parent, the buffer sizes are zeroed, the image is
            // cleared, and the reference is dropped and unregistered, so the next paint after
            // being added again builds a new buffer.
            DoubleBuffer buffer = getOrCreateCache();

            super.removeNotify();
            synchronized (buffer.frontLock) {
                buffer.bounds.setSize(0, 0);
                buffer.targetSize.setSize(0, 0);

                synchronized (buffer.backLock) {
                    buffer.clear();
                    buffer.currentSize.setSize(0, 0);
                }
                // getAndSet clears the field atomically, so only the reference that was really
                // installed is unregistered.
                SoftReference<DoubleBuffer> ref = cacheRef.getAndSet(null);
                if (ref != null) {
                    Presentation presentation = chart.presentable != null ? chart.presentable.getPresentation() : null;
                    if (presentation != null) {
                        presentation.getPanel().internals.buffers.unregister(ref);
                    }
                }
            }
        }

        private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
            s.defaultReadObject();
            // The transient cacheRef is null after deserialization and must be recreated before
            // any getOrCreateCache call.
            initCacheRef();
        }

        /**
         * Returns the live buffer while the soft reference still holds one. Otherwise it
         * unregisters the cleared reference, creates and registers a new buffer, and installs it
         * with compareAndSet; if another thread changed cacheRef in between, the loop starts
         * again.
         */
        private DoubleBuffer getOrCreateCache() {
            for (; ; ) {
                SoftReference<DoubleBuffer> oldRef = cacheRef.get();
                SoftReference<DoubleBuffer> ref;
                DoubleBuffer buffer;

                Presentation presentation = chart.presentable != null ? chart.presentable.getPresentation() : null;

                if (oldRef != null) {
                    buffer = oldRef.get();
                    if (buffer != null) {
                        return buffer;
                    } else if (presentation != null) {
                        presentation.getPanel().internals.buffers.unregister(oldRef);
                    }
                }

                buffer = new DoubleBuffer();
                ref = new SoftReference<DoubleBuffer>(buffer);
                if (presentation != null) {
                    presentation.getPanel().internals.buffers.register(ref);
                }

                if (cacheRef.compareAndSet(oldRef, ref)) {
                    return buffer;
                }
            }
        }

        private void initCacheRef() {
            cacheRef = new AtomicReference<SoftReference<DoubleBuffer>>(null);
        }
    }


    /**
     * Popup menu of the legend.
     */
    private final class ChartPopupMenu extends JPopupMenu {
        private static final long serialVersionUID = -1422412845747957470L;

        private JMenuItem copyItem;
        private JMenuItem copyAllItem;
        private JMenuItem deleteItem;
        private JMenuItem deleteAllItem;

        private Chart chart;

        /**
         * Icons load from resources next to the Presentation class. The copy entries are added
         * only when clipboard access is allowed, the delete entries always; all four report to the
         * outer chart's actionPerformed.
         */
        ChartPopupMenu() {
            super();

            chart = Chart.this;

            copyItem = new JMenuItem(copyCommand, new ImageIcon(Presentation.class
                    .getResource("popup_copy.gif")));
            copyAllItem = new JMenuItem(copyAllCommand, new ImageIcon(
                    Presentation.class.getResource("popup_copy_all.gif")));
            deleteItem = new JMenuItem(deleteCommand, new ImageIcon(
                    Presentation.class.getResource("popup_delete.gif")));
            deleteAllItem = new JMenuItem(deleteAllCommand, new ImageIcon(
                    Presentation.class.getResource("popup_delete_all.gif")));

            if (ErrorReporter.canAccessClipboard()) {
                copyItem.addActionListener(Chart.this);
                add(copyItem);
                copyAllItem.addActionListener(Chart.this);
                add(copyAllItem);
                addSeparator();
            }
            deleteItem.addActionListener(Chart.this);
            add(deleteItem);
            deleteAllItem.addActionListener(Chart.this);
            add(deleteAllItem);
        }

        @Override
        public final void show(Component invoker, int x, int y) {
            // Copy and delete need a selection; copy-all and delete-all stay enabled.
            copyItem.setEnabled(chart.hasSelection());
            deleteItem.setEnabled(chart.hasSelection());
            super.show(invoker, x, y);
        }
    }


    /*
     * Implements java.awt.event.ActionListener: handles the popup menu commands.
     */
    public void actionPerformed(ActionEvent event) {
        String command = event.getActionCommand();
        // n is read before any deletion, so the reverse loop below starts from the original last
        // index.
        final int n = items.size();
        // Copy joins only the data text of selected items, each ended by a line separator, with no
        // titles, unlike copyToClipboard.
        if (copyCommand.equals(command)) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < n; i++) {
                if (isSelected(i)) {
                    sb.append(get(i).toString()).append(ErrorReporter.lineSeparator);
                }
            }
            Utilities.copyToClipboard(sb.toString());
        } else // copyAll
            if (copyAllCommand.equals(command)) {
                copyToClipboard();
            } else // delete
                if (deleteCommand.equals(command)) {
                    int selectedItemCount = 0;
                    for (int i = 0; i < selected.size(); i++) {
                        if (selected.get(i)) {
                            selectedItemCount++;
                        }
                    }
                    int deletedItemCount = 0;
                    // Deletes from the highest index down so the lower indices still to visit stay
                    // valid; each removal reports fromUI false. The third argument is true for all
                    // but the last deletion, e.g. with 3 selected it is true, true, false.
                    for (int i = n - 1; i >= 0; i--) {
                        if (isSelected(i)) {
                            removeItemAt(i, false, deletedItemCount < selectedItemCount - 1);
                            deletedItemCount++;
                        }
                    } // for (...)
                } // delete
                else // deleteAll
                    if (deleteAllCommand.equals(command)) {
                        // The loop runs on the legend row count, so this command needs a legend,
                        // which is where the menu opens. The last removal passes false as its
                        // third argument.
                        while (legendPanel.getComponentCount() > 0) {
                            removeItemAt(items.size() - 1, false, legendPanel.getComponentCount() > 1);
                        }
                    } // deleteAll
    } // actionPerformed(ActionEvent event)

    public JPopupMenu getPopupMenu() {
        // One menu per chart, created on first use and reused afterwards.
        if (popupMenu == null) {
            popupMenu = new ChartPopupMenu();
        }
        return popupMenu;
    }
}
