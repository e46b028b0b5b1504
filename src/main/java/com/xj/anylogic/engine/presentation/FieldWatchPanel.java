/*
 * Shows the live value of one named field of a Presentable in a yellow callout box drawn over a
 * Panel, with an arrow pointing at an anchor point given in model coordinates. The field is read
 * by reflection and shown either as text in a scroll pane or as a chart: a Plot built from a
 * companion DataSet field when one can be read, otherwise an in-memory HistoryChart that is
 * sampled on each update call. The box uses a null layout, so offsetX/offsetY and
 * panelWidth/panelHeight alone decide the component's screen bounds, where the box is drawn inside
 * it and where the content sits. Mouse handlers on a drag area let the user move, resize, toggle
 * the view and close the box, and saveState and create carry this geometry through a WatchState.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.HyperArray;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.analysis.Chart;
import com.xj.anylogic.engine.analysis.Chart2DPlot.Appearance;
import com.xj.anylogic.engine.analysis.DataSet;
import com.xj.anylogic.engine.analysis.Plot;
import com.xj.anylogic.engine.internal.presentation.DrawingSupport;
import com.xj.anylogic.engine.internal.presentation.PresentationStyle;
import com.xj.anylogic.engine.internal.support.ErrorReporter;
import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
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
import java.awt.event.MouseMotionListener;
import java.awt.font.FontRenderContext;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Listens to dragArea's mouse events and to the popup menu items, so its mouse methods receive
 * coordinates relative to dragArea, which setBounds keeps at the box's top-left corner.
 */
class FieldWatchPanel extends JPanel implements ActionListener, MouseListener, MouseMotionListener {
	private static final long   serialVersionUID = -5214374250518938914L;

	/*package*/   static final class WatchState implements Serializable {
    	/**
    	 * Serializable snapshot of one watch: the anchor, the box offset and size, and the view
    	 * flag, so that create can rebuild the same box later.
    	 */
    	private static final long serialVersionUID = -8505365301769070380L;

    	/**
    	 * Recorded by saveState as the watched object's class name; create does not read it.
    	 */
    	String   className;
    	String   fieldName;
    	double   xPosition;
    	double   yPosition;
    	int      offsetX;
    	int      offsetY;
    	int      panelWidth;
    	int      panelHeight;
    	/**
    	 * saveState sets this to true when the text scroll pane is the current content, and create
    	 * passes it straight to switchContent, where true selects the text view.
    	 */
    	boolean  chartMode;
    }

	/**
	 * Object whose field is watched; its runtime class is searched for the field by name on every
	 * read.
	 */
	private final Presentable  presentable;
	private final String       fieldName;

	/**
	 * Anchor in model coordinates; the parent Panel's xToScreen/yToScreen convert it to pixels
	 * each time bounds are computed, so every update relocates the box to follow it.
	 */
	private double   xPosition;
	private double   yPosition;
	/**
	 * Stays true until create or markUserPositioned clears it; isAt reports a match only while it
	 * is true.
	 */
	private boolean  autoPosition = true;

	/**
	 * Pixel offset from the anchor to the box's top-left corner. A positive value puts the box
	 * right of or below the anchor, and a negative one moves the component's origin left or up by
	 * that amount; the arrow is drawn only when the anchor falls outside the box.
	 */
	private int offsetX, offsetY; // < 0 => x0, y0 = origin
	/**
	 * Size of the rounded box itself; the component is larger whenever the anchor lies outside the
	 * box, see getScreenWidth.
	 */
	private int panelWidth, panelHeight;
	/**
	 * Set in the constructor when the field holds a HyperArray or a Number; while it is false the
	 * chart toggle does nothing and is drawn greyed.
	 */
	private boolean isNumeric = false;
	/**
	 * Whichever of scrollPane or chartComponent is currently added as a child; switchContent swaps
	 * it, and paintComponent compares against it to pick the toggle icon.
	 */
	private JComponent  contentComponent;

	private final JPopupMenu  popupMenu;
	/**
	 * Transparent child that covers exactly the box and carries this panel's mouse listeners; the
	 * content component is added above it in z-order and takes events over its own area.
	 */
	private final JComponent  dragArea; // to exclude child's components

	/**
	 * Captured in mousePressed in parent coordinates, together with the offset and size at that
	 * moment; mouseDragged adds the pointer's travel to these start values, not to the current
	 * ones.
	 */
	private int  dragStartScreenX, dragStartScreenY, dragStartOffsetX, dragStartOffsetY, dragStartWidth, dragStartHeight;
	private boolean  isResizing = false, isMoving = false;
	/**
	 * Hover flags recomputed by mouseMoved and cleared by mouseExited; paintComponent highlights
	 * the matching button or grip.
	 */
	private boolean  hoverMove = false, hoverChart = false, hoverClose = false, hoverResize = false;

	/**
	 * Reused triangle buffers for the arrow: points 0 and 2 lie near the box centre and point 1 is
	 * the anchor.
	 */
	private int[] arrowXs = new int[3], arrowYs = new int[3];

	private final static Color  fillColor     = UtilitiesColor.YELLOW;          // inside-text-fill
    private final static Color  borderColor   = fillColor.darker().darker();    // inside-text-border
    private final static Color  disabledColor = fillColor.darker();             // inside-icons
    private final static Color  textBackground = new Color(255, 255, 153);   // inside-text-bg

	private final static BasicStroke  thinStroke  = new BasicStroke(0.5f);
	private final static BasicStroke  thickStroke = new BasicStroke(1.5f);

	/**
	 * Box geometry in pixels. With PADDING 6, BUTTON_SIZE 11 and GAP 2, the button row spans y 6
	 * to 17 and the content starts 19 pixels below the box top.
	 */
	private final static int  CORNER_RADIUS = 22;
    private final static int  BUTTON_SIZE = 11;
    private final static int  PADDING = 6;  // window inner padding
    private final static int  GAP = 2;   // between buttons row and inner panel

    /**
     * Grip thickness; the hit area for resizing is the bottom-right square of BUTTON_SIZE plus
     * RESIZE_GRIP, 15 pixels on a side.
     */
    private final static int  RESIZE_GRIP = 4;
    private final static int  PLOT_WIDTH=100;
    private final static int  PLOT_HEIGHT=100;
    /**
     * Used to size the text view in the constructor, and MIN_* also bounds a drag-resize when no
     * Plot is shown; the drag itself applies no maximum.
     */
    private final static int  MIN_WIDTH = 68;
    private final static int  MIN_HEIGHT = 40;
    /**
     * Smallest box that still fits the Plot's margins, the button row and the padding; computed in
     * switchContent and enforced only while a Plot is shown.
     */
    private       int         chartMinWidth, chartMinHeight;
    private final static int  MAX_WIDTH = 300;
    private final static int  MAX_HEIGHT = 200;

    /**
     * Each view is built by switchContent the first time it is requested and then kept, so
     * toggling back reuses the same components and a HistoryChart keeps its samples.
     */
    private JScrollPane  scrollPane;
    private JTextArea    textArea;
    private JComponent   chartComponent;
    /**
     * Set only when a companion DataSet field could be turned into a chart; when it is set, update
     * calls plot.update instead of sampling the field.
     */
    private Plot         plot;

