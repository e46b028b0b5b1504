/*
 * Polyline shape drawn and hit-tested as a curve through its points rather than as straight
 * segments. Drawing and both hit tests pass the same point arrays, closed flag and
 * manualControlPoints mode to DrawingSupport, so changing the mode changes both the rendered curve
 * and which points count as inside. Clicks and containment are tested in the shape's local frame
 * after undoing position, rotation and scale.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.presentation.DrawingSupport;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

public class ShapeCurve extends ShapePolyLine {
    
    private static final long serialVersionUID = 5801072446732149500L;

    public ShapeCurve() {
    }

    /**
     * Older signature that delegates with manualControlPoints set to false.
     */
    @Deprecated
    public ShapeCurve(boolean clickable,
          double x, double y,
          Color fillColor, Color lineColor, int lineWidth,
          double[] xPoints, double[] yPoints,
          boolean closed,
          double transparency,
          int style) {
         this(clickable, 
                 x, y, 
                 fillColor, lineColor, lineWidth,
                 false,
                 xPoints, yPoints, 
                 closed, transparency, style);
    }
    
    /**
     * The arrays are kept by reference and pointCount comes from xPoints alone, so yPoints needs
     * at least as many entries; a null xPoints throws NullPointerException here.
     */
    public ShapeCurve(boolean clickable,
                      double x, double y,
                      Color fillColor, Color lineColor, int lineWidth,
                      boolean manualControlPoints,
                      double[] xPoints, double[] yPoints,
                      boolean closed,
                      double transparency,
                      int style) {
        this.clickable = clickable;
        this.x = x;
        this.y = y;
        this.fillColor = fillColor;
        this.lineColor = lineColor;
        this.lineWidth = lineWidth;
        this.manualControlPoints = manualControlPoints;
        this.pointsX = xPoints;
        this.pointsY = yPoints;
        this.pointCount = xPoints.length;
        this.closed = closed;
        // The double transparency is narrowed to float for the renderer.
        alpha = (float)transparency;
        this.lineStyle = style;
    }

    @Override
    public boolean onClickAt(double x, double y, boolean toggle) {
        // A click counts only if the shape can handle clicks and the local point passes the
        // curve test. onClick then receives local coordinates.
        if(!canHandleClick(toggle))
            return false;
        
        double dx = DrawingSupport.toLocalX(x, y, this.x, this.y, rotation, this.scaleX);
        double dy = DrawingSupport.toLocalY(x, y, this.x, this.y, rotation, this.scaleY);

        if(DrawingSupport.curveContains(dx, dy, pointCount, pointsX, pointsY, closed, manualControlPoints))
            return onClick(dx, dy);
        
        return false;
    }

    @Override
    public boolean contains(double x, double y) {
        // Unlike onClickAt, this uses only the curve test.
        double dx = DrawingSupport.toLocalX(x, y, this.x, this.y, rotation, this.scaleX);
        double dy = DrawingSupport.toLocalY(x, y, this.x, this.y, rotation, this.scaleY);

        return DrawingSupport.curveContains(dx, dy, pointCount, pointsX, pointsY, closed, manualControlPoints);
    }

    @Override
    public void draw(Panel panel, Graphics2D g, AffineTransform tr, boolean printing) {
        if (!isRenderable(printing)) return;
        // Passes the shape's own position, rotation and scale along with the outer transform, so
        // the renderer places the curve itself.
        DrawingSupport.drawCurve(g, tr, x, y, rotation, scaleX, scaleY, fillColor, lineColor, lineWidth, manualControlPoints,
            pointsX, pointsY, closed, alpha, lineStyle);
    }
    
    /**
     * These point accessor overrides only delegate to ShapePolyLine and keep its behavior.
     */
    @Override
    public double getPointDx(int pointIdx) {
        return super.getPointDx(pointIdx);
    }
    
    @Override
    public double getPointDy(int pointIdx) {
        return super.getPointDy(pointIdx);
    }
    
    @Override
    public void setPointDx(int pointIdx, double d) {
        super.setPointDx(pointIdx, d);
    }
    
    @Override
    public void setPointDy(int pointIdx, double d) {
        super.setPointDy(pointIdx, d);
    }
    
    @Override
    public void setPoint(int pointIdx, double px, double py) {
        super.setPoint(pointIdx, px, py);
    }

    /** Transparency passed to the renderer. */
    private float alpha;

    /**
     * Instance initializers run before the constructor body wherever they appear, so the full
     * constructor's assignment replaces this false default.
     */
    private boolean manualControlPoints = false;
    
    /**
     * <p>Returns manual control points mode. </p>
     */
    public boolean isManualControlPoints() {
        return manualControlPoints;
    }

    /**
     * <p>Sets manual control points mode, which defines how the curve is rendered.</p>
     */
    public void setManualControlPoints(boolean manualControlPoints) {
        this.manualControlPoints = manualControlPoints;
    }
    
    /**
     * Narrows the result to ShapeCurve; being final, subclasses cannot change it.
     */
    @Override
    public final ShapeCurve clone() {
        return (ShapeCurve) super.clone();
    }
    
}
