package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.presentation.DrawingSupport;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * A polyline shape.
 * 
 */
public class ShapePolyLine extends ShapeMultiplePoints {

	private static final long serialVersionUID = 8128094320579191353L;

	/**
	 * Creates a new polyline shape.
	 */
	public ShapePolyLine() {}

	/**
	 * Creates a new polyline shape with given parameter values.
	 * @param visible  indicates whether shape is visible or not.
	 * @param x  horizontal translation of this shape origin.
	 * @param y  vertical translation of this shape origin.
	 * @param fillColor  shape's fill color.
	 * @param lineColor  shape's border color.
	 * @param pointCount  number of coordinates.
	 * @param xs  local X coordinates.
	 * @param ys  local Y coordinates.
	 * @param closed  whether polyline is closed or not.
	 * @param lineWidth  width of shape border.
	 * @param lineStyle  border line style.
	 */
	public ShapePolyLine(boolean visible, double x, double y, Color fillColor, Color lineColor,
			int pointCount, double[] xs, double[] ys, boolean closed, double lineWidth, int lineStyle) {
		this.visible = visible;
		this.x = x;
		this.y = y;
		this.fillColor = fillColor;
		this.lineColor = lineColor;
		this.pointCount = pointCount;
		// The arrays are kept by reference, not copied, so later changes the caller makes to xs or
		// ys change this shape. Only the first pointCount entries are read.
		this.pointsX = xs;
		this.pointsY = ys;
		this.closed = closed;
		this.lineWidth = (float) lineWidth;
		this.lineStyle = lineStyle;
	}
	
	/**
	 * Returns polyline length.
	 * @return  length.
	 */
	public double length() {
		double sum = 0.0D;
		// Adds up the segments between consecutive points; with zero or one point the loop does
		// nothing. For example, points (0,0), (3,4), (3,10) give 5 + 6 = 11.
		for(int i = 1; i < pointCount; ++i) {
			double dx = pointsX[i] - pointsX[i-1];
			double dy = pointsY[i] - pointsY[i-1];
			sum += Math.sqrt(dx * dx + dy * dy);
		}
		// add distance between first and last point in case polyline is closed
		if(closed && pointCount > 0) {
			double dx = pointsX[pointCount-1] - pointsX[0];
			double dy = pointsY[pointCount-1] - pointsY[0];
			sum += Math.sqrt(dx * dx + dy * dy);
		}
		
		return sum;
	}

	@Override
	public boolean onClickAt(double clickX, double clickY, boolean executeOnlyIfUnlocked) {
		if(canHandleClick(executeOnlyIfUnlocked)) {
			// The click is converted into the shape's local frame, the one pointsX and pointsY are
			// given in, before the hit test.
			double localClickX = DrawingSupport.toLocalX(clickX, clickY, x, y, rotation, scaleX);
			double localClickY = DrawingSupport.toLocalY(clickX, clickY, x, y, rotation, scaleY);
			if(DrawingSupport.polyLineContains(localClickX, localClickY, pointCount, pointsX, pointsY)) {
				// onClick receives the local coordinates, not the original click coordinates.
				return onClick(localClickX, localClickY);
			}
		}
		return false;
	}

	@Override
	public boolean contains(double x, double y) {
		// The parameters shadow the fields, so the shape's own position must be read through
		// this.x and this.y.
		double localClickX = DrawingSupport.toLocalX(x, y, this.x, this.y, rotation, scaleX);
		double localClickY = DrawingSupport.toLocalY(x, y, this.x, this.y, rotation, scaleY);
		
		return DrawingSupport.polyLineContains(localClickX, localClickY, pointCount, pointsX, pointsY);
	}

	@Override
	public void draw(Panel drawer, Graphics2D graphics, AffineTransform frameTransform, boolean selected) {
		if(isRenderable(selected)) {
			DrawingSupport.drawPolyLine(graphics, frameTransform, x, y, rotation, scaleX, scaleY, 
					fillColor, lineColor, pointCount, pointsX, pointsY, closed, lineWidth, lineStyle);
		}
	}
	
	@Override
	public ShapePolyLine clone() {
		return (ShapePolyLine)super.clone();
	}

}