    /**
     * Model time of the last HistoryChart sample. It starts at negative infinity so the first
     * update after the chart exists always takes a sample.
     */
    private double  lastUpdateTime = Double.NEGATIVE_INFINITY;
    /**
     * Minimum model time between samples. For ActiveObject targets the constructor sets it to the
     * run length divided by HISTORY_SIZE, or to 0.2 when the stop time is infinite.
     */
    private double  updateInterval;

    /**
     * Capacity of the HistoryChart ring buffer, in samples.
     */
    private final static int  HISTORY_SIZE = 500;


    /**
     * Fixed-size ring buffer of timestamped samples for one or more series, drawn as line segments
     * scaled to fit. head is the next slot to write: slots 0 to head-1 are valid until isFull, and
     * after that head is also the oldest slot. minValue and maxValue only ever widen, so they
     * cover every sample added since creation, including samples that have since been overwritten.
     */
    private final class HistoryChart extends JComponent implements MouseListener {
    	private static final long  serialVersionUID = 2899140505131674205L;

    	/**
    	 * One row per sample slot, each row holding one value per series, so values[0].length is
    	 * the series count.
    	 */
    	double[][]  values;   // [value index][v1, v2, ...]
    	double[]    times = new double[HISTORY_SIZE];
        /**
         * One hue per series, spread evenly around the colour wheel starting at 0.6; a single
         * series gets hue 0.6.
         */
        private Color[]  seriesColors;
    	int head = 0;
    	boolean isFull = false;
    	double minValue = Double.POSITIVE_INFINITY;
    	double maxValue = Double.NEGATIVE_INFINITY;

    	/**
    	 * valuesCount is the series count; addValue writes column 0, so that path needs at least
    	 * one series.
    	 */
    	HistoryChart(int valuesCount) {
    	    super();

    		this.values = new double[HISTORY_SIZE][valuesCount];
    		this.seriesColors = new Color[valuesCount];
    		for (int i = 0; i < valuesCount; ++i) {
                seriesColors[i] = Color.getHSBColor(0.6f + (float)i/valuesCount, 1f, 0.7f);
    		}

    		addMouseListener(this);
    	}

    	/**
    	 * Appends one sample with a value per series. The array's contents are copied into the
    	 * buffer row, so the caller may reuse it; the copy length is the row length, so values
    	 * must hold at least that many entries.
    	 */
    	void addValues(final double[] values, final double time) {
    		// avoid same values in a sequence (check last circular buffer element)
    		if (isFull || head > 0) {
    			// Slot written most recently: with head at 0 and a full buffer this wraps to 499.
    			int prevIdx = (HISTORY_SIZE + head - 1) % HISTORY_SIZE;
    			// A sample that matches the last one in every series and in time is dropped, so
    			// repeated update calls at the same model time do not fill the buffer.
    			if (Arrays.equals(values, this.values[prevIdx]) && time == this.times[prevIdx]) {
    				return;
			}
    		}

        	for (double value : values) {
        		if (value < minValue) { minValue = value; }
        		if (value > maxValue) { maxValue = value; }
        	}

        	System.arraycopy(values, 0, this.values[head], 0, this.values[head].length);
        	times[head] = time;
        	// Wraps to the start. From here on, each new sample overwrites the oldest one. head never
        	// holds HISTORY_SIZE, so painting on the event thread meanwhile indexes within the buffer.
        	head = (head + 1) % HISTORY_SIZE;
        	if (head == 0) { isFull = true; }
        	repaint();
        }

        /**
         * Single-series form of addValues that writes column 0, with the same duplicate check and
         * wrap-around.
         */
        void addValue(final double value, final double time) {
    		// avoid same values in a sequence (check last circular buffer element)
    		if (isFull || head > 0) {
    			int prevIdx = (HISTORY_SIZE + head - 1) % HISTORY_SIZE;
    			if (value == this.values[prevIdx][0] && time == this.times[prevIdx]) { return; }
    		}

        	if (value < minValue) { minValue = value; }
        	if (value > maxValue) { maxValue = value; }

        	values[head][0] = value;
        	times[head] = time;
        	head = (head + 1) % HISTORY_SIZE;
        	if (head == 0) { isFull = true; }
        	repaint();
        }

    	/**
    	 * Dumps the buffer oldest first, one line per sample: the time, then each series value
    	 * after a tab. Returns null when nothing has been added yet; the Copy action puts the
    	 * result on the clipboard.
    	 */
    	@Override
    	public final String toString() {
    		if (isFull || head > 0) {
    			StringBuilder b = new StringBuilder();

    			// The oldest sample sits at head once the buffer has wrapped, otherwise at 0.
    			int currentCircularIndex = (isFull ? head : 0);
    			int lastIndex = (HISTORY_SIZE + head - 1) % HISTORY_SIZE;

    			while (true) {
    				b.append(times[currentCircularIndex]);
    				for (double v : values[currentCircularIndex]) { b.append('\t').append(v); }
    				b.append(ErrorReporter.lineSeparator);

    				if (currentCircularIndex == lastIndex) { break; }
    				currentCircularIndex = (currentCircularIndex + 1) % HISTORY_SIZE;
    			}

    			return b.toString();
    		}
    		else {
    			return null;
    		}
    	}

