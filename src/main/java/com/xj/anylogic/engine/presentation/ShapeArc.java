/*
 * Extends the oval shape with a start angle and a sweep angle, both in radians, and keeps the
 * oval's position, size, rotation, scale, colors and stroke. Click and containment tests first map
 * the point into the shape's rotated and scaled local frame through DrawingSupport, then test it
 * against the arc section. Drawing hands every field to DrawingSupport.drawArc.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.presentation.DrawingSupport;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * Arc shape. Arc is a section of an ellipse.
 */
public class ShapeArc extends ShapeOval {

    private static final long serialVersionUID = 5572144571178867357L;

    private double angleStart = 0.0D;
    /**
     * The default arc starts at 0 and sweeps a quarter turn (π/2, about 1.571 radians).
     */
    private double angle      = Math.PI / 2D;

    /**
     * Creates a new empty arc.
     */
    public ShapeArc() {}

    /**
     * Creates a new arc.
     */
    public ShapeArc(boolean clickable, double x, double y, double rotation, Color fillColor, Color lineColor, double width, double height,
                    double angleStart, double angle, double strokeThickness, int strokeStyle) {
        this.clickable = clickable;
        this.x = x;
        this.y = y;
        this.rotation = rotation;
        this.fillColor = fillColor;
        this.lineColor = lineColor;
        this.width = width;
        this.height = height;
        this.angleStart = angleStart;
        this.angle = angle;
        // The stroke thickness is narrowed from double to float.
        this.lineWidth = (float) strokeThickness;
        this.lineStyle = strokeStyle;
    }

    /**
     * @see #getAngleStart()
     */
    public void setAngleStart(double angleStart) {
        this.angleStart = angleStart;
    }

    /**
     * Returns arc start angle in radians.
     */
    public double getAngleStart() {
        return angleStart;
    }

    /**
     * @see #getAngle()
     */
    public void setAngle(double angle) {
        this.angle = angle;
    }

    /**
     * Returns arc angle in radians.
     */
    public double getAngle() {
        return angle;
    }

    @Override
    public boolean onClickAt(double x, double y, boolean zoomed) {
        // When canHandleClick rejects the click for this zoom state, false is returned and the
        // click is not consumed.
        if (!canHandleClick(zoomed)) {
            return false;
        }

        // Each local coordinate depends on both input coordinates and the rotation, but only on
        // its own axis scale.
        double localX = DrawingSupport.toLocalX(x, y, this.x, this.y, rotation, scaleX);
        double localY = DrawingSupport.toLocalY(x, y, this.x, this.y, rotation, scaleY);
        if (DrawingSupport.arcContains(localX, localY, width, height, angleStart, angle)) {
            // onClick receives the local coordinates, not the panel coordinates.
            return onClick(localX, localY);
        }
        return false;
    }

    @Override
    public boolean contains(double x, double y) {
        // Unlike onClickAt, this test skips the canHandleClick check and only tests geometry.
        double localX = DrawingSupport.toLocalX(x, y, this.x, this.y, rotation, scaleX);
        double localY = DrawingSupport.toLocalY(x, y, this.x, this.y, rotation, scaleY);
        return DrawingSupport.arcContains(localX, localY, width, height, angleStart, angle);
    }

    @Override
    public void draw(Panel panel, Graphics2D g, AffineTransform transform, boolean zoomed) {
        if (!isRenderable(zoomed)) {
            return;
        }

        DrawingSupport.drawArc(g, transform, x, y, rotation, scaleX, scaleY, fillColor, lineColor, width, height, angleStart, angle, lineWidth, lineStyle);
    }

    @Override
    public final ShapeArc clone() {
        // Declaring clone final narrows the return type so callers get a ShapeArc without a cast.
        return (ShapeArc) super.clone();
    }
}
