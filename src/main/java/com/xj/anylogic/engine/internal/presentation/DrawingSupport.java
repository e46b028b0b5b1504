package com.xj.anylogic.engine.internal.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.support.ErrorReporter;
import com.xj.anylogic.engine.presentation.Panel;
import com.xj.anylogic.engine.presentation.ShapeControl;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.SwingConstants;

/**
 * Drawing and hit tests of the presentation shapes, for the shape classes, UtilitiesDrawing and
 * the charts.
 * <p>
 * A shape is drawn in the frame of the given transform, moved to (x, y), rotated by the rotation
 * (radians, clockwise on screen) and scaled; the hit tests take points in that local frame (see
 * {@link #toLocalX}). Local geometry: rectangles, images and CAD frames span (0, 0) to
 * (width, height); ovals and arcs are centred on the origin; arc angles are in radians, counted
 * counterclockwise on screen from the x axis; text has its first baseline on the origin and is
 * aligned by {@link SwingConstants#LEFT}, {@link SwingConstants#CENTER} (0) or
 * {@link SwingConstants#RIGHT}. Line styles: 0 solid, 1 dotted, 2 dashed.
 * <p>
 * Two call forms exist for several shapes: the shape form takes the shape's scale (x, y) and a
 * {@code float} line width in local units; the form behind UtilitiesDrawing takes a scale factor
 * (pixels per presentation unit, so that the line width is in pixels) and an opacity.
 * <p>
 * CAD drawings are a stand-in: there is no CAD renderer, {@link #drawCAD} draws a labelled frame.
 */
public final class DrawingSupport {

    /**
     * Style 0 (solid) needs no constant, because any other value falls to the default in stroke.
     */
    private static final int LINE_STYLE_DOTTED = 1;
    private static final int LINE_STYLE_DASHED = 2;

    private static final BasicStroke DEFAULT_STROKE = new BasicStroke(1f);
    /**
     * A width of 0 draws the thinnest line the device can show.
     */
    private static final BasicStroke THINNEST_STROKE = new BasicStroke(0f);
    /** Points within 3 local units of a polyline's segments hit it. */
    private static final BasicStroke PICK_STROKE = new BasicStroke(6f);

    private DrawingSupport() {
    }

    // fonts and strokes

    /**
     * Returns the font size adjusted to the screen resolution (sizes are meant for 96 dpi).
     *
     * @throws java.awt.HeadlessException when there is no screen
     */
    public static int getAdjustedFontSize(int fontSize) {
        // A 12 point size at 144 dpi becomes 18.
        return Math.round(fontSize * Toolkit.getDefaultToolkit().getScreenResolution() / 96f);
    }

    public static BasicStroke getDefaultStroke() {
        return DEFAULT_STROKE;
    }

    public static BasicStroke getThinnestStroke() {
        return THINNEST_STROKE;
    }

    /** Makes the area fully transparent. */
    public static void clear(Graphics2D g, int x, int y, int width, int height) {
        Composite composite = g.getComposite();
        // The Clear composite makes the pixels transparent whatever the colour. It is restored so
        // that later drawing blends normally.
        g.setComposite(AlphaComposite.Clear);
        g.fillRect(x, y, width, height);
        g.setComposite(composite);
    }

    /**
     * Places a model control: its component gets the panel bounds of the control's rectangle
     * through the panel's control manager (the component cannot be rotated).
     */
    public static void drawControl(Panel panel, Graphics2D g, AffineTransform transform, ShapeControl control) {
        // getBounds rounds outward to whole pixels. Under a rotation, the bounds are the box
        // around the rotated rectangle.
        Rectangle bounds = transform.createTransformedShape(
                new Rectangle2D.Double(control.getX(), control.getY(), control.width, control.height)).getBounds();
        panel.getShapeControlManager().confirmControl(control, bounds.x, bounds.y, bounds.width, bounds.height);
    }

    // coordinates

    /**
     * Returns the x coordinate of point (px, py) in the local frame of a shape at (x, y) with
     * the given rotation and x scale.
     */
    public static double toLocalX(double px, double py, double x, double y, double rotation, double scaleX) {
        // This undoes the placement: subtract the position, rotate back and divide by the scale.
        // For a shape at (0, 0) rotated by π/2, the point (0, 5) is at local (5, 0). A scale of 0
        // gives an infinite or NaN coordinate.
        return ((px - x) * Math.cos(rotation) + (py - y) * Math.sin(rotation)) / scaleX;
    }