    	/**
    	 * Draws the plot box above a 10-pixel row for time labels, then, once at least two samples
    	 * exist, joins consecutive samples with lines. x is scaled from the first to the last
    	 * stored time across the full width, and y maps maxValue to the top and minValue to h -
    	 * leg.
    	 */
    	@Override
    	public final void paintComponent(Graphics g) {
    		super.paintComponent(g);
    		final Graphics2D g2 = (Graphics2D) g;

    		final int w = getWidth(), h = getHeight(), leg = 10; // leg: height of the time labels row

    		// contour
    		g2.setColor(textBackground);
    		g2.fillRect(0, 0, w - 1, h - leg - 1);
    		g2.setStroke(thinStroke); g2.setColor(disabledColor);
    		g2.drawRect(0, 0, w - 1, h - leg - 1);

    		// A segment needs two samples; isFull also covers the case where head has wrapped back
    		// to 0 or 1.
    		if (isFull || head >= 2) {
    			g2.setClip(0, 0, w-1, h-1);
    			// plot data
    			final int startCircularIndex = (isFull ? head : 0);
    			final int lastCircularIndex = (HISTORY_SIZE + head - 1) % HISTORY_SIZE;

    			final double totalTime = times[lastCircularIndex] - times[startCircularIndex];
    			// A zero time span or value range gives a scale of 0 instead of dividing by zero.
    			// Example: times 0 to 50 on a 100-pixel width give scaleX 2, so a sample at t=10
    			// lands at x=20.
    			final double scaleX = (totalTime == 0 ? 0 : w / totalTime);
    			final double scaleY = (maxValue == minValue ? 0 : (h - leg)/(maxValue - minValue));

    			g2.setStroke(thinStroke); g2.setColor(UtilitiesColor.DARK_BLUE);
    			int lastPlotIndex = startCircularIndex;
    			int currentCircularIndex = lastPlotIndex;
    			while (true) {
    				currentCircularIndex = (currentCircularIndex + 1) % HISTORY_SIZE;
    				int x1 = (int) ((times[lastPlotIndex] - times[startCircularIndex]) * scaleX);
    				int x2 = (int) ((times[currentCircularIndex] - times[startCircularIndex]) * scaleX);

    				for (int i = 0; i < values[0].length; ++i) {
    					// Example: h=110 leaves 100 pixels; with min 0 and max 50 scaleY is 2, so
    					// a value of 10 maps to y=(50-10)*2=80. When min equals max, every series
    					// is drawn on the middle line.
    					int y1 = (maxValue == minValue ? (h - leg) / 2 : (int) ((maxValue - values[lastPlotIndex][i]) * scaleY));
    					int y2 = (maxValue == minValue ? (h - leg) / 2 : (int) ((maxValue - values[currentCircularIndex][i]) * scaleY));
    					// Segments that collapse to a single pixel are skipped, which avoids
    					// zero-length draw calls when samples crowd together.
    					if (x2 != x1 || y2 != y1) {
    						g2.setColor(seriesColors[i]);
    						g2.drawLine(x1, y1, x2, y2);
    					}
    				}

	    			if (currentCircularIndex == lastCircularIndex) {
	    				break;
	    			}

    				lastPlotIndex = currentCircularIndex;
    			}

    			// max/min values on legend position
    			g2.setFont(PresentationStyle.legendFont);
    			// The value range is labelled at the top and bottom of the plot box, or by one
    			// label at mid-height when the range is flat. Time labels go in the bottom row,
    			// and the last one is right-aligned by its measured width.
    			g2.setColor(UtilitiesColor.BLACK);

				if (maxValue == minValue) {
	    			g2.drawString(Utilities.format(maxValue), 2, (h - leg)/2 - 3);
				} else {
	    			g2.drawString(Utilities.format(maxValue), 2, 10);
	    			g2.drawString(Utilities.format(minValue), 2, h - leg - 3);
				}

    			g2.drawString(Utilities.format(times[startCircularIndex]), 2, h - 2);

    			FontRenderContext frc = g2.getFontRenderContext();
    			String timeMaxText = Utilities.format(times[lastCircularIndex]);
    			int maxTimeWidth = (int)g2.getFont().getStringBounds(timeMaxText, frc).getWidth();
    	    	g2.drawString(timeMaxText, w - maxTimeWidth - 2, h - 2);
    	    	g2.setClip(null);
    		}
    	}

		/**
		 * The chart's popup comes from setComponentPopupMenu in switchContent, not from these
		 * handlers.
		 */
		@Override
		public final void mousePressed(MouseEvent arg0) {
		}

		@Override
		public final void mouseReleased(MouseEvent evt) {
		}

		@Override
		public final void mouseClicked(MouseEvent evt) {
		}

		@Override
		public final void mouseEntered(MouseEvent arg0) {
		}

		@Override
		public final void mouseExited(MouseEvent arg0) {
		}
    }


	/**
	 * Rebuilds a watch from a saved WatchState on the event thread. The stored geometry overwrites
	 * what the constructor computed, setBounds applies it, and switchContent then selects the
	 * saved view, building it if needed. autoPosition is cleared, so isAt never matches a restored
	 * box.
	 */
	static FieldWatchPanel create(Panel panel, Presentable object, WatchState watchState) {
		assert SwingUtilities.isEventDispatchThread();

		FieldWatchPanel  watch = new FieldWatchPanel(panel, watchState.xPosition, watchState.yPosition, object, watchState.fieldName);
		watch.autoPosition = false;
		watch.offsetX = watchState.offsetX;
		watch.offsetY = watchState.offsetY;
		watch.panelWidth = watchState.panelWidth;
		watch.panelHeight = watchState.panelHeight;
		watch.setBounds(watch.getScreenX(), watch.getScreenY(), watch.getScreenWidth(), watch.getScreenHeight());
		watch.switchContent(watchState.chartMode);
		return watch;
	}

	/**
	 * Must run on the event thread. The watch adds itself to panel first because update and the
	 * screen-position helpers cast getParent() to Panel, and switchContent(true) below already
	 * calls them.
	 */
	FieldWatchPanel(Panel panel, double xPosition, double yPosition, Presentable object, String fieldName) {
		assert SwingUtilities.isEventDispatchThread();
        this.xPosition = xPosition;
        this.yPosition = yPosition;
        presentable = object;
        this.fieldName = fieldName;

        // Z-order 0 puts the new watch in front of the panel's other children.
        panel.add(this); panel.setComponentZOrder(this, 0);
        // The default box sits 20 pixels right of and below the anchor, which makes the arrow
        // point up and to the left.
        offsetX = 20; offsetY = 20;
        setOpaque(false);
        // With a null layout, children are positioned only by setBounds and updateContentBounds.
        setLayout(null);

        dragArea = new JComponent(){
			private static final long  serialVersionUID = -3885310422902519078L;
        };
        dragArea.addMouseListener(this); dragArea.addMouseMotionListener(this);
        add(dragArea);

        popupMenu = new JPopupMenu();
        // Copy is offered only where the clipboard can be accessed; otherwise the menu holds only
        // Close.
        if (ErrorReporter.canAccessClipboard()) {
        	JMenuItem copyItem = new JMenuItem(Messages.COPY, panel.getPresentation().popupCopyIcon); copyItem.addActionListener(this); popupMenu.add(copyItem);
            popupMenu.addSeparator();
        }
        JMenuItem closeItem = new JMenuItem(Messages.CLOSE, panel.getPresentation().inspectCloseIcon); closeItem.addActionListener(this); popupMenu.add(closeItem);

        // Only ActiveObject targets get the numeric check and a sampling interval; for any other
        // target isNumeric stays false and the chart toggle button stays disabled.
        if ( presentable instanceof ActiveObject ) {
        	try {
            	// Reads the field without setAccessible, unlike getFieldValue; any failure here is
            	// reported and leaves isNumeric false.
            	Object v = presentable.getClass().getDeclaredField(fieldName).get(presentable);
        		if ( v instanceof HyperArray || v instanceof Number ) {
        			isNumeric = true;
        		} else {
        			isNumeric = false;
        		}
        		Engine engine = presentable.getEngine();
            	// Example: a run from time 0 to 1000 gives 1000 / 500 = 2 model time units between
            	// samples.
            	double interval = engine.getStopTime() - engine.getStartTime();
            	if (interval == Double.POSITIVE_INFINITY) {
            		updateInterval = 0.2d;
            	} else {
	            	updateInterval = interval/HISTORY_SIZE;
            	}
        	} catch (Throwable e) {
        		ErrorReporter.report(e);
        		isNumeric = false;
        	}
        }

        // Builds the text view first, so its preferred size can be used to size the box.
        switchContent(true); // creates component
        final JComponent comp = contentComponent;
        final Dimension  contentSize = contentComponent.getPreferredSize();
        // Width and height are the content's preferred size plus PADDING on each side, passed
        // through Utilities.limit with the MIN and MAX bounds; the height also reserves room for
        // the button row and the gap.
        panelWidth  = (int) Utilities.limit(MIN_WIDTH,  contentSize.width + PADDING + PADDING, MAX_WIDTH);
        // When the width comes out at MAX_WIDTH, the text is taken to need a horizontal scroll
        // bar, so the bar's preferred height is added, taken from the scroll pane or else from a
        // throwaway JScrollBar.
        panelHeight = (int) Utilities.limit(MIN_HEIGHT, contentSize.height + PADDING + PADDING + BUTTON_SIZE + GAP +
        		(panelWidth == MAX_WIDTH ? (comp instanceof JScrollPane && ((JScrollPane)comp).getHorizontalScrollBar() != null ? ((JScrollPane)comp).getHorizontalScrollBar().getPreferredSize().height : new JScrollBar(JScrollBar.HORIZONTAL).getPreferredSize().height) : 0)
        	, MAX_HEIGHT);
        // Matches getScreenWidth/Height for the positive default offsets: the component spans from
        // the anchor to the far corner of the box.
        setSize(offsetX + panelWidth, offsetY + panelHeight);
        validate();
	}


