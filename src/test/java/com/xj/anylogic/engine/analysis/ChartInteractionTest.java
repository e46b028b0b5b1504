package com.xj.anylogic.engine.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.ExperimentSimulation;
import com.xj.anylogic.engine.presentation.Panel;
import com.xj.anylogic.engine.presentation.Presentation;
import com.xj.anylogic.engine.presentation.PresentationHarness;
import com.xj.anylogic.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A bar chart on the started window's panel, confirmed by the model's drawing as generated code
 * does, and the clicks on its legend.
 */
class ChartInteractionTest {
	static Model model;
	static Presentation presentation;
	static Chart chart;

	/** Stands for generated model code: draws one bar chart (id 21) with three items. */
	static class Model extends ExperimentSimulation<ActiveObject> {
		private static final long serialVersionUID = 1L;
		final List<String> selections = new CopyOnWriteArrayList<String>();

		@Override
		public ActiveObject createRoot(Engine engine) {
			return null;
		}

		@Override
		public void drawModel(Panel panel, Graphics2D g, boolean publicOnly) {
			panel.getShapeControlManager().confirmControl(this, 21, 0, 20, 20, 300, 200);
		}

		@Override
		public int getShapeType(int id) {
			return id;
		}

		@Override
		public double getShapeWidth(int id, int index) {
			return 300;
		}

		@Override
		public double getShapeHeight(int id, int index) {
			return 200;
		}

		@Override
		public Chart.Properties getShapeChartProperties(int id, int index) {
			Chart.Properties p = new Chart.Properties();
			p.picOffsetX = 40;
			p.picWidth = 240;
			p.picHeight = 130;
			p.legendSize = 40;
			p.scaleTypeY = Chart.SCALE_FIXED;
			return p;
		}

		@Override
		public List<String> getShapeChartDataTitles(int id, int index) {
			return new ArrayList<String>(Arrays.asList("a", "b", "c"));
		}

		@Override
		public void onSelectionChanged(int id, int index, int[] selected, boolean unprotected) {
			// The record notes whether the callback runs under the engine's model write lock; the
			// expected list requires that for clicks only.
			selections.add(id + " " + Arrays.toString(selected) + " " + unprotected
					+ (Thread.holdsLock(getEngine().mutexModelWrite) ? " locked" : ""));
		}
	}

	@BeforeAll
	static void start() throws Exception {
		model = new Model();
		presentation = PresentationHarness.open(model);
		SwingUtilities.invokeAndWait(() -> presentation.start());
		// The chart is confirmed from drawModel, during the window's drawing, so it appears only
		// some time after start returns.
		waitFor(() -> presentation.getPanel().getShapeControlManager().findControl(model, 21, 0) != null);
		chart = (Chart) presentation.getPanel().getShapeControlManager().findControl(model, 21, 0);
		waitFor(() -> chart.getJComponent().getParent() == presentation.getPanel());
		// the legend is laid out as the chart joins the panel, not by a later revalidate
		assertTrue(ChartsTest.onEdt(() -> ((JScrollPane) chart.getJComponent().getComponent(1)).getViewport().getView().getWidth() > 0));
	}

