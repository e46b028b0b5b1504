/*
 * An ellipse shape whose width and height are 50 unless set, and which leaves hit tests and
 * painting to DrawingSupport. Both onClickAt and contains pass the given point, together with the
 * shape's position, rotation and scale, through toLocalX and toLocalY, and test the results with
 * ovalContains. onClickAt first asks canHandleClick about the mode and then hands the converted
 * coordinates on to onClick.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.presentation.DrawingSupport;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * Ellipse of the given width and height.
 */
public class ShapeOval extends ShapeLineFill {

    private static final long serialVersionUID = -1370532950913012472L;

    protected double width = 50;
    protected double height = 50;

    /**
     * Creates a new empty oval.
     */
    public ShapeOval() {}

    /**
     * Creates a new oval.
     */
    public ShapeOval(boolean clickable, double x, double y, double rotation, Color fillColor, Color lineColor, double width, double height,
                     double lineWidth, int lineStyle) {
        this.clickable = clickable;
        this.x = x;
        this.y = y;
        this.rotation = rotation;
        this.fillColor = fillColor;
        this.lineColor = lineColor;
        this.width = width;
        this.height = height;
        this.lineWidth = (float) lineWidth;
        this.lineStyle = lineStyle;
    }

    @Override
    public boolean onClickAt(double x, double y, boolean mode) {
        if (!canHandleClick(mode)) {
            return false;
        }
        double localX = DrawingSupport.toLocalX(x, y, this.x, this.y, rotation, scaleX);
        double localY = DrawingSupport.toLocalY(x, y, this.x, this.y, rotation, scaleY);
        // A click outside the oval returns false without calling onClick.
        if (DrawingSupport.ovalContains(localX, localY, width, height)) {
            return onClick(localX, localY);
        }
        return false;
    }

    @Override
    public boolean contains(double x, double y) {
        double localX = DrawingSupport.toLocalX(x, y, this.x, this.y, rotation, scaleX);
        double localY = DrawingSupport.toLocalY(x, y, this.x, this.y, rotation, scaleY);
        return DrawingSupport.ovalContains(localX, localY, width, height);
    }

    @Override
    public void draw(Panel panel, Graphics2D g, AffineTransform transform, boolean mode) {
        // Nothing is painted when isRenderable rejects the mode.
        if (!isRenderable(mode)) {
            return;
        }
        DrawingSupport.drawOval(g, transform, x, y, rotation, scaleX, scaleY, fillColor, lineColor, width, height, lineWidth, lineStyle);
    }

    @Override
    public ShapeOval clone() {
        // Narrows the return type, so callers get a ShapeOval without a cast.
        return (ShapeOval) super.clone();
    }
}
