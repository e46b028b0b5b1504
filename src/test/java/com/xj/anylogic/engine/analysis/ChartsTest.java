package com.xj.anylogic.engine.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.ExperimentSimulation;
import com.xj.anylogic.engine.internal.support.ErrorReporter;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.presentation.Presentation;
import com.xj.anylogic.engine.presentation.PresentationHarness;
import com.xj.anylogic.engine.presentation.ShapeControlManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The nine charts built from a Presentable's description through the panel's control manager,
 * drawn to an image with data put in. The picture is 240 x 130 pixels at (40, 10) of a 300 x 200
 * chart, both axes fixed to 0..100 unless a test says otherwise.
 */
class ChartsTest {
	static final int PX = 40, PY = 10, PW = 240, PH = 130;

	static Model model;
	static Presentation presentation;
	/**
	 * A new index per build, so no two charts share the (type, index) key that findControl looks
	 * up.
	 */
	static int nextIndex;

	/** Stands for generated model code: the shape id is the chart's type code. */
	static class Model extends ExperimentSimulation<ActiveObject> {
		private static final long serialVersionUID = 1L;
		Chart.Properties properties;
		List<String> titles;
		double width = 300, height = 200;
		final List<String> removed = new ArrayList<String>();

		@Override
		public ActiveObject createRoot(Engine engine) {
			return null;
		}

		@Override
		public int getShapeType(int id) {
			return id;
		}

		@Override
		public double getShapeWidth(int id, int index) {
			return width;
		}

		@Override
		public double getShapeHeight(int id, int index) {
			return height;
		}

		@Override
		public Chart.Properties getShapeChartProperties(int id, int index) {
			return properties;
		}

		@Override
		public List<String> getShapeChartDataTitles(int id, int index) {
			return new ArrayList<String>(titles);
		}

		@Override
		public void onItemRemoved(int id, int index, int removedIndex, boolean unprotected) {
			removed.add(removedIndex + (unprotected ? "" : " by menu"));
		}
	}

	@BeforeAll
	static void open() throws Exception {
		model = new Model();
		presentation = PresentationHarness.open(model);
		Calendar start = Calendar.getInstance();
		// clear() zeroes the time fields, so the model starts at midnight and the HH:mm axes of
		// the time tests begin at 00:00.
		start.clear();
		start.set(2024, Calendar.MARCH, 10);
		model.getEngine().setStartDate(start.getTime());
	}

	static Chart.Properties properties() {
		Chart.Properties p = new Chart.Properties();
		p.picOffsetX = PX;
		p.picOffsetY = PY;
		p.picWidth = PW;
		p.picHeight = PH;
		p.legendSize = 40;
		p.scaleTypeX = p.scaleTypeY = Chart.SCALE_FIXED;
		return p;
	}

