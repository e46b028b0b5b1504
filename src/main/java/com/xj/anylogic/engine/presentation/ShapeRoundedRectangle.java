package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.presentation.DrawingSupport;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * Rectangle shape with rounded corners.
 * 
 */
public class ShapeRoundedRectangle extends ShapeRectangle {
	
	private static final long serialVersionUID = 4394714541615853260L;

	/**
	 * The bend radius of the rectangle's corners.
	 */
	private double radius = 10.0D;

	/**
	 * Creates a new "rounded" rectangle shape.
	 */
	public ShapeRoundedRectangle() {
	}

	/**
	 * Creates a new "rounded" rectangle shape with given parameter values.
	 * @param visible  Indicates whether shape is visible or not.
	 * @param x  Horizontal translation of this shape origin.
	 * @param y  Vertical translation of this shape origin.
	 * @param rotation  Rotation angle of this shape.
	 * @param fillColor  Shape fill color.
	 * @param lineColor  Shape border color.
	 * @param width  Rectangle's width.
	 * @param height  Rectangle's height.
	 * @param radius  Bend radius of corners.
	 * @param lineWidth  Width of shape border.
	 * @param lineStyle  Border line style.
	 */
	public ShapeRoundedRectangle(boolean visible, double x, double y, double rotation, Color fillColor, Color lineColor, double width, double height, double radius, double lineWidth, int lineStyle) {
		// The inherited width and height are set here. The radius replaces its default of 10.
		this.visible = visible;
		this.x = x;
		this.y = y;
		this.rotation = rotation;
		this.fillColor = fillColor;
		this.lineColor = lineColor;
		this.width = width;
		this.height = height;
		this.radius = radius;
		this.lineWidth = (float) lineWidth;
		this.lineStyle = lineStyle;
	}
	
	/**
	 * Sets a new radius for corners of this rectangle.
	 * @param radius  A new radius for corners of the rectangle.
	 */
	public void setRadius(double radius) {
		// The radius is stored as given. The hit tests and draw() all read this same field.
		this.radius = radius;
	}
	
	/**
	 * Returns bend radius of rectangle's corners.
	 * @return  Bend radius of rectangle's corners
	 */
	public double getRadius() {
		return radius;
	}

	@Override
	public boolean onClickAt(double clickX, double clickY, boolean executeOnlyIfUnlocked) {
		if(canHandleClick(executeOnlyIfUnlocked)) {
			// The click is converted into the shape's local frame before the rounded hit test.
			double localClickX = DrawingSupport.toLocalX(clickX, clickY, x, y, rotation, scaleX);
			double localClickY = DrawingSupport.toLocalY(clickX, clickY, x, y, rotation, scaleY);
			// Uses the same width, height and radius that draw() passes.
			if(DrawingSupport.roundedRectangleContains(localClickX, localClickY, width, height, radius)) {
				return onClick(localClickX, localClickY);
			}
		}
		// Returns false when the click cannot be handled or lands outside the shape.
		return false;
	}

	@Override
	public boolean contains(double x, double y) {
		// The parameters shadow the fields, so the shape's position is read through this.x and
		// this.y.
		double localClickX = DrawingSupport.toLocalX(x, y, this.x, this.y, rotation, scaleX);
		double localClickY = DrawingSupport.toLocalY(x, y, this.x, this.y, rotation, scaleY);
		
		return DrawingSupport.roundedRectangleContains(localClickX, localClickY, width, height, radius);
	}

	@Override
	public void draw(Panel drawer, Graphics2D graphics, AffineTransform frameTransform, boolean selected) {
		if(isRenderable(selected)){
			DrawingSupport.drawRoundedRectangle(graphics, frameTransform, x, y, rotation, scaleX, scaleY, 
					fillColor, lineColor, width, height, radius, lineWidth, lineStyle);
		}
	}
	
	@Override
	public final ShapeRoundedRectangle clone() {
		return (ShapeRoundedRectangle)super.clone();
	}

}
