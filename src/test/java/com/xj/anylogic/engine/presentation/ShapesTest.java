package com.xj.anylogic.engine.presentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/**
 * The geometric shapes and UtilitiesDrawing: what they draw into an image is what their hit tests
 * hit, and a click on a shape reaches its onClick once.
 */
public class ShapesTest {
	static final Color FILL = Color.RED, LINE = Color.BLUE;
	static final Font FONT = new Font(Font.SANS_SERIF, Font.BOLD, 20);
	/**
	 * Static and reset by assertDrawnAsHit; the anonymous shapes count through click.
	 */
	static int clicks;

	static boolean click() {
		clicks++;
		return true;
	}

	/**
	 * Paints into a 200 x 200 image and tests each pixel centre: returns {painted, painted but not
	 * hit, hit but not painted, x and y of a pixel painted and hit}.
	 */
	static int[] compare(Consumer<Graphics2D> painter, BiPredicate<Double, Double> hit) {
		BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		painter.accept(g);
		g.dispose();
		int[] r = new int[5];
		for (int px = 0; px < 200; px++)
			for (int py = 0; py < 200; py++) {
				// A pixel counts as painted when its alpha is not zero; hits are tested at the
				// pixel centre, (px + 0.5, py + 0.5).
				boolean painted = (image.getRGB(px, py) >>> 24) != 0, hits = hit.test(px + 0.5, py + 0.5);
				r[0] += painted ? 1 : 0;
				r[1] += painted && !hits ? 1 : 0;
				r[2] += hits && !painted ? 1 : 0;
				// Keeps the last painted-and-hit pixel whose painted count is a multiple of 97, so
				// not just the first edge pixel; stays (0, 0) if there is none.
				if (painted && hits && r[0] % 97 == 0) {
					r[3] = px;
					r[4] = py;
				}
			}
		return r;
	}

	/** The shape hits what it draws, to the edge pixels, and a click inside calls onClick once. */
	static void assertDrawnAsHit(Shape s, boolean area) {
		int[] r = compare(g -> s.draw(null, g, new AffineTransform(), false), s::contains);
		String m = s.getClass().getSimpleName() + " painted " + r[0] + ", not hit " + r[1] + ", hit blank " + r[2];
		// Edge pixels may be blended or fall outside the hit test, so up to 1 in 40 painted pixels
		// may be missed; shapes without an area are not held to the hit-but-blank count.
		assertTrue(r[0] > 400 && r[1] <= r[0] / 40 && (!area || r[2] <= r[0] / 40), m);
		clicks = 0;
		assertTrue(s.onClickAt(r[3] + 0.5, r[4] + 0.5, false), m);
		// The bottom-left corner pixel is blank for every shape tested here.
		assertFalse(s.onClickAt(0.5, 199.5, false), m);
		assertEquals(1, clicks, m);
	}

	@Test
	void shapesHitExactlyWhatTheyDrawAndClickOnce() {
		ShapeRectangle rect = new ShapeRectangle(true, 60, 40, Math.PI / 6, FILL, null, 80, 50, 1, 0) {
			@Override public boolean onClick(double x, double y) { return click(); }
		};
		// A scale other than 1 checks that the hit test applies the same scale as drawing.
		rect.scaleX = 1.5;
		assertDrawnAsHit(rect, true);
		assertDrawnAsHit(new ShapeRoundedRectangle(true, 60, 40, -0.5, FILL, null, 80, 50, 20, 1, 0) {
			@Override public boolean onClick(double x, double y) { return click(); }
		}, true);
		ShapeArc arc = new ShapeArc(true, 100, 100, 0.3, FILL, null, 120, 60, 0.5, 2, 1, 0) {
			@Override public boolean onClick(double x, double y) { return click(); }
		};
		// The same for the arc's y scale.
		arc.scaleY = 2;
		assertDrawnAsHit(arc, true);
		// an open polyline drawn with a fill and a line as wide as the pick band
		assertDrawnAsHit(new ShapePolyLine(true, 20, 30, FILL, LINE, 3, new double[] {0, 100, 120},
				new double[] {0, 20, 120}, false, 6, 0) {
			@Override public boolean onClick(double x, double y) { return click(); }
		}, true);
		// a curve is hit on the smooth line it draws, not on the polyline of its points
		assertDrawnAsHit(new ShapeCurve(true, 20, 30, null, LINE, 6, false, new double[] {0, 100, 100},
				new double[] {0, 0, 100}, false, 0, 0) {
			@Override public boolean onClick(double x, double y) { return click(); }
		}, false);
		assertDrawnAsHit(new ShapeCurve(true, 20, 30, FILL, LINE, 6, false, new double[] {0, 100, 100, 30},
				new double[] {0, 0, 100, 120}, true, 0, 0) {
			@Override public boolean onClick(double x, double y) { return click(); }
		}, true);
		// text is hit on the box of its lines
		assertDrawnAsHit(new ShapeText(true, 30, 80, 0.2, LINE, "Hello shapes\nline 2", FONT, 0) {
			@Override public boolean onClick(double x, double y) { return click(); }
		}, false);

		// a shape that is not clickable, or not visible, takes no click and draws nothing when hidden
		ShapeArc still = new ShapeArc(false, 100, 100, 0, FILL, null, 120, 60, 0, 6, 1, 0);
		// still answers contains yet takes no click.
		assertTrue(still.contains(100, 110));
		assertFalse(still.onClickAt(100, 110, false));
		ShapeRectangle hidden = new ShapeRectangle(false, 0, 0, 0, FILL, LINE, 100, 100, 1, 0);
		// With a hit test that hits nothing, r[0] is just the painted count.
		assertEquals(0, compare(g -> hidden.draw(null, g, new AffineTransform(), false), (x, y) -> false)[0]);
		assertFalse(hidden.onClickAt(50, 50, false));
	}