	/**
	 * Reads the field, feeds the current view and moves the box to follow the anchor. Text reading
	 * and sampling run on the calling thread, while the text change and relocation run on the
	 * event thread, posted with invokeLater when called from another thread.
	 */
	final  void  update() {
		// A watch removed from its parent stops updating, and getScreenX needs a parent Panel.
		if (getParent() == null) { return; }

		final String text;

		// textArea stays non-null once the text view has been built, so the text is read even
		// while a chart is showing.
		if (textArea != null) {
			String value;
			try {
				value = Utilities.inspectOf(getFieldValue(presentable, fieldName));
			} catch (Exception e) {
				// An inaccessible field shows a fixed message; any other failure shows the class
				// and the exception.
				if (e instanceof IllegalAccessException) {
					value = Messages.FIELD_NOT_ACCESSIBLE;
				} else {
					value = String.format(Messages.FIELD_READ_ERROR_FORMAT, presentable.getClass(), e);
				}
			}
			text = value;
		} else {
			text = null;
		}

		if (chartComponent instanceof HistoryChart) {
			double time = ((ActiveObject)presentable).time();
			// Sampling is throttled by model time, not by call count: with updateInterval 2 and a
			// sample at time 2, a call at 3.5 is skipped and a call at 4 takes a sample.
			if (time - lastUpdateTime >= updateInterval) {
				try {
					// A HyperArray contributes all of its data as parallel series; any other value
					// is read as a single Number. Read failures, including a value that is
					// neither, are ignored and leave lastUpdateTime unchanged, so the next call
					// tries again.
					final Object v = presentable.getClass().getDeclaredField(fieldName).get(presentable);
					if (v instanceof HyperArray) {
						((HistoryChart)chartComponent).addValues(((HyperArray)v).getData(), time);
					} else {
						((HistoryChart)chartComponent).addValue(((Number)v).doubleValue(), time);
					}
					lastUpdateTime = time;
				} catch (Exception ignore) {}
			}
		} else if (plot != null) {
			plot.update();
		}

		if (SwingUtilities.isEventDispatchThread()) {
			// Comparing first keeps unchanged text from being reset on every update. Relocation
			// runs every time, so the box follows the anchor when the panel's mapping changes.
			if (text != null && !text.equals(textArea.getText())) { textArea.setText(text); }
			setLocation(getScreenX(), getScreenY());
		} else {
			SwingUtilities.invokeLater(
				new Runnable() {
					@Override
					public final void run() {
						// The watch may have been closed between posting and running, so the
						// parent is checked again.
						if (getParent() == null) { return; }

						if (text != null && !text.equals(textArea.getText())) { textArea.setText(text); }
						setLocation(getScreenX(), getScreenY());
					}
				}
			);
		}
	}


    /**
     * Returns the named field's value from the first non-anonymous class in the presentable's
     * hierarchy. getDeclaredField does not search superclasses, so the field must be declared in
     * exactly that class; otherwise NoSuchFieldException propagates.
     */
    static  Object  getFieldValue(Presentable presentable, String fieldName) throws IllegalAccessException, NoSuchFieldException {
		Object  res;
		Class  clz = presentable.getClass();
		// Fields are looked up in the named class that an anonymous subclass extends.
		while (clz.isAnonymousClass()) { clz = clz.getSuperclass(); }

		Field  f = clz.getDeclaredField(fieldName);
		boolean  isPublic = Modifier.isPublic(f.getModifiers());
		// Non-public fields are opened only for this read and closed again afterwards.
		if (!isPublic) { f.setAccessible(true); }
		res = f.get(presentable);
		if (!isPublic) { f.setAccessible(false); }
		return res;
	}

	final Presentable getPresentable() { return presentable; }
	/**
	 * The Swing component name is replaced by the watched field name.
	 */
	@Override  public String getName() { return fieldName; }

	/**
	 * Detaches the watch and repaints the parent so the box disappears; a detached watch ignores
	 * later update calls.
	 */
	private void removeFromParent() {
        Container parent = getParent();
        parent.remove(this);
        parent.repaint();
	}

	final void markUserPositioned() {
		autoPosition = false;
	}