	@AfterAll
	static void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> presentation.getFrame().dispose());
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Waits up to 20 seconds, polling every 20 ms; a timeout fails the test.
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < deadline, "timed out");
			Thread.sleep(20);
		}
	}

	static BufferedImage paint(Component c) throws Exception {
		BufferedImage[] img = new BufferedImage[1];
		SwingUtilities.invokeAndWait(() -> {
			img[0] = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img[0].createGraphics();
			c.paint(g);
			g.dispose();
		});
		return img[0];
	}

	@Test
	void chartShowsOnTheWindowsPanel() throws Exception {
		for (int i = 0; i < 3; i++) {
			((DataSet) chart.get(i)).add(0, 25 * (i + 1));
		}
		// the idle window draws a frame on request: the drawing confirms the chart, which redraws
		presentation.refresh();
		// the bars of 25, 50 and 75 of 100 in slots of 80 px of the picture at (40, 10)
		Point at = SwingUtilities.convertPoint(chart.getJComponent(), 40, 10, presentation.getFrame().getRootPane());
		waitFor(() -> {
			try {
				BufferedImage window = paint(presentation.getFrame().getRootPane());
				for (int i = 0; i < 3; i++) {
					// Bar i stands for 25 * (i + 1) of 100 on the 130 px picture, so its top lies
					// 130 * (i + 1) / 4 px above the picture's bottom. With integer division that
					// is 32, 65 and 97 px for i = 0, 1, 2.
					int top = at.y + 130 - 130 * (i + 1) / 4;
					// In the middle of slot i (80 * i + 40), the pixel 3 below the top must be the
					// bar's colour and the pixel 3 above must not be, so a bar that is too short
					// or too tall fails.
					if (window.getRGB(at.x + 80 * i + 40, top + 3) != Chart2DPlot.colorOf(i).getRGB()
							|| window.getRGB(at.x + 80 * i + 40, top - 3) == Chart2DPlot.colorOf(i).getRGB()) {
						return false;
					}
				}
				return true;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	void legendShowsMarkersAndSelectsByCodeAndByClick() throws Exception {
		Component[] entries = ChartsTest.onEdt(() -> ((Container) ((JScrollPane) chart.getJComponent().getComponent(1))
				.getViewport().getView()).getComponents());
		assertEquals(3, entries.length);
		chart.selectItem(1, true);
		chart.setSelectedItemIndices(new int[]{0, 2});
		// The same set in another order raises no callback, so the expected list has one entry for
		// these two calls.
		chart.setSelectedItemIndices(new int[]{2, 0});
		// a click selects one entry, Ctrl adds one, a click on a selected entry takes it away
		release(entries[1], 0);
		release(entries[2], InputEvent.CTRL_DOWN_MASK);
		release(entries[0], InputEvent.CTRL_DOWN_MASK);
		release(entries[2], 0);
		// Six callbacks are expected. Two come from code and pass true outside the lock; four come
		// from clicks and pass false while holding the engine's model write lock.
		waitFor(() -> model.selections.size() == 6);
		assertEquals(Arrays.asList("21 [1] true", "21 [0, 2] true", "21 [1] false locked", "21 [1, 2] false locked",
				"21 [0, 1, 2] false locked", "21 [0, 1] false locked"), model.selections);
		assertEquals("[0, 1]", Arrays.toString(chart.getSelectedItemIndices()));
		// each entry: a square of the item's colour; the selected ones on a highlight
		BufferedImage img = paint(chart.getJComponent());
		for (int i = 0; i < 3; i++) {
			// (11, 10) falls inside the entry's colour square, and (3, 3) falls outside it on the
			// entry's background.
			Point marker = SwingUtilities.convertPoint(entries[i], 11, 10, chart.getJComponent());
			Point corner = SwingUtilities.convertPoint(entries[i], 3, 3, chart.getJComponent());
			assertEquals(Chart2DPlot.colorOf(i).getRGB(), img.getRGB(marker.x, marker.y));
			// Only items 0 and 1 are selected after the clicks, so only their entries sit on the
			// highlight.
			assertEquals(i < 2, img.getRGB(corner.x, corner.y) == UtilitiesColor.MEDIUM_BLUE.getRGB());
		}
		// the popup trigger on a selected entry keeps the selection and opens the menu on it
		Component entry = entries[1];
		SwingUtilities.invokeAndWait(() -> entry.dispatchEvent(
				new MouseEvent(entry, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, true)));
		JPopupMenu menu = chart.getPopupMenu();
		assertTrue(menu.isVisible());
		assertEquals("[0, 1]", Arrays.toString(chart.getSelectedItemIndices()));
		SwingUtilities.invokeAndWait(() -> menu.setVisible(false));
	}

	static void release(Component entry, int modifiers) throws Exception {
		SwingUtilities.invokeAndWait(() -> entry.dispatchEvent(
				new MouseEvent(entry, MouseEvent.MOUSE_RELEASED, 0, modifiers, 5, 5, 1, false)));
	}

	/** An agent with a watched value and the data set kept beside it, as generated code names it. */
	public static class Watched extends ActiveObject {
		private static final long serialVersionUID = 1L;
		public double value;
		public DataSet _ds_value = new DataSet(20);

		Watched(Engine engine) {
			super(engine, null, null);
		}
	}

	@Test
	void fieldWatchPanelShowsTheWatchedDataSetAsAPlot() throws Exception {
		Watched watched = new Watched(model.getEngine());
		for (int t = 0; t <= 10; t++) {
			watched._ds_value.add(t, t);
		}
		Panel panel = presentation.getPanel();
		Component[] plot = new Component[1];
		SwingUtilities.invokeAndWait(() -> {
			panel.addInspect(400, 300, watched, "value");
			Container watch = (Container) panel.getComponent(0);
			for (Component c : watch.getComponents()) {
				if (Arrays.asList(c.getMouseListeners()).contains(watch)) {
					// the chart toggle, left of the close button at the top right
					c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, c.getWidth() - 24, 11, 1, false));
				}
			}
			// After the toggle, the watch's first child is the plot painted below.
			plot[0] = watch.getComponent(0);
		});
		// the line of the data set rises over the 100 x 100 picture from (0, 0) to (10, 10)
		BufferedImage img = paint(plot[0]);
		int left = img.getWidth(), right = -1, leftY = 0, rightY = 0;
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = 0; y < img.getHeight(); y++) {
				Color c = new Color(img.getRGB(x, y));
				// A pixel counts as the line's when its blue exceeds its red by more than 40,
				// which leaves out white and grey.
				if (c.getBlue() > c.getRed() + 40) {
					if (x < left) {
						left = x;
						leftY = y;
					}
					right = x;
					rightY = y;
				}
			}
		}
		// The line spans 100 px across and rises 100 px, each within 3 px.
		assertEquals(100, right - left, 3);
		assertEquals(100, leftY - rightY, 3);
		// The inspect window was added at index 0; removing it leaves the panel as the other tests
		// expect it.
		SwingUtilities.invokeAndWait(() -> panel.remove(panel.getComponent(0)));
	}
}
