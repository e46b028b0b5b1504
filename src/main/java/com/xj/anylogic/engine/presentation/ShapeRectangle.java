package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.presentation.DrawingSupport;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * Simple rectangle shape.
 * 
 */
public class ShapeRectangle extends ShapeLineFill {

	private static final long serialVersionUID = 273402989619174572L;

	/**
	 * Rectangle width.
	 */
	protected double width = 50D;
	/**
	 * Rectangle height.
	 */
	protected double height = 50D;

	/**
	 * Creates a new rectangle shape.
	 */
	public ShapeRectangle() {
	}

	/**
	 * Creates a new rectangle shape with given parameter values.
	 * @param visible  indicates whether shape is visible or not.
	 * @param x  horizontal translation of this shape origin.
	 * @param y  vertical translation of this shape origin.
	 * @param rotation  rotation angle of this shape.
	 * @param fillColor  shape fill color.
	 * @param lineColor  shape border color.
	 * @param width  rectangle's width.
	 * @param height  rectangle's height.
	 * @param lineWidth  line width.
	 * @param lineStyle  border line style.
	 */
	public ShapeRectangle(boolean visible, double x, double y, double rotation, Color fillColor, Color lineColor, double width, double height, double lineWidth, int lineStyle) {
		// The width and height fields default to 50 x 50, which the no-argument constructor keeps.
		this.visible = visible;
		this.x = x;
		this.y = y;
		this.rotation = rotation;
		this.fillColor = fillColor;
		this.lineColor = lineColor;
		this.width = width;
		this.height = height;
		// The line width is narrowed to float.
		this.lineWidth = (float) lineWidth;
		this.lineStyle = lineStyle;
	}
	
	/**
	 * Sets a new width for this rectangle.
	 * @param width  A new width for the rectangle.
	 */
	public void setWidth(double width) {
		this.width = width;
	}
	
	/**
	 * Returns the width.
	 * @return A width of the rectangle's bounding box.
	 */
	public double getWidth() {
		return width;
	}
	
	/**
	 * Sets a new height for this rectangle.
	 * @param height  A new height for the rectangle.
	 */
	public void setHeight(double height) {
		this.height = height;
	}
	
	/**
	 * Returns the height.
	 * @return A height of the rectangle's bounding box.
	 */
	public double getHeight() {
		return height;
	}

	/**
	 * Sets a new rectangle width and height.
	 * @param width  A new width for the rectangle.
	 * @param height  A new height for the rectangle.
	 */
	public void setSize(double width, double height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public boolean onClickAt(double clickX, double clickY, boolean executeOnlyIfUnlocked) {
		if(canHandleClick(executeOnlyIfUnlocked)) {
			// The click is converted into the shape's local frame before being tested against
			// width and height.
			double localClickX = DrawingSupport.toLocalX(clickX, clickY, x, y, rotation, scaleX);
			double localClickY = DrawingSupport.toLocalY(clickX, clickY, x, y, rotation, scaleY);
			if(DrawingSupport.rectangleContains(localClickX, localClickY, width, height)) {
				// onClick receives local coordinates, not the original click coordinates.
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
		
		return DrawingSupport.rectangleContains(localClickX, localClickY, this.width, this.height);
	}

	@Override
	public void draw(Panel drawer, Graphics2D graphics, AffineTransform frameTransform, boolean selected) {
		// Nothing is drawn unless isRenderable(selected) allows it.
		if(isRenderable(selected)){
			DrawingSupport.drawRectangle(graphics, frameTransform, x, y, rotation, scaleX, scaleY, 
					fillColor, lineColor, width, height, lineWidth, lineStyle);
		}
	}

	@Override
	public ShapeRectangle clone() {
		return (ShapeRectangle)super.clone();
	}

}