	/**
	 * True only for an auto-positioned watch whose anchor equals (x, y) exactly, compared with ==;
	 * a user-positioned or restored watch always returns false.
	 */
	final boolean isAt(double x, double y) {
		if (!autoPosition || xPosition != x || yPosition != y) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Selects the text view when text is true, otherwise the chart view, building the requested
	 * view on first use. For the chart, a field named "_ds_" plus the field name that holds a
	 * DataSet or a DataSet array yields a Plot; if that field is missing or building the Plot
	 * fails, a HistoryChart sized to the field's data is used instead. After a swap, the box grows
	 * to fit a new Plot or to keep the Plot's minimum size.
	 */
	private void switchContent(boolean text) {
		Dimension  ds = null;
		if (text && scrollPane == null) {
			textArea = new JTextArea() {
				private static final long  serialVersionUID = -4147363328197366368L;

				@Override
				public final void scrollRectToVisible(Rectangle ignore) { /* disable auto scrolling */  }
			};
			textArea.setBackground(textBackground);
			textArea.setForeground(UtilitiesColor.BLACK);
			textArea.setFont(PresentationStyle.textFont);
			// Read-only and without a highlighter, so the text can be neither edited nor visibly
			// selected; the box's own popup is attached.
			textArea.setEditable(false);
			textArea.setHighlighter(null);
			textArea.setComponentPopupMenu(popupMenu);
			scrollPane = new JScrollPane(textArea);
			scrollPane.getViewport().setBackground(null);
			scrollPane.setBackground(textBackground);
			scrollPane.setBorder(BorderFactory.createEmptyBorder());
		} else if (!text && chartComponent == null) {

			try {
				Field dataSetField = null;
				try {
					// A missing companion field is expected: dataSetField stays null and the
					// HistoryChart path below is used.
					dataSetField = presentable.getClass().getDeclaredField("_ds_" + fieldName);
				} catch (Exception ignore) {}
				if (dataSetField!=null) {
					try {

						Object  dataSet = dataSetField.get(presentable);
						List<DataSet> tsDataSets;
						List<String> plotNames;
						List<Appearance> plotPoints;
						String  title = null;
						double  minYValue, maxYValue, maxTimeValue;

						// Anything that is not a single DataSet is cast to DataSet[]; any other
						// type throws, and the catch below then falls back to the HistoryChart.
						if ( ! (dataSet instanceof DataSet) ) {
							DataSet[] dataSetArray = (DataSet[])dataSet;
							tsDataSets  = new ArrayList<DataSet>(dataSetArray.length);
							plotNames   = new ArrayList<String>(dataSetArray.length);
							plotPoints  = new ArrayList<Appearance>(dataSetArray.length);
							Field field = presentable.getClass().getDeclaredField(fieldName);
							Object fieldValue = field.get(presentable);
							StringBuilder b = new StringBuilder(fieldName);
							// Series names need the field's HyperArray dimensions, so a field of
							// any other type aborts the Plot in the same way.
							if (!(fieldValue instanceof HyperArray)) { throw new Exception(); }

							com.xj.anylogic.engine.Dimension[] dimensions = ((HyperArray)fieldValue).getDimensions();
							for (int i = 0; i < dataSetArray.length; ++i) {
								// Decodes data-set position i into one index per dimension, with
								// the first dimension varying fastest. Example: with sizes 2 and 3
								// and i = 3, the first position is 3 % 2 = 1, then 1 % 3 = 1, so
								// the name is the field name followed by the index names at
								// positions 1 and 1 in brackets.
								int ii = i;
								b.append('[');
								for (int d = 0; d < dimensions.length; ++d) {
									com.xj.anylogic.engine.Dimension  dm = dimensions[d];
									int indexFromPosition = (ii % dm.size());
									b.append(dm.getIndexNameByPosition(indexFromPosition));
									if (d+1 < dimensions.length) { b.append(','); }
									ii /= dm.size();
								}
								b.append(']');
								plotNames.add(b.toString());
								// Trims the builder back to the bare field name for the next
								// series.
								b.delete(fieldName.length(), b.length());
							}

							// Axis extremes are gathered over all series, so the label widths
							// below fit every series.
							minYValue   = Double.POSITIVE_INFINITY;
							maxYValue   = Double.NEGATIVE_INFINITY;
							maxTimeValue= Double.NEGATIVE_INFINITY;

							for (int i = 0; i < dataSetArray.length; i++) {
								DataSet series = dataSetArray[i];
								minYValue = Math.min(minYValue, series.getYMin());
								maxYValue = Math.max(maxYValue, series.getYMax());
								maxTimeValue = Math.max(maxTimeValue, series.getXMax());
								tsDataSets.add(series);
								// Each series gets its own hue, spread from 0.6 as in
								// HistoryChart.
								plotPoints.add(new Appearance(Color.getHSBColor(0.6f + (float)i/dataSetArray.length, 1f, 0.7f), true, Chart.INTERPOLATION_LINEAR, 0.5f, Chart.POINT_NONE));
							}

							// When the array field holds more elements than there are data sets, a
							// title reports how many are shown.
							if (dataSetArray.length < ((HyperArray)fieldValue).size()) {
								title = String.format(Messages.SHOWN_DATASETS_FORMAT, dataSetArray.length);
							}

						} else {
							DataSet  series = (DataSet)dataSet;
							tsDataSets  = new ArrayList<DataSet>(1);
							plotNames   = new ArrayList<String>(1);
							plotPoints  = new ArrayList<Appearance>(1);

							tsDataSets.add(series);
							plotNames .add(fieldName);
							plotPoints.add(new Appearance(Color.getHSBColor(0.6f, 1f, 0.7f), true, Chart.INTERPOLATION_LINEAR, 0.5f, Chart.POINT_NONE));

							minYValue = series.getYMin();
							maxYValue = series.getYMax();
							maxTimeValue = series.getXMax();
						}

						// The plot area is fixed at 100 by 100 pixels. Margins are measured with
						// the default font so the value labels fit on the left, half of the last
						// time label fits past the right edge, and the label rows fit above and
						// below.
						int   labelWidth = 20; // width of the widest value label
                        final int   plotW = 100;
                        final int   plotH = 100;

                        final int rightV = 10;
                        final int bottomH = 10;

						Font f = PresentationStyle.getDefaultFont();
						FontRenderContext frc = PresentationStyle.fontRenderContext.get();
						// Reserves extra room on top for a title line for any DataSet array, even
						// when no title ends up being shown.
						int titleVerticalOffset = (dataSet instanceof DataSet[] ? 25 : 0);

						// An infinite maximum keeps the 20-pixel default instead of measuring its
						// formatted text.
						if (!Double.isInfinite(maxYValue)) {
							labelWidth = (int) Math.max(f.getStringBounds(Utilities.format(minYValue), frc).getWidth(), f.getStringBounds(Utilities.format(maxYValue), frc).getWidth());
						}
						int stringHeight = (int)f.getLineMetrics("A,0%", frc).getHeight();
						int stringYHalf = stringHeight/2 + 4;
						// The same guard applies to the time axis, which falls back to 8 pixels.
						int legendMaxHalfWidth = (!Double.isInfinite(maxTimeValue) ? (int)(f.getStringBounds(Utilities.format(maxTimeValue), frc).getWidth()/2.0) : 8);

						// Example: a 30-pixel label puts the plot at x 40; with a 12-pixel half
						// time label the margin width is 40 + 12 + 10 = 62, giving a total width
						// of 162.
						int plotX = labelWidth + 10;  // value labels left of the plot
						int marginWidth  = plotX + legendMaxHalfWidth + rightV;
						int marginHeight = stringYHalf + stringHeight + bottomH + titleVerticalOffset;
						int totalWidth  = marginWidth + plotW;
						int totalHeight = marginHeight + plotH;

						plot = new Plot(presentable, false,
								0, 0, totalWidth, totalHeight, fillColor, null,
		                        plotX, stringYHalf, plotW, plotH, textBackground, borderColor, UtilitiesColor.black, titleVerticalOffset, titleVerticalOffset > 0? 1: 0, 0, 0.0, 0.0,
		                        0, 0.0, 0.0, 1, 1, borderColor, UtilitiesColor.black,
		                        tsDataSets, plotNames, plotPoints
						);

						if (title != null) {
							JPanel titlePanel = new JPanel(new BorderLayout(0,0));
							titlePanel.setOpaque(false);
							titlePanel.setBackground(null);
							JLabel titleComponent = new JLabel(title);
							titleComponent.setOpaque(false);
							titleComponent.setBackground(null);
							titlePanel.add(titleComponent, BorderLayout.NORTH);
							titlePanel.add(plot.getJComponent(), BorderLayout.CENTER);
							chartComponent = titlePanel;
						} else {
							chartComponent = plot.getJComponent();
						}

						// Desired Plot size, compared after the swap below with the size the Plot
						// component actually received.
						ds = new Dimension(totalWidth, totalHeight);
						// Example: a 62-pixel margin gives a minimum width of 62 + 6 + 26 + 6 =
						// 100 pixels.
						chartMinWidth  = marginWidth + PADDING + 2 * (BUTTON_SIZE + GAP) + PADDING;
						chartMinHeight = marginHeight + PADDING + BUTTON_SIZE + GAP + PADDING + 1;

					} catch (Exception ignore) {
					}
				}
				// Fallback history chart with one series per element of a HyperArray's data,
				// otherwise a single series.
				if (chartComponent == null) {
					int size = 1;
					Object  v = presentable.getClass().getDeclaredField(fieldName).get(presentable);
					if (v instanceof HyperArray) { size = ((HyperArray)v).getData().length; }
					chartComponent = new HistoryChart(size);
				}
				// Puts the same Copy/Close popup on the chart view.
				chartComponent.setComponentPopupMenu(popupMenu);
			} catch (Exception e) {
			}
		}

		// Swapping adds the new view above dragArea, fills it through update and places it with
		// updateContentBounds.
		JComponent cmp = text ? scrollPane : chartComponent;
    	if (contentComponent != cmp) {
    		if (contentComponent != null) { remove(contentComponent); }
    		add(cmp); setComponentZOrder(cmp, 0);
    		contentComponent = cmp;
    		update();
    		updateContentBounds();

    		// Example: a Plot that needs 162 by 160 pixels but was given 150 by 130 grows the box
    		// by 12 and 30 pixels.
    		if (ds != null) {  // resize window if plot can't fit in preferred size of the window
    			ds.width  = Math.max(0, ds.width  - plot.getJComponent().getWidth());
    			ds.height = Math.max(0, ds.height - plot.getJComponent().getHeight());
    			if (ds.width > 0 || ds.height > 0) {
    				panelWidth  += ds.width;
    				panelHeight += ds.height;
    				setSize(getScreenWidth(), getScreenHeight());
    			}

    		} else {  // resize window if it's too small. Try to keep minimum chart dimensions
    			// A Plot that is being reused is not measured again, so only its stored minimum is
    			// applied; the HistoryChart and the text view have no such minimum here.
    			if (cmp == chartComponent && plot != null) {
    				if (panelWidth < chartMinWidth || panelHeight < chartMinHeight) {
    					panelWidth = Math.max(panelWidth, chartMinWidth);
    					panelHeight= Math.max(panelHeight,chartMinHeight);
    					setSize(getScreenWidth(), getScreenHeight());
    				}
    			}
    		}
		}
	}

	/**
	 * Places the content inside the box below the button row. Example: a 100 by 80 box at offset
	 * (20, 20) gets bounds x 26, y 39, 88 wide and 55 high.
	 */
	private void  updateContentBounds() {
		JComponent  cmp = contentComponent;
		if (cmp == null) {
			return;
		}

		// When called off the event thread, it reposts itself there before touching child bounds
		// and reads the sizes when it runs.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(
				new Runnable() {
					@Override
					public final void run() {
						updateContentBounds();
					}
				}
			);
			return;
		}