    /**
     * Returns the y coordinate of point (px, py) in the local frame of a shape at (x, y) with
     * the given rotation and y scale.
     */
    public static double toLocalY(double px, double py, double x, double y, double rotation, double scaleY) {
        return ((py - y) * Math.cos(rotation) - (px - x) * Math.sin(rotation)) / scaleY;
    }

    /** Returns x of point (pX, pY) rotated, scaled and then moved by offsetX. */
    public static double transformX(double pX, double pY, double sinA, double cosA, double scaleFactor, double offsetX) {
        // sinA and cosA must be of the same angle. For an angle of π/2 and scale 2, the point (1,
        // 0) goes to (offsetX, offsetY + 2).
        return offsetX + scaleFactor * (pX * cosA - pY * sinA);
    }

    /** Returns y of point (pX, pY) rotated, scaled and then moved by offsetY. */
    public static double transformY(double pX, double pY, double sinA, double cosA, double scaleFactor, double offsetY) {
        return offsetY + scaleFactor * (pX * sinA + pY * cosA);
    }

    // hit tests (local coordinates)

    public static boolean rectangleContains(double x, double y, double width, double height) {
        // The left and top edges are inside and the right and bottom edges are not. A negative
        // size contains nothing.
        return new Rectangle2D.Double(0, 0, width, height).contains(x, y);
    }

    public static boolean roundedRectangleContains(double x, double y, double width, double height, double radius) {
        return roundedRectangle(width, height, radius).contains(x, y);
    }

    public static boolean ovalContains(double x, double y, double width, double height) {
        return oval(width, height).contains(x, y);
    }

    /** Tests the sector (pie) of the arc. */
    public static boolean arcContains(double x, double y, double width, double height, double start, double extent) {
        return arc(width, height, start, extent, Arc2D.PIE).contains(x, y);
    }

    /**
     * Tests the area the points enclose and a narrow band along the segments.
     */
    public static boolean polyLineContains(double x, double y, int pointCount, double[] xs, double[] ys) {
        Path2D path = polyLine(pointCount, xs, ys, false);
        // For contains, an open path counts as closed by a segment from its last point to its
        // first.
        return path.contains(x, y) || PICK_STROKE.createStrokedShape(path).contains(x, y);
    }

    /**
     * Tests the area the smooth curve through the points encloses and a narrow band along it, the
     * curve {@link #drawCurve} draws.
     */
    public static boolean curveContains(double x, double y, int pointCount, double[] xs, double[] ys, boolean closed,
            boolean manualControlPoints) {
        Path2D path = curve(pointCount, xs, ys, closed, manualControlPoints, true);
        return path.contains(x, y) || PICK_STROKE.createStrokedShape(path).contains(x, y);
    }