	@Test
	void groupDrawsItsShapesInItsFrameAndPassesAClickToTheTopOne() {
		int[] hits = new int[3];
		ShapeRectangle bottom = new ShapeRectangle(true, 0, 0, 0, FILL, null, 80, 40, 1, 0) {
			@Override
			public boolean onClick(double x, double y) {
				hits[0]++;
				return true;
			}
		};
		ShapeOval top = new ShapeOval(true, 20, 20, 0, LINE, null, 30, 30, 1, 0) {
			@Override
			public boolean onClick(double x, double y) {
				hits[1]++;
				return false;
			}
		};
		ShapeGroup group = new ShapeGroup(true, 120, 40, Math.PI / 2, bottom, top) {
			@Override
			public boolean onClick(double x, double y) {
				hits[2]++;
				return true;
			}
		};
		int[] r = compare(g -> group.draw(null, g, new AffineTransform(), false), group::contains);
		// Drawing and contains agree through the group's own translation and rotation.
		assertTrue(r[0] > 2000 && r[1] + r[2] <= r[0] / 40, r[0] + " " + r[1] + " " + r[2]);
		// rotated a quarter turn: local (20, 20) of the group is at (100, 60)
		assertTrue(group.onClickAt(100, 60, false));
		// the top shape declines the click, the one below takes it, the group is not asked
		assertEquals("1 1 0", hits[0] + " " + hits[1] + " " + hits[2]);
		// With the bottom shape hidden, the top one still declines and the group's own onClick is
		// asked.
		bottom.visible = false;
		assertTrue(group.onClickAt(100, 60, false));
		assertEquals("1 2 1", hits[0] + " " + hits[1] + " " + hits[2]);
		// Outside both children the group takes no click.
		assertFalse(group.onClickAt(10, 10, false));

		ShapeGroup copy = (ShapeGroup) group.clone();
		assertEquals(2, copy.size());
		// The clone copies the children and sets their group to the copy; the originals stay in
		// the original group.
		assertTrue(copy.get(1) != top && copy.get(1).group == copy && top.group == group);
	}