	/**
	 * Runs c on the event thread and rethrows its exception in the caller, which assertThrows in
	 * the layout test depends on.
	 */
	static <T> T onEdt(Callable<T> c) throws Exception {
		AtomicReference<T> r = new AtomicReference<T>();
		AtomicReference<Exception> e = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				r.set(c.call());
			} catch (Exception x) {
				e.set(x);
			}
		});
		if (e.get() != null) {
			throw e.get();
		}
		return r.get();
	}

	/** Confirms a chart of the type code as generated code does and fills data set i with points[i]. */
	static Chart build(int type, Chart.Properties properties, double[][]... points) throws Exception {
		model.properties = properties;
		model.titles = new ArrayList<String>();
		for (int i = 0; i < points.length; i++) {
			model.titles.add("item " + i);
		}
		int index = nextIndex++;
		Chart chart = onEdt(() -> {
			ShapeControlManager m = presentation.getPanel().getShapeControlManager();
			m.confirmControl(model, type, index, 0, 0, 300, 200);
			return (Chart) m.findControl(model, type, index);
		});
		assertEquals(points.length, chart.getCount());
		for (int i = 0; i < points.length; i++) {
			assertEquals("item " + i, chart.getTitle(i));
			for (double[] p : points[i]) {
				((DataSet) chart.get(i)).add(p[0], p[1]);
			}
		}
		return chart;
	}

	static BufferedImage render(Chart chart) throws Exception {
		return onEdt(() -> {
			JComponent c = chart.getJComponent();
			BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			c.paint(g);
			g.dispose();
			return img;
		});
	}

	/** Whether a pixel within 2 of picture point (x, y) is close to the colour. */
	static boolean shows(BufferedImage img, double x, double y, Color c) {
		for (int dx = -2; dx <= 2; dx++) {
			for (int dy = -2; dy <= 2; dy++) {
				Color p = new Color(img.getRGB(PX + (int) x + dx, PY + (int) y + dy));
				// The 5 x 5 window and a summed channel difference under 90 tolerate antialiased
				// edges.
				if (Math.abs(p.getRed() - c.getRed()) + Math.abs(p.getGreen() - c.getGreen())
						+ Math.abs(p.getBlue() - c.getBlue()) < 90) {
					return true;
				}
			}
		}
		return false;
	}

	/** The pixels in exactly the colour in column x of the picture, down to the chart's bottom. */
	static int count(BufferedImage img, double x, Color c) {
		int n = 0;
		for (int y = 0; y < img.getHeight() - PY; y++) {
			n += img.getRGB(PX + (int) x, PY + y) == c.getRGB() ? 1 : 0;
		}
		return n;
	}

	/** The first row of the picture's column x in exactly the colour, from the top. */
	static int top(BufferedImage img, double x, Color c) {
		int y = 0;
		// Returns PH when the colour appears nowhere in the column.
		while (y < PH && img.getRGB(PX + (int) x, PY + y) != c.getRGB()) {
			y++;
		}
		return y;
	}

	static double[][] pts(double... xy) {
		// An odd trailing value is dropped.
		double[][] r = new double[xy.length / 2][];
		for (int i = 0; i < r.length; i++) {
			r[i] = new double[]{xy[2 * i], xy[2 * i + 1]};
		}
		return r;
	}

	static Color color(int i) {
		return Chart2DPlot.colorOf(i);
	}

	@Test
	void barAndStackChartsDrawBarsToTheLatestValues() throws Exception {
		// two bars in slots of 120 px: latest values 30 and 60 on a fixed scale of exactly 0..75
		Chart.Properties p = properties();
		p.maximumY = 75;
		BufferedImage bars = render(build(21, p, pts(0, 90, 1, 30), pts(0, 60)));
		// On 130 px, 30 and 60 of 75 give 130 * 30 / 75 = 52 px and 130 * 60 / 75 = 104 px. Column
		// 120 is the border between the two slots and stays empty.
		assertEquals(52, count(bars, 60, color(0)), 1);
		assertEquals(104, count(bars, 180, color(1)), 1);
		assertEquals(0, count(bars, 120, color(0)) + count(bars, 120, color(1)));
		// one stack in the middle: 0..20 then 20..50
		BufferedImage stack = render(build(19, properties(), pts(0, 20), pts(0, 30)));
		// On 130 px, 20 and 30 of 100 give 26 and 39 px. PH - 13 is the middle of the lower
		// segment, and PH * 0.65, 45.5 px above the bottom, lies in the upper one.
		assertEquals(26, count(stack, 120, color(0)), 1);
		assertEquals(39, count(stack, 120, color(1)), 1);
		assertTrue(shows(stack, 120, PH - 13, color(0)));
		assertTrue(shows(stack, 120, PH * 0.65, color(1)));
		// x = 20 lies outside the single stack centred at 120.
		assertFalse(shows(stack, 20, PH - 13, color(0)));
	}

	@Test
	void pieChartDrawsSectorsInProportion() throws Exception {
		// a quarter and three quarters, clockwise from the top, in a circle of radius 65
		BufferedImage pie = render(build(20, properties(), pts(0, 1), pts(0, 3)));
		// The centre is (120, 65) and the radius is 65 = PH / 2. The point 25 up and right lies in
		// item 0's quarter, the other three diagonals lie in item 1, and cx + 100 falls outside
		// the circle.
		double cx = PW / 2, cy = PH / 2;
		assertTrue(shows(pie, cx + 25, cy - 25, color(0)));
		assertTrue(shows(pie, cx + 25, cy + 25, color(1)));
		assertTrue(shows(pie, cx - 25, cy + 25, color(1)));
		assertTrue(shows(pie, cx - 25, cy - 25, color(1)));
		assertTrue(shows(pie, cx + 100, cy, Color.WHITE));
	}

	@Test
	void plotsDrawLinesThroughTheirPoints() throws Exception {
		double[][] tent = pts(0, 0, 50, 80, 100, 0);
		BufferedImage plot = render(build(22, properties(), tent));
		// The peak (50, 80) maps to (120, 26), which is PH * 0.2. At PW / 4 the rising line is at
		// 40, i.e. 0.6 PH from the top. PH * 0.7 under the peak is empty.
		assertTrue(shows(plot, PW / 2, PH * 0.2, color(0)));
		assertTrue(shows(plot, PW / 4, PH * 0.6, color(0)));
		assertFalse(shows(plot, PW / 2, PH * 0.7, color(0)));
		// model time in seconds from 10 March 2024, 00:00, over four hours: hours on the axis
		Chart.Properties p = properties();
		p.scaleTypeX = Chart.SCALE_AUTO;
		p.dateFormatPattern = "HH:mm";
		TimePlot timePlot = (TimePlot) build(23, p, pts(0, 0, 7200, 80, 14400, 0));
		BufferedImage time = render(timePlot);
		// The auto scale ends exactly on the data's 0 and 14400 seconds, four whole hours.
		assertEquals(0, timePlot.xAxis.getMin());
		assertEquals(14400, timePlot.xAxis.getMax());
		assertTrue(shows(time, PW / 2, PH * 0.2, color(0)));
		assertTrue(shows(time, PW / 4, PH * 0.6, color(0)));
		// with no pattern of its own the axis shows the locale's date and time, so hours as well
		p.dateFormatPattern = null;
		TimePlot plain = (TimePlot) build(23, p, pts(0, 0, 7200, 80, 14400, 0));
		render(plain);
		// 86400 seconds is one day; the auto range must stay below it.
		assertTrue(plain.xAxis.getMax() < 86400, "" + plain.xAxis.getMax());
		// a fixed scale keeps its bounds, not the hours around them
		p.scaleTypeX = Chart.SCALE_FIXED;
		p.minimumX = 1000;
		p.maximumX = 14000;
		TimePlot fixed = (TimePlot) build(23, p, pts(0, 0, 7200, 80, 14400, 0));
		render(fixed);
		assertEquals("1000.0 14000.0", fixed.xAxis.getMin() + " " + fixed.xAxis.getMax());
	}

	@Test
	void timeStackAndTimeColorChartsFillOverModelTime() throws Exception {
		Chart.Properties p = properties();
		p.dateFormatPattern = "HH:mm";
		BufferedImage stack = render(build(24, p, pts(0, 10, 7200, 10, 14400, 10), pts(0, 30, 7200, 30, 14400, 30)));
		// Item 0 fills 0..10, rows 0.9..1.0 PH from the top. Item 1 stacks on it over 10..40, rows
		// 0.6..0.9. Row 0.4 lies above 40 and stays white.
		assertTrue(shows(stack, PW / 2, PH * 0.95, color(0)));
		assertTrue(shows(stack, PW / 2, PH * 0.75, color(1)));
		assertTrue(shows(stack, PW / 2, PH * 0.4, Color.WHITE));
		// item 0 is on for the first two hours and covers item 1, which holds to the end
		BufferedImage band = render(build(25, p, pts(0, 1, 7200, 0), pts(0, 1, 7200, 1, 14400, 0)));
		// Item 0 is 1 until 7200 and item 1 until 14400. The first quarter therefore shows item 0
		// drawn over item 1, and the third quarter shows item 1 alone.
		assertTrue(shows(band, PW / 4, PH / 2, color(0)));
		assertTrue(shows(band, PW * 3 / 4, PH / 2, color(1)));
	}

	@Test
	void histogramsCountPointsPerInterval() throws Exception {
		// intervals 0..10, 10..20, 20..30, 30..40 with counts 5, 10, 0, 20: bars of 0.6 of each interval
		Chart.Properties p = properties();
		p.scaleTypeX = p.scaleTypeY = Chart.SCALE_AUTO;
		Histogram histogram = (Histogram) build(26, p, pts(0, 5, 10, 10, 20, 0, 30, 20));
		BufferedImage h = render(histogram);
		// The auto Y scale ends at the largest count, 20, and each interval is 60 px wide. In an
		// interval's middle, count 5 tops at 130 - 130 * 5 / 20 ≈ PH * 3 / 4 and count 10 at PH /
		// 2. Count 0 has no bar, so top returns PH, and count 20 reaches row 0.
		assertEquals(PH * 3 / 4, top(h, PW * 5 / 40, color(0)), 1);
		assertEquals(PH / 2, top(h, PW * 15 / 40, color(0)), 1);
		assertEquals(PH, top(h, PW * 25 / 40, color(0)));
		assertEquals(0, top(h, PW * 35 / 40, color(0)), 1);
		// the CDF reaches 15 of 35 at the end of the second interval
		assertTrue(shows(h, PW / 2, PH * 20 / 35, color(0).darker()));
		// the mean of the interval middles weighted by count: (5*5 + 15*10 + 35*20) / 35 = 25
		assertTrue(shows(h, PW * 25 / 40, 5, color(0).darker()));
		// four points in the cell at (10, 10), one at (90, 90): the fuller cell is the more opaque
		Chart.Properties q = properties();
		q.drawEnvelopes = false;
		BufferedImage h2 = render(build(27, q, pts(10, 10, 10, 10, 10, 10, 10, 10, 90, 90)));
		// With axes 0..100, (10, 10) maps to (24, 117) and (90, 90) to (216, 13). The four-point
		// cell shows the full colour; the one-point cell shows a lighter blend that is not white.
		assertEquals(color(0).getRGB(), h2.getRGB(PX + PW / 10, PY + PH * 9 / 10));
		Color light = new Color(h2.getRGB(PX + PW * 9 / 10, PY + PH / 10));
		assertTrue(light.getRed() > color(0).getRed() + 50 && light.getBlue() < 255, light.toString());
	}

	@Test
	void layoutRefusesWhatDoesNotFitAndKeepsMarginsOnResize() throws Exception {
		// Each row holds the chart width, picOffsetX, picWidth, legendPos, legendSize and the
		// expected message. Third row: 40 + 300 > 300. Fifth: an east legend needs 40 + 240 + 40 =
		// 320 > 300. Seventh: a south legend of 80 needs 10 + 130 + 80 = 220 > 200 of height.
		// Last: 7 names no side.
		Object[][] refused = {
				{-1, 0, 0, Chart.SOUTH, 40, Messages.CHART_NEGATIVE_SIZE},
				{300, -1, 0, Chart.SOUTH, 40, Messages.CHART_NEGATIVE_PICTURE_BOUNDS},
				{300, PX, 300, Chart.NONE, 0, Messages.CHART_PICTURE_OUT_OF_BOUNDS},
				{300, PX, PW, Chart.WEST, 300, Messages.CHART_LEGEND_TOO_WIDE},
				{300, PX, PW, Chart.EAST, 40, Messages.CHART_PICTURE_AND_LEGEND_OUT_OF_BOUNDS},
				{300, PX, PW, Chart.NORTH, 200, Messages.CHART_LEGEND_TOO_HIGH},
				{300, PX, PW, Chart.SOUTH, 80, Messages.CHART_PICTURE_AND_LEGEND_OUT_OF_BOUNDS},
				{300, PX, PW, 7, 40, String.format(Messages.CHART_INVALID_LEGEND_POSITION, 7)}};
		for (Object[] r : refused) {
			model.width = (Integer) r[0];
			Chart.Properties p = properties();
			p.picOffsetX = (Integer) r[1];
			p.picWidth = (Integer) r[2];
			p.legendPos = (Integer) r[3];
			p.legendSize = (Integer) r[4];
			assertEquals(r[5], assertThrows(RuntimeException.class, () -> build(21, p, pts(0, 1))).getMessage());
		}
		model.width = 300;
		// the legend, 40 wide or high, on each side: {x, y, width, height}
		int[][] legends = {{PX, 160, 260, 40}, {0, PY, 40, 190}, {260, PY, 40, 190}, {PX, 0, 260, 40}};
		// legends[side - 1] needs SOUTH to be 1 and the four sides to be consecutive, in the order
		// of those rows.
		for (int side = Chart.SOUTH; side <= Chart.NORTH; side++) {
			Chart.Properties p = properties();
			p.legendPos = side;
			// 200 lets the picture and a side legend fit: 40 + 200 + 40 = 280 <= 300.
			p.picWidth = 200;
			Chart chart = build(21, p, pts(0, 1));
			assertEquals(new Rectangle(legends[side - 1][0], legends[side - 1][1], legends[side - 1][2],
					legends[side - 1][3]), onEdt(() -> chart.getJComponent().getComponent(1).getBounds()));
		}
		// 100 wider and higher, as the manager sets the bounds: the picture grows by as much
		Chart chart = build(21, properties(), pts(0, 100));
		onEdt(() -> {
			chart.getJComponent().setBounds(0, 0, 400, 300);
			return null;
		});
		// The picture grows to 230 px high, so a bar of 100 of 100 fills column 170 entirely. The
		// legend grows to 360 wide and moves to y 300 - 40.
		assertEquals(PH + 100, count(render(chart), 170, color(0)), 1);
		assertEquals(new Rectangle(PX, 260, 360, 40), onEdt(() -> chart.getJComponent().getComponent(1).getBounds()));
	}

	@Test
	void itemsAreRemovedByItemIndexAllAndThePopupMenu() throws Exception {
		model.removed.clear();
		Chart chart = build(21, properties(), pts(0, 10), pts(0, 20), pts(0, 30), pts(0, 40), pts(0, 50), pts(0, 60));
		ChartItem third = chart.get(2);
		// remove returns the item's index, or -1 once the item is gone; the callback still reports
		// that -1.
		assertEquals(2, chart.remove(third));
		chart.remove(0);
		assertEquals(-1, chart.remove(third));
		assertEquals(Arrays.asList("item 1", "item 3", "item 4", "item 5"), titles(chart));
		chart.setSelectedItemIndices(new int[]{1, 3});
		// Delete removes the selected items from the highest index down ("3 by menu", then "1 by
		// menu"), so the lower index stays valid; it also clears the selection.
		click(chart, Messages.CHART_DELETE);
		assertEquals(Arrays.asList("item 1", "item 4"), titles(chart));
		assertEquals(0, chart.getSelectedItemIndices().length);
		// Delete All and removeAll both go from the last item to the first, as the expected list
		// shows.
		click(chart, Messages.CHART_DELETE_ALL);
		assertEquals(0, chart.getCount());
		Chart other = build(22, properties(), pts(0, 1), pts(0, 2));
		other.removeAll();
		assertEquals(0, other.getCount());
		// the API calls pass true, the menu false, as onSelectionChanged does
		assertEquals(Arrays.asList("2", "0", "-1", "3 by menu", "1 by menu", "1 by menu", "0 by menu", "1", "0"),
				model.removed);
	}

	/** The titles, checked against the legend entries. */
	static List<String> titles(Chart chart) throws Exception {
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < chart.getCount(); i++) {
			int k = i;
			assertEquals(chart.getTitle(i), onEdt(() -> chart.getLegendText(k)));
			result.add(chart.getTitle(i));
		}
		return result;
	}

	/** Clicks the item of the chart's popup menu. */
	static JMenuItem click(Chart chart, String text) throws Exception {
		return onEdt(() -> {
			for (Component c : chart.getPopupMenu().getComponents()) {
				if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(text)) {
					((JMenuItem) c).doClick();
					return (JMenuItem) c;
				}
			}
			// Returns null when no item has that text; the callers ignore the result.
			return null;
		});
	}

	@Test
	void copyAndCopyAllPutTheItemsOnTheClipboard() throws Exception {
		Chart chart = build(22, properties(), pts(0, 1, 2, 3), pts(5, 8));
		chart.selectItem(1, true);
		click(chart, Messages.CHART_COPY);
		String nl = ErrorReporter.lineSeparator;
		// Copy puts only the selected item's points on the clipboard, under a quoted header, as
		// x;y rows. Copy All puts each item's title before its rows.
		assertEquals("\"x\";\"y\"" + nl + "5.0;8.0" + nl, clipboard());
		click(chart, Messages.CHART_COPY_ALL);
		assertEquals("item 0" + nl + "\"x\";\"y\"" + nl + "0.0;1.0" + nl + "2.0;3.0" + nl
				+ "item 1" + nl + "\"x\";\"y\"" + nl + "5.0;8.0" + nl, clipboard());
		for (Component c : chart.getPopupMenu().getComponents()) {
			if (c instanceof JMenuItem) {
				// Every menu item must carry an icon of nonzero width.
				assertTrue(((JMenuItem) c).getIcon().getIconWidth() > 0, ((JMenuItem) c).getText());
			}
		}
	}

	static String clipboard() throws Exception {
		return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
	}

	@Test
	void pictureIsRedrawnOnlyWhenItemDataChange() throws Exception {
		Chart chart = build(21, properties(), pts(0, 50));
		// The picture is cached. A property change plus refresh leaves it white until updateData,
		// and changing back stays yellow until the data change. Adding (1, 80) redraws it with a
		// bar of 130 * 80 / 100 = 104 px.
		assertEquals(Color.WHITE.getRGB(), render(chart).getRGB(PX + 10, PY + 10));
		chart.properties.picBackgroundColor = Color.YELLOW;
		chart.refresh();
		assertEquals(Color.WHITE.getRGB(), render(chart).getRGB(PX + 10, PY + 10));
		chart.updateData();
		chart.refresh();
		assertEquals(Color.YELLOW.getRGB(), render(chart).getRGB(PX + 10, PY + 10));
		chart.properties.picBackgroundColor = Color.WHITE;
		chart.refresh();
		assertEquals(Color.YELLOW.getRGB(), render(chart).getRGB(PX + 10, PY + 10));
		((DataSet) chart.get(0)).add(1, 80);
		chart.refresh();
		BufferedImage img = render(chart);
		assertEquals(Color.WHITE.getRGB(), img.getRGB(PX + 10, PY + 10));
		assertEquals(104, count(img, 120, color(0)), 1);
	}
}