		cmp.setBounds(getDrawOffsetX() + PADDING, getDrawOffsetY() + PADDING + BUTTON_SIZE + GAP, panelWidth - PADDING - PADDING, panelHeight - PADDING - PADDING - BUTTON_SIZE - GAP);
		cmp.validate();
	}


	/**
	 * Draws the box in its own coordinates after translating by the draw offset: outline, arrow to
	 * the anchor, fill, chart toggle and close buttons, resize grips and the clipped field name,
	 * then undoes the translation. The fill is painted after the arrow, which hides the arrow's
	 * base inside the box so it appears to leave from the box edge.
	 */
	@Override
	public void  paintComponent(Graphics g) {
		super.paintComponent(g);
		final Graphics2D  g2 = (Graphics2D)g;

		// The parent is the Panel that the constructor added this watch to.
		if (((Panel) getParent()).isAntiAliasingEnabled()) {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		} else {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		}

		g2.translate(getDrawOffsetX(), getDrawOffsetY());
		// draw filled rectangle and arrow
		g2.setStroke(thinStroke); g2.setColor(borderColor);
		g2.drawRoundRect(0, 0, panelWidth - 1, panelHeight - 1, CORNER_RADIUS, CORNER_RADIUS);
		// The arrow is drawn only when the anchor, at (-offsetX, -offsetY) in these coordinates,
		// lies outside the box on some side.
		if ( offsetX > 0 || offsetX < -panelWidth
		  || offsetY > 0 || offsetY < -panelHeight) {
			// The base ends lie 7 pixels either side of the box centre: along a diagonal when the
			// anchor is beyond a corner, horizontal when it is only above or below the box, and
			// vertical when it is only left or right of it.
			if ( offsetX >= 0 && offsetY >= 0
			  || offsetX <= -panelWidth && offsetY <= -panelHeight ) {
				arrowXs[0] = panelWidth/2 + 7;    arrowYs[0] = panelHeight/2 - 7;
				arrowXs[2] = panelWidth/2 - 7;    arrowYs[2] = panelHeight/2 + 7;
			} else if ( offsetX <= -panelWidth && offsetY >= 0
					 || offsetX >= 0 && offsetY <= -panelHeight ) {
				arrowXs[0] = panelWidth/2 - 7;    arrowYs[0] = panelHeight/2 - 7;
				arrowXs[2] = panelWidth/2 + 7;    arrowYs[2] = panelHeight/2 + 7;
			} else if (-panelWidth <= offsetX && offsetX <= 0) {
				arrowXs[0] = panelWidth/2 - 7;    arrowYs[0] = panelHeight/2;
				arrowXs[2] = panelWidth/2 + 7;    arrowYs[2] = panelHeight/2;
			} else if (-panelHeight <= offsetY && offsetY <= 0) {
				arrowXs[0] = panelWidth/2;        arrowYs[0] = panelHeight/2 - 7;
				arrowXs[2] = panelWidth/2;        arrowYs[2] = panelHeight/2 + 7;
			}
			// The tip is at the anchor: with offset (20, 20) it sits at (-20, -20), the
			// component's own top-left corner.
			arrowXs[1] = -offsetX;  arrowYs[1] = -offsetY;
			g2.setColor(fillColor);    g2.fillPolygon(arrowXs, arrowYs, 3);
			g2.setColor(borderColor);  g2.drawPolyline(arrowXs, arrowYs, 3);
		}
		g2.setColor(fillColor); g2.fillRoundRect(1, 1, panelWidth - 2, panelHeight - 2, CORNER_RADIUS, CORNER_RADIUS);

		// draw buttons
		int cx = panelWidth - PADDING - BUTTON_SIZE - GAP - BUTTON_SIZE;  // chart toggle button
		// The toggle shows its hover colour only when it is enabled.
		if ( hoverChart && isNumeric ) {
			g2.setColor(UtilitiesColor.LIME_GREEN); g2.fillRect(cx, PADDING, BUTTON_SIZE, BUTTON_SIZE);
		}

		g2.setColor(isNumeric ? hoverChart ? fillColor : borderColor : disabledColor); g2.setStroke(DrawingSupport.getDefaultStroke());
		g2.drawRect(cx + 1, PADDING + 1, BUTTON_SIZE - 3, BUTTON_SIZE - 3);
		// The toggle shows the view it will switch to: a small line chart while text is shown, and
		// text lines while a chart is shown.
		if (contentComponent == scrollPane) {
			g2.drawLine(cx + 2, PADDING + BUTTON_SIZE-3, cx + BUTTON_SIZE - 7, PADDING + BUTTON_SIZE-7);
			g2.drawLine(cx + BUTTON_SIZE - 7, PADDING + BUTTON_SIZE-7, cx + BUTTON_SIZE - 5, PADDING + BUTTON_SIZE-4);
			g2.drawLine(cx + BUTTON_SIZE - 5, PADDING + BUTTON_SIZE-4, cx + BUTTON_SIZE - 2, PADDING + BUTTON_SIZE-9);
		} else {
			g2.drawLine(cx + 2, PADDING + BUTTON_SIZE-8, cx + BUTTON_SIZE - 5, PADDING + BUTTON_SIZE-8);
			g2.drawLine(cx + 2, PADDING + BUTTON_SIZE-6, cx + BUTTON_SIZE - 7, PADDING + BUTTON_SIZE-6);
			g2.drawLine(cx + 2, PADDING + BUTTON_SIZE-4, cx + BUTTON_SIZE - 6, PADDING + BUTTON_SIZE-4);
		}

		cx = panelWidth - PADDING - BUTTON_SIZE; // close button
		if ( hoverClose ) {
			g2.setColor(UtilitiesColor.RED); g2.fillRect(cx, PADDING, BUTTON_SIZE, BUTTON_SIZE);
		}

		g2.setColor( hoverClose ? fillColor : borderColor ); g2.setStroke(thickStroke);
		g2.drawLine(cx + 2, PADDING + 2, cx + BUTTON_SIZE - 3, PADDING + BUTTON_SIZE - 3);
		g2.drawLine(cx + 2, PADDING + BUTTON_SIZE - 3, cx + BUTTON_SIZE - 3, PADDING + 2);

		// draw resize grips
		final int  gripLength;
		// The grips lengthen from 11 to 15 pixels while hovered or dragged.
		if (hoverResize || isResizing) { gripLength = RESIZE_GRIP + BUTTON_SIZE; g2.setColor(UtilitiesColor.ROYAL_BLUE); }
		else                           { gripLength = BUTTON_SIZE;               g2.setColor(borderColor); }
		g2.fillRect(panelWidth - gripLength, panelHeight - RESIZE_GRIP, gripLength, RESIZE_GRIP);
		g2.fillRect(panelWidth - RESIZE_GRIP, panelHeight - gripLength, RESIZE_GRIP, gripLength);

		// field name
		int fieldNameWidth = panelWidth - PADDING - PADDING - 2 * (BUTTON_SIZE + GAP);
		// The title strip also serves as the move handle and is highlighted while hovered or while
		// moving.
		if (hoverMove || isMoving) {
			g2.setColor(UtilitiesColor.GOLD); g2.fillRect(PADDING, PADDING, fieldNameWidth, BUTTON_SIZE);
		}
		// Clipping keeps a long field name from running under the buttons.
		g2.setColor(UtilitiesColor.BLACK); g2.setFont(PresentationStyle.titleFont); g2.setClip(PADDING, PADDING, fieldNameWidth, BUTTON_SIZE);
		g2.drawString(fieldName, PADDING + 1, PADDING + BUTTON_SIZE - 2);
		g2.setClip(null);
		g2.translate(-getDrawOffsetX(), -getDrawOffsetY());
	}

	/**
	 * Every bounds change, including setSize through Component's resize path, also repositions
	 * dragArea over the box and the content inside it.
	 */
	@Override
	public void  setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		dragArea.setBounds(getDrawOffsetX(), getDrawOffsetY(), panelWidth, panelHeight);
		updateContentBounds();
	}

	/**
	 * Brings the watch to the front and records where a drag starts. Resize takes precedence over
	 * move, and a press anywhere else, such as on the buttons, starts neither.
	 */
	@Override
	public void  mousePressed(MouseEvent evt) {
		getParent().setComponentZOrder(this, 0); getParent().repaint();  // move to top z-order

		int x = evt.getX(), y = evt.getY();
		// Converts the dragArea-relative point to parent coordinates, so later drags are measured
		// independently of this component moving.
		dragStartScreenX = x + getDrawOffsetX() + getX();  dragStartScreenY = y + getDrawOffsetY() + getY();
		dragStartOffsetX = offsetX;  dragStartOffsetY = offsetY;
		dragStartWidth = panelWidth; dragStartHeight = panelHeight;
		// check resize drag
		if (isOverResizeGrip(x, y)) { isResizing = true; return; }
		if (isOverMoveArea  (x, y)) { isMoving = true;   return; }
	}
	@Override
	public void  mouseReleased(MouseEvent evt) {
		// Applies the final pointer position before the drag flags are cleared.
		mouseDragged(evt);

		if ( !getCursor().equals(Presentation.defaultCursor) ) { setCursor( Presentation.defaultCursor ); }
		isResizing = isMoving = false;
	}

	/**
	 * The buttons act on mouseClicked, which Swing sends only when the press and release happen
	 * without the pointer moving.
	 */
	@Override
	public void  mouseClicked(MouseEvent evt) {
		int x = evt.getX(), y = evt.getY();
		if (isOverChartToggle(x, y)) {
			if (!isNumeric) {
				return;  // button is disabled
			}
			// Toggling can grow the box and shift the buttons under the pointer, so when the size
			// changes a synthetic mouseMoved refreshes the hover state.
			final Dimension  size = getSize();
			switchContent(contentComponent != scrollPane);
			if ( !size.equals(getSize()) ) {
				mouseMoved(new MouseEvent(evt.getComponent(), MouseEvent.MOUSE_MOVED, evt.getWhen(), evt.getModifiers(), evt.getX(), evt.getY(), 0, false));
			}
		} else if (isOverCloseButton(x, y)) {
			removeFromParent();
		}
	}
	@Override public void  mouseEntered(MouseEvent evt) { }
	@Override
	public void  mouseExited(MouseEvent evt) {
		// reset hover
		if (hoverMove || hoverChart || hoverClose || hoverResize) {
			hoverMove = hoverChart = hoverClose = hoverResize = false; setCursor( Presentation.defaultCursor ); repaint();
		}
	}

	/**
	 * Uses the same parent-coordinate conversion as mousePressed; moving changes getX and the draw
	 * offset, so raw event coordinates would drift during a move.
	 */
	@Override
	public void  mouseDragged(MouseEvent evt) {
		int x = evt.getX() + getDrawOffsetX() + getX(), y = evt.getY() + getDrawOffsetY() + getY();
		int dx = x - dragStartScreenX, dy = y - dragStartScreenY;
		if (dx != 0 || dy != 0) {
			if (isResizing) {
				if ( !getCursor().equals(Presentation.resizeCursor) ) { setCursor( Presentation.resizeCursor ); }
				boolean isChart = (contentComponent == chartComponent && plot != null);
				// Resizing is bounded below only, by the Plot minimum while a Plot is shown and
				// otherwise by MIN_WIDTH and MIN_HEIGHT. Example: a 100-wide box dragged 30 pixels
				// left becomes max(68, 70) = 70 wide.
				panelWidth  = Math.max(isChart ? chartMinWidth : MIN_WIDTH,  dragStartWidth  + dx);
				panelHeight = Math.max(isChart ? chartMinHeight: MIN_HEIGHT, dragStartHeight + dy);
				setSize(getScreenWidth(), getScreenHeight());
				repaint();

			} else if (isMoving) {
				if ( !getCursor().equals(Presentation.moveCursor) ) { setCursor( Presentation.moveCursor ); }
				// Moving changes only the offset, so the anchor stays put and setBounds recomputes
				// where the component starts and how large it is.
				offsetX = dragStartOffsetX + dx; offsetY = dragStartOffsetY + dy;
				setBounds(getScreenX(), getScreenY(), getScreenWidth(), getScreenHeight());
			}
		}
	}
	/**
	 * Updates the hover flags and repaints only when one of them changed; the move and resize
	 * checks each set the cursor when their own flag flips.
	 */
	@Override
	public void  mouseMoved(MouseEvent evt) {
		final int x = evt.getX(), y = evt.getY();
		boolean overMoveArea, overChartToggle, overCloseButton, overResizeGrip;
		boolean changed = false;
		if ((overMoveArea = isOverMoveArea(x, y)) != hoverMove) {
			hoverMove = overMoveArea; changed = true;
			setCursor( overMoveArea ? Presentation.moveCursor : Presentation.defaultCursor);
		}
		if ((overChartToggle = isOverChartToggle(x, y)) != hoverChart) {
			hoverChart = overChartToggle; changed = true;
		}
		if ((overCloseButton = isOverCloseButton(x, y)) != hoverClose) {
			hoverClose = overCloseButton; changed = true;
		}
		if ((overResizeGrip = isOverResizeGrip(x, y)) != hoverResize) {
			hoverResize = overResizeGrip; changed = true;
			setCursor(overResizeGrip ? Presentation.resizeCursor : Presentation.defaultCursor);
		}
		if (changed) { repaint(); }
	}

	/**
	 * Handles the popup items. Commands are compared by reference: a JMenuItem with no action
	 * command set reports its text, which here is the very Messages constant it was built with.
	 */
	@Override
	public void  actionPerformed(ActionEvent evt) {
		String command = evt.getActionCommand();
		if (command == Messages.COPY) {
			// Copy takes the text, the Plot's own clipboard export, or the HistoryChart's
			// tab-separated dump, depending on which view is shown.
			if (contentComponent == scrollPane) {
				textArea.selectAll(); textArea.copy();
			} else if (plot != null) {
	        	plot.copyToClipboard();
			} else {
				assert chartComponent instanceof HistoryChart;
				Utilities.copyToClipboard(chartComponent.toString());
			}
		} else if (command == Messages.CLOSE) {
			removeFromParent();
		}
	}

	/**
	 * Position of the box's top-left corner inside the component: at the offset when it is
	 * positive, otherwise at 0.
	 */
	private int getDrawOffsetX() { return offsetX > 0 ? offsetX : 0; }
	private int getDrawOffsetY() { return offsetY > 0 ? offsetY : 0; }
	/**
	 * Left edge of the component: the anchor's screen x, moved left by a negative offset. Example:
	 * an offset of -150 with a 100-wide box starts the component 150 pixels left of the anchor.
	 */
	private int  getScreenX() {
		return  ((Panel)getParent()).xToScreen(xPosition) + (offsetX >= 0 ? 0 : offsetX);
	}
	private int  getScreenY() {
		return  ((Panel)getParent()).yToScreen(yPosition) + (offsetY >= 0 ? 0 : offsetY);
	}
	/**
	 * The width spans from the anchor to the box's far side, or just the box when the anchor lies
	 * within it. Example: with a 100-wide box, offset 20 gives 120, offset -50 gives 100, and
	 * offset -150 gives 150, which puts the anchor on the right edge.
	 */
	private int  getScreenWidth() {
		if (offsetX >= 0          ) { return offsetX + panelWidth;  }
		if (offsetX >= -panelWidth) { return panelWidth; } else { return -offsetX; }
	}
	/**
	 * The same rule applied vertically.
	 */
	private int  getScreenHeight() {
		if (offsetY >= 0           ) { return offsetY + panelHeight; }
		if (offsetY >= -panelHeight) { return panelHeight;          } else { return -offsetY; }
	}

	/**
	 * Hit tests use box coordinates, as delivered by dragArea. Example for a 100-wide box: the
	 * title spans x 6 to 68, the toggle 70 to 81 and the close button 83 to 94, all on y 6 to 17.
	 */
	private boolean isOverMoveArea(final int x, final int y) {
		if ( PADDING <= x && x <= (panelWidth - PADDING - 2 * (BUTTON_SIZE + GAP))
		  && PADDING <= y && y <= PADDING + BUTTON_SIZE ) { return true; }
		return false;
	}
	private boolean isOverChartToggle(final int x, final int y) {
		if ( (panelWidth - PADDING - BUTTON_SIZE - GAP - BUTTON_SIZE) <= x && x <= (panelWidth - PADDING - BUTTON_SIZE - GAP)
		  && PADDING <= y && y <= PADDING + BUTTON_SIZE ) { return true; }
		return false;
	}
	private boolean isOverCloseButton(final int x, final int y) {
		if ( (panelWidth - PADDING - BUTTON_SIZE) <= x && x <= (panelWidth - PADDING)
		  && PADDING <= y && y <= PADDING + BUTTON_SIZE ) { return true; }
		return false;
	}
	/**
	 * Bottom-right square of the box, 15 pixels on a side.
	 */
	private boolean isOverResizeGrip (final int x, final int y) {
		if ( (panelWidth  - BUTTON_SIZE - RESIZE_GRIP) <= x && x <= panelWidth
		  && (panelHeight - BUTTON_SIZE - RESIZE_GRIP) <= y && y <= panelHeight ) { return true; }
		return false;
	}

	/**
	 * Snapshots the geometry and the view for create; the anchor and offsets are stored raw, so
	 * create reproduces the same bounds.
	 */
	final WatchState  saveState() {
		WatchState  wState = new WatchState();
		wState.className   = presentable.getClass().getName();
		wState.fieldName   = fieldName;
		wState. xPosition  = xPosition;   wState.yPosition  = yPosition;
		wState. offsetX    = offsetX;     wState.offsetY     = offsetY;
		wState. panelWidth = panelWidth;  wState.panelHeight = panelHeight;
		// True exactly when the text view is current.
		wState.chartMode   = contentComponent == scrollPane;
		return wState;
	}

}