    public static boolean textContains(double x, double y, String text, Font font, int alignment) {
        // The limit of -1 keeps trailing empty lines, so there is always one more line than there
        // are '\n'.
        String[] lines = text.split("\n", -1);
        FontRenderContext frc = PresentationStyle.fontRenderContext.get();
        // One line height, measured on the whole text, spaces every line, as drawText does.
        double lineHeight = font.getLineMetrics(text, frc).getHeight();
        for (int i = 0; i < lines.length; i++) {
            Rectangle2D bounds = font.getStringBounds(lines[i], frc);
            // The bounds are relative to the baseline. They are moved by the alignment and by i
            // line heights exactly as drawText places the lines, so the test and the drawing must
            // change together.
            bounds.setRect(bounds.getX() + alignOffset(bounds.getWidth(), alignment),
                    bounds.getY() + i * lineHeight, bounds.getWidth(), bounds.getHeight());
            if (bounds.contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    // drawing, shape form

    public static void drawRectangle(Graphics2D g, AffineTransform transform, double x, double y, double rotation,
            double scaleX, double scaleY, Color fillColor, Color lineColor, double width, double height,
            float lineWidth, int lineStyle) {
        Shape shape = new Rectangle2D.Double(0, 0, width, height);
        render(g, transform, x, y, rotation, scaleX, scaleY, shape, shape, fillColor, lineColor, 1, lineWidth, lineStyle);
    }

    public static void drawRoundedRectangle(Graphics2D g, AffineTransform transform, double x, double y, double rotation,
            double scaleX, double scaleY, Color fillColor, Color lineColor, double width, double height, double radius,
            float lineWidth, int lineStyle) {
        Shape shape = roundedRectangle(width, height, radius);
        render(g, transform, x, y, rotation, scaleX, scaleY, shape, shape, fillColor, lineColor, 1, lineWidth, lineStyle);
    }

    public static void drawOval(Graphics2D g, AffineTransform transform, double x, double y, double rotation,
            double scaleX, double scaleY, Color fillColor, Color lineColor, double width, double height,
            float lineWidth, int lineStyle) {
        Shape shape = oval(width, height);
        render(g, transform, x, y, rotation, scaleX, scaleY, shape, shape, fillColor, lineColor, 1, lineWidth, lineStyle);
    }

    /** The sector is filled; the outline is the curved part only. */
    public static void drawArc(Graphics2D g, AffineTransform transform, double x, double y, double rotation,
            double scaleX, double scaleY, Color fillColor, Color lineColor, double width, double height,
            double start, double extent, float lineWidth, int lineStyle) {
        // The sector is filled but only the open arc is outlined, so the radii are not stroked.
        render(g, transform, x, y, rotation, scaleX, scaleY, arc(width, height, start, extent, Arc2D.PIE),
                arc(width, height, start, extent, Arc2D.OPEN), fillColor, lineColor, 1, lineWidth, lineStyle);
    }

    public static void drawPolyLine(Graphics2D g, AffineTransform transform, double x, double y, double rotation,
            double scaleX, double scaleY, Color fillColor, Color lineColor, int pointCount, double[] xs, double[] ys,
            boolean closed, float lineWidth, int lineStyle) {
        Shape shape = polyLine(pointCount, xs, ys, closed);
        render(g, transform, x, y, rotation, scaleX, scaleY, shape, shape, fillColor, lineColor, 1, lineWidth, lineStyle);
    }

    /**
     * Draws a smooth curve through the points or, with manual control points, a Bezier curve
     * whose points run anchor, control, control, anchor and so on. Transparency 0 is opaque, 1
     * invisible.
     */
    public static void drawCurve(Graphics2D g, AffineTransform transform, double x, double y, double rotation,
            double scaleX, double scaleY, Color fillColor, Color lineColor, float lineWidth, boolean manualControlPoints,
            double[] xs, double[] ys, boolean closed, float transparency, int lineStyle) {
        // Only as many points as both arrays hold are used. A transparency of 0.25 becomes an
        // opacity of 0.75.
        Shape shape = curve(Math.min(xs.length, ys.length), xs, ys, closed, manualControlPoints, true);
        render(g, transform, x, y, rotation, scaleX, scaleY, shape, shape, fillColor, lineColor, 1 - transparency,
                lineWidth, lineStyle);
    }

    /**
     * Draws text (lines split at '\n').
     */
    public static void drawText(Graphics2D g, AffineTransform transform, double x, double y, double rotation,
            double scaleX, double scaleY, Color color, String text, Font font, int alignment) {
        Graphics2D g2 = frame(g, transform, x, y, rotation, 1);
        try {
            // Here the scale applies to g2, so the font grows with the shape as well.
            g2.scale(scaleX, scaleY);
            g2.setColor(color);
            g2.setFont(font);
            String[] lines = text.split("\n", -1);
            FontRenderContext frc = PresentationStyle.fontRenderContext.get();
            double lineHeight = font.getLineMetrics(text, frc).getHeight();
            for (int i = 0; i < lines.length; i++) {
                double width = font.getStringBounds(lines[i], frc).getWidth();
                // Centred text 40 wide starts at -20.
                g2.drawString(lines[i], (float) alignOffset(width, alignment), (float) (i * lineHeight));
            }
        } finally {
            g2.dispose();
        }
    }

    // drawing, UtilitiesDrawing form

    public static void drawRectangle(Graphics2D g, AffineTransform transform, double x, double y, double rotation,
            double width, double height, Color fillColor, Color lineColor, double scaleFactor, double opacity,
            double lineWidthPixels, int lineStyle) {
        Shape shape = new Rectangle2D.Double(0, 0, width, height);
        // The geometry is drawn at scale 1. A 2 pixel line at scale factor 4 is 0.5 local units,
        // which is 2 pixels when the transform scales by 4.
        render(g, transform, x, y, rotation, 1, 1, shape, shape, fillColor, lineColor, opacity,
                lineWidthPixels / scaleFactor, lineStyle);
    }

    public static void drawRoundedRectangle(Graphics2D g, AffineTransform transform, double x, double y, double rotation,
            double width, double height, Color fillColor, Color lineColor, double scaleFactor, double opacity,
            double lineWidthPixels, double radius, int lineStyle) {
        Shape shape = roundedRectangle(width, height, radius);
        render(g, transform, x, y, rotation, 1, 1, shape, shape, fillColor, lineColor, opacity,
                lineWidthPixels / scaleFactor, lineStyle);
    }

    public static void drawOval(Graphics2D g, AffineTransform transform, double x, double y, double rotation,
            double width, double height, Color fillColor, Color lineColor, double scaleFactor, double opacity,
            double lineWidthPixels, int lineStyle) {
        Shape shape = oval(width, height);
        render(g, transform, x, y, rotation, 1, 1, shape, shape, fillColor, lineColor, opacity,
                lineWidthPixels / scaleFactor, lineStyle);
    }

    public static void drawArc(Graphics2D g, AffineTransform transform, double x, double y, double rotation,
            double width, double height, Color fillColor, Color lineColor, double scaleFactor, double opacity,
            double lineWidthPixels, double start, double extent, int lineStyle) {
        render(g, transform, x, y, rotation, 1, 1, arc(width, height, start, extent, Arc2D.PIE),
                arc(width, height, start, extent, Arc2D.OPEN), fillColor, lineColor, opacity,
                lineWidthPixels / scaleFactor, lineStyle);
    }

    /** The line is rotated about its first point. */
    public static void drawLine(Graphics2D g, AffineTransform transform, double x1, double y1, double x2, double y2,
            double rotation, Color color, double scaleFactor, double opacity, double lineWidthPixels, int lineStyle) {
        // The line starts at the origin and is placed at (x1, y1), so the rotation turns it about
        // its first point.
        Shape line = new Line2D.Double(0, 0, x2 - x1, y2 - y1);
        render(g, transform, x1, y1, rotation, 1, 1, line, line, null, color, opacity,
                lineWidthPixels / scaleFactor, lineStyle);
    }

    /** Fills the one device pixel the point falls on. */
    public static void drawPixel(Graphics2D g, AffineTransform transform, double x, double y, Color color) {
        // The point is transformed here and filled with an identity transform, so it stays one
        // device pixel at any scale. floor, rather than a cast, sends -0.5 to -1 instead of 0.
        Point2D p = transform.transform(new Point2D.Double(x, y), null);
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setTransform(new AffineTransform());
            g2.setColor(color);
            g2.fillRect((int) Math.floor(p.getX()), (int) Math.floor(p.getY()), 1, 1);
        } finally {
            g2.dispose();
        }
    }

    /** The points are relative to (offsetX + x, offsetY + y); the line width is in local units. */
    public static void drawPolyLine(Graphics2D g, AffineTransform transform, double offsetX, double offsetY,
            double x, double y, double rotation, Color fillColor, Color lineColor, int pointCount, double[] xs,
            double[] ys, boolean closed, double lineWidth, int lineStyle) {
        Shape shape = polyLine(pointCount, xs, ys, closed);
        render(g, transform, offsetX + x, offsetY + y, rotation, 1, 1, shape, shape, fillColor, lineColor, 1,
                lineWidth, lineStyle);
    }

    /**
     * The points are relative to (x + offsetX, y + offsetY); the line width is in local units.
     * A smooth degree of 0 or less draws straight segments.
     */
    public static void drawCurve(Graphics2D g, AffineTransform transform, double x, double y, double rotation,
            double offsetX, double offsetY, Color fillColor, Color lineColor, int pointCount, boolean closed,
            double[] xs, double[] ys, boolean globallyClosed, double lineWidth, int smoothDegree) {
        // Either flag closes the curve. Control points are never manual here, and the line is
        // always solid.
        Shape shape = curve(pointCount, xs, ys, closed || globallyClosed, false, smoothDegree > 0);
        render(g, transform, x + offsetX, y + offsetY, rotation, 1, 1, shape, shape, fillColor, lineColor, 1,
                lineWidth, 0);
    }

    /**
     * Draws a model image stretched over width x height. The image is found by
     * {@link ErrorReporter#resolveResource} and kept in the panel's image cache; a missing or
     * unreadable one draws nothing.
     */
    public static void drawImage(Panel panel, Graphics2D g, AffineTransform transform, double x, double y,
            double rotation, double scaleFactor, double width, double height, double opacity, Presentable presentable,
            String base, String path) {
        Image image = loadImage(panel, presentable, base, path);
        if (image == null) {
            return;
        }
        Graphics2D g2 = frame(g, transform, x, y, rotation, opacity);
        try {
            // The scale stretches the image's own size to width by height, so a 50 pixel image
            // drawn 100 wide is doubled.
            g2.scale(width / image.getWidth(null), height / image.getHeight(null));
            g2.drawImage(image, 0, 0, null);
        } finally {
            g2.dispose();
        }
    }

    /**
     * There is no CAD renderer in this engine: the area the model's CAD file would fill is drawn
     * as a plain frame labelled with the file name (on white if fillBackground); the scene texts
     * are not shown.
     */
    public static void drawCAD(Panel panel, Graphics2D g, AffineTransform transform, double x, double y,
            double rotation, double scaleFactor, double width, double height, double opacity, Presentable presentable,
            String base, String path, String[] texts, boolean fillBackground) {
        Graphics2D g2 = frame(g, transform, x, y, rotation, opacity);
        try {
            Rectangle2D box = new Rectangle2D.Double(0, 0, width, height);
            if (fillBackground) {
                g2.setColor(Color.WHITE);
                g2.fill(box);
            }
            g2.setColor(Color.GRAY);
            // The stroke is one pixel wide when the transform scales by scaleFactor.
            g2.setStroke(new BasicStroke((float) (1 / scaleFactor)));
            g2.draw(box);
            // The clip cuts the file name at the frame.
            g2.clip(box);
            g2.setFont(PresentationStyle.getDefaultFont());
            // The baseline sits at the ascent plus 2, so the top of the text is 2 units inside the
            // frame.
            g2.drawString(path, 2f, g2.getFontMetrics().getAscent() + 2f);
        } finally {
            g2.dispose();
        }
    }

    // helpers

    /** Returns a copy of g drawing in the given frame, moved to (x, y), rotated and faded. */
    private static Graphics2D frame(Graphics2D g, AffineTransform transform, double x, double y, double rotation,
            double opacity) {
        // Changes go to a copy, so g's transform, composite and colour are left untouched. Every
        // caller disposes the copy in a finally block.
        Graphics2D g2 = (Graphics2D) g.create();
        // The given transform replaces g's own; it is not appended to it.
        g2.setTransform(transform);
        g2.translate(x, y);
        g2.rotate(rotation);
        // At opacity 1 or above, g's composite is kept. getInstance rejects an alpha below 0.
        if (opacity < 1) {
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) opacity));
        }
        return g2;
    }

    /**
     * Fills and outlines a local shape; the scale applies to the geometry, not to the line
     * width. A null color is not painted.
     */
    private static void render(Graphics2D g, AffineTransform transform, double x, double y, double rotation,
            double scaleX, double scaleY, Shape fillShape, Shape lineShape, Color fillColor, Color lineColor,
            double opacity, double lineWidth, int lineStyle) {
        Graphics2D g2 = frame(g, transform, x, y, rotation, opacity);
        try {
            AffineTransform scale = AffineTransform.getScaleInstance(scaleX, scaleY);
            if (fillColor != null) {
                g2.setColor(fillColor);
                g2.fill(scale.createTransformedShape(fillShape));
            }
            if (lineColor != null) {
                g2.setColor(lineColor);
                g2.setStroke(stroke(lineWidth, lineStyle));
                g2.draw(scale.createTransformedShape(lineShape));
            }
        } finally {
            g2.dispose();
        }
    }

    private static BasicStroke stroke(double lineWidth, int lineStyle) {
        float width = (float) lineWidth;
        // The dash unit is at least 1, so thin lines still show their pattern. Width 0 draws dots
        // 1 on and 2 off, and dashes 4 on and 2 off.
        float unit = Math.max(width, 1f);
        switch (lineStyle) {
            case LINE_STYLE_DOTTED:
                return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
                        new float[] {unit, 2 * unit}, 0f);
            case LINE_STYLE_DASHED:
                return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
                        new float[] {4 * unit, 2 * unit}, 0f);
            default:
                return new BasicStroke(width);
        }
    }

    private static double alignOffset(double textWidth, int alignment) {
        switch (alignment) {
            case SwingConstants.CENTER:
                return -textWidth / 2;
            case SwingConstants.RIGHT:
                return -textWidth;
            // LEFT and any unknown alignment start the text at the origin.
            default:
                return 0;
        }
    }

    private static Shape roundedRectangle(double width, double height, double radius) {
        // RoundRectangle2D takes the corner's arc width and height, which are twice the radius.
        return new RoundRectangle2D.Double(0, 0, width, height, 2 * radius, 2 * radius);
    }

    private static Shape oval(double width, double height) {
        return new Ellipse2D.Double(-width / 2, -height / 2, width, height);
    }

    private static Shape arc(double width, double height, double start, double extent, int type) {
        // Arc2D takes degrees. For an oval that is not a circle, 45° always points to the corner
        // of the bounding box.
        return new Arc2D.Double(-width / 2, -height / 2, width, height, Math.toDegrees(start),
                Math.toDegrees(extent), type);
    }

    private static Path2D polyLine(int pointCount, double[] xs, double[] ys, boolean closed) {
        Path2D path = new Path2D.Double();
        for (int i = 0; i < pointCount; i++) {
            // Only pointCount points are used, and 0 points give an empty path.
            if (i == 0) {
                path.moveTo(xs[i], ys[i]);
            } else {
                path.lineTo(xs[i], ys[i]);
            }
        }
        // closePath needs a current point, which an empty path lacks.
        if (closed && pointCount > 0) {
            path.closePath();
        }
        return path;
    }

    /**
     * Builds a curve through the points: a Catmull-Rom spline (as cubic Bezier segments), the
     * given Bezier segments when the control points are manual, or straight segments when not
     * smooth.
     */
    private static Path2D curve(int pointCount, double[] xs, double[] ys, boolean closed,
            boolean manualControlPoints, boolean smooth) {
        // Two points span no Bezier segment, and a spline through them would be straight anyway.
        if (!smooth || pointCount < 3) {
            return polyLine(pointCount, xs, ys, closed);
        }
        Path2D path = new Path2D.Double();
        path.moveTo(xs[0], ys[0]);
        if (manualControlPoints) {
            // anchor, control, control, anchor, ...; a closed curve may end with two controls
            for (int i = 1; i + 2 < pointCount || closed && i + 1 < pointCount; i += 3) {
                int end = (i + 2) % pointCount;
                path.curveTo(xs[i], ys[i], xs[i + 1], ys[i + 1], xs[end], ys[end]);
            }
        } else {
            // A closed curve gets one more segment, from the last point back to the first.
            int segments = closed ? pointCount : pointCount - 1;
            for (int i = 0; i < segments; i++) {
                // Closed curves take their neighbours around the ends. Open ones repeat the end
                // point, so the end tangents follow the first and last segments.
                int p0 = closed ? (i - 1 + pointCount) % pointCount : Math.max(i - 1, 0);
                int p2 = (i + 1) % pointCount;
                int p3 = closed ? (i + 2) % pointCount : Math.min(i + 2, pointCount - 1);
                // Catmull-Rom to Bezier: the controls are at P1 + (P2 - P0) / 6 and P2 - (P3 - P1)
                // / 6. For x values 0, 1, 2, 3, the middle segment's controls are at 1.33 and
                // 1.67.
                path.curveTo(xs[i] + (xs[p2] - xs[p0]) / 6, ys[i] + (ys[p2] - ys[p0]) / 6,
                        xs[p2] - (xs[p3] - xs[i]) / 6, ys[p2] - (ys[p3] - ys[i]) / 6, xs[p2], ys[p2]);
            }
        }
        // The last segment already ends at point 0. closePath makes the outline join there instead
        // of ending in two caps.
        if (closed) {
            path.closePath();
        }
        return path;
    }

    /** Returns the image from the panel's cache, which reads it on first use, or null. */
    private static Image loadImage(Panel panel, Presentable presentable, String base, String path) {
        Object source = ErrorReporter.resolveResource(presentable, base, path);
        // A resource that cannot be resolved gives null, and drawImage then draws nothing.
        return source == null ? null : panel.getImageCache().get(source);
    }
}