	@Test
	void utilitiesDrawingDrawsWhatItsContainsFunctionsHit() throws Exception {
		// the model draws at zoom 2 in a shape frame at (30, 20) turned by 0.4 rad
		AffineTransform root = AffineTransform.getScaleInstance(2, 2);
		AffineTransform frame = new AffineTransform(root);
		frame.translate(30, 20);
		frame.rotate(0.4);
		// Maps a screen pixel back to the shape frame, where the Contains functions work: local
		// (0, 0) is screen (60, 40), the frame origin (30, 20) at zoom 2.
		AffineTransform inverse = frame.createInverse();
		double[] xs = {0, 40, 40, 10}, ys = {0, 0, 40, 50};
		Object[][] cases = {
				{(Consumer<Graphics2D>) g -> UtilitiesDrawing.drawRectangle(null, g, root, 30, 20, 0.4, 50, 30, FILL, null, 2, 1, 1, 0),
						(BiPredicate<Double, Double>) (x, y) -> UtilitiesDrawing.rectangleContains(x, y, 50, 30)},
				{(Consumer<Graphics2D>) g -> UtilitiesDrawing.drawRoundedRectangle(null, g, root, 30, 20, 0.4, 50, 30, FILL, null, 2, 1, 1, 8, 0),
						(BiPredicate<Double, Double>) (x, y) -> UtilitiesDrawing.roundedRectangleContains(x, y, 50, 30, 8)},
				{(Consumer<Graphics2D>) g -> UtilitiesDrawing.drawOval(null, g, root, 30, 20, 0.4, 50, 30, FILL, null, 2, 1, 1, 0),
						(BiPredicate<Double, Double>) (x, y) -> UtilitiesDrawing.ovalContains(x, y, 50, 30)},
				{(Consumer<Graphics2D>) g -> UtilitiesDrawing.drawArc(null, g, root, 30, 20, 0.4, 50, 30, FILL, null, 2, 1, 1, -1, 2.5, 0),
						(BiPredicate<Double, Double>) (x, y) -> UtilitiesDrawing.arcContains(x, y, 50, 30, -1, 2.5)},
				{(Consumer<Graphics2D>) g -> UtilitiesDrawing.drawPolyLine(null, g, root, 0, 0, 30, 20, 0.4, FILL, LINE, 4, xs, ys, false, 6, 0),
						(BiPredicate<Double, Double>) (x, y) -> UtilitiesDrawing.polyLineContains(x, y, 4, xs, ys)},
				{(Consumer<Graphics2D>) g -> UtilitiesDrawing.drawCurve(null, g, root, 30, 20, 0.4, 0, 0, null, LINE, 4, false, xs, ys, false, 6, 1),
						(BiPredicate<Double, Double>) (x, y) -> UtilitiesDrawing.curveContains(x, y, 4, xs, ys)}};
		for (Object[] c : cases) {
			@SuppressWarnings("unchecked")
			BiPredicate<Double, Double> local = (BiPredicate<Double, Double>) c[1];
			@SuppressWarnings("unchecked")
			int[] r = compare((Consumer<Graphics2D>) c[0], (x, y) -> {
				Point2D p = inverse.transform(new Point2D.Double(x, y), null);
				return local.test(p.getX(), p.getY());
			});
			// an open curve drawn without a fill is hit on its line and also on the area it bounds
			boolean area = c != cases[cases.length - 1];
			// Up to 1 in 30 painted pixels may differ at the edges.
			assertTrue(r[0] > 400 && r[1] <= r[0] / 30 && (!area || r[2] <= r[0] / 30), r[0] + " " + r[1] + " " + r[2]);
		}
		// text keeps its size inside the box textContains hits, and a label box narrower than the
		// centred text cuts it off
		for (int w : new int[] {60, 20}) {
			int[] r = compare(g -> UtilitiesDrawing.drawText(null, g, root, 30, 20, 0.4, w, 30, LINE, "Text", FONT, 0), (x, y) -> {
				Point2D p = inverse.transform(new Point2D.Double(x, y), null);
				// Only |x| < w / 2 of the centred text is drawn: at w 20 that is -10 to 10 in the
				// frame.
				return Math.abs(p.getX()) < w / 2 && UtilitiesDrawing.textContains(p.getX(), p.getY(), "Text", FONT, 0);
			});
			// The lower count of 200 allows for text cut to the narrow box.
			assertTrue(r[0] > 200 && r[1] <= r[0] / 30, r[0] + " " + r[1]);
		}
	}

	@Test
	void cadShapeIsRefusedAtDefaultFlagsAndDrawsAPlaceholderBehindThem() {
		Engine engine = new Engine();
		Presentable owner = new Presentable() {
			private static final long serialVersionUID = 1L;

			@Override
			public Engine getEngine() {
				return engine;
			}
		};
		// A new Engine has the default flags, so the constructor throws.
		RuntimeException refused = assertThrows(RuntimeException.class,
				() -> new ShapeCAD(owner, true, 10, 10, 120, 80, "", "plan.dxf", new String[0], true));
		assertEquals(String.format(Messages.CONTROL_NOT_AVAILABLE, "ShapeCAD"), refused.getMessage());

		// 12706 ^ 4 is 12710, the value SavingTest names RAISED.
		engine.setVMethods(12706 ^ 4);
		ShapeCAD cad = new ShapeCAD(owner, true, 40, 30, 120, 80, "", "plan.dxf", new String[0], true) {
			@Override public boolean onClick(double x, double y) { return click(); }
		};
		assertDrawnAsHit(cad, true);
	}
}
