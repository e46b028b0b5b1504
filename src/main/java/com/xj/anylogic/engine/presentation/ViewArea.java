package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.support.Destroyable;
import com.xj.anylogic.engine.internal.support.Messages;

import java.io.Serializable;

/**
 * Defines the navigable visible part of presentation panel with specific scale and origin.
 *
 * @see Panel
 */
public final class ViewArea implements Destroyable, Serializable {
	/**
	 * The fixed UID keeps earlier serialized view areas readable after the class changes.
	 */
	private static final long serialVersionUID = -5423071780574563664L;

	/**
	 * This field is not serialized. After deserialization it stays null until restoreOwner sets
	 * it, and navigateTo throws NullPointerException until then.
	 */
	transient Presentable owner;

	/**
	 * View area title.
	 */
	String title;

	/**
	 * X coordinate of view area origin.
	 */
	double originX;

	/**
	 * Y coordinate of view area origin.
	 */
	double originY;

	/**
	 * Constant indicating that the center of the view will match the origin.
	 */
	public static final int CENTER = 100;

	/**
	 * Constant indicating that the top left corner of the view will match the origin.
	 */
	public static final int TOP_LEFT = 101;

	/**
	 * Constant indicating that the top right corner of the view will match the origin.
	 */
	public static final int TOP_RIGHT = 102;

	/**
	 * Constant indicating that the bottom left corner of the view will match the origin.
	 */
	public static final int BOTTOM_LEFT = 103;

	/**
	 * Constant indicating that the bottom right corner of the view will match the origin.
	 */
	public static final int BOTTOM_RIGHT = 104;

	/**
	 * Align type: to which corner of view area the origin will be aligned.
	 */
	int alignTo;

	/**
	 * Constant indicating no scaling mode.
	 */
	public static final int NONE = 0;

	/**
	 * Constant indicating that the view has specified zoom level.
	 */
	public static final int SPECIFIED_ZOOM = 1;

	/**
	 * Constant indicating that the view has a zoom level to fit presentation.
	 */
	public static final int ZOOM_TO_FIT = 2;

	/**
	 * Constant indicating that the view has a zoom level to fit presentation width.
	 */
	public static final int ZOOM_TO_WIDTH = 3;

	/**
	 * Constant indicating that the view has a zoom level to fit presentation height.
	 */
	public static final int ZOOM_TO_HEIGHT = 4;

	/**
	 * Constant indicating that the view has a zoom level to fit visible area.
	 */
	public static final int SHRINK_TO_FIT = 5;

	/**
	 * Constant indicating that the view has a zoom level to fit horizontally.
	 */
	public static final int SHRINK_TO_WIDTH = 6;

	/**
	 * Constant indicating that the view has a zoom level to fit vertically.
	 */
	public static final int SHRINK_TO_HEIGHT = 7;

	/**
	 * Scaling type.
	 */
	int scaling;

	/**
	 * Factor of scaling presentation: 0 < factor < +inf.
	 */
	double zoom;

	/**
	 * Width of view area.
	 */
	double width;

	/**
	 * Height of view area.
	 */
	double height;

	/**
	 * Constructs view area with given title.
	 * @param owner presentation
	 * @param title view area title
	 */
	public ViewArea(Presentable owner, String title) {
		// Defaults: origin (0, 0) aligned to the top left, no scaling, zoom 1, and a 100 by 100
		// area.
		this(owner,title,0D,0D,TOP_LEFT,NONE,1D,100D,100D);
	}

	/**
	 * Constructs view area with given title, origin and corner to align origin to.
	 * @param owner presentation
	 * @param title view area title
	 * @param originX origin x coordinate
	 * @param originY origin y coordinate
	 * @param alignTo origin corner
	 */
	public ViewArea(Presentable owner, String title, double originX, double originY, int alignTo){
		this(owner,title,originX,originY,alignTo,NONE,1D,100D,100D);
	}

	/**
	 * Constructs view area with given parameters.
	 * @param owner presentation
	 * @param title view area title
	 * @param originX origin x coordinate
	 * @param originY origin y coordinate
	 * @param alignTo origin corner
	 * @param scaling type of panel scaling
	 * @param zoom scaling factor
	 * @param width view area width
	 * @param height view area height
	 */
	public ViewArea(Presentable owner, String title, double originX, double originY, int alignTo, int scaling, double zoom, double width, double height){
		this.owner = owner;
		this.title = title;
		this.originX = originX;
		this.originY = originY;
		// The setters are used instead of field writes, so constructor arguments get the same
		// checks and invalid values throw IllegalArgumentException. The title is not checked and
		// may be null.
		setAlignTo(alignTo);
		setScaling(scaling);
		setZoom(zoom);
		setWidth(width);
		setHeight(height);
	}

	/**
	 * Returns title of this view area.
	 * @return title
	 */
	public final String getTitle() {
		return title;
	}

	/**
	 * Changes title of this view area.
	 * @param title title to set
	 */
	public final void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Returns view area origin X coordinate.
	 * @return origin X coordinate
	 */
	public final double getX() {
		return originX;
	}

	/**
	 * Sets new X coordinate of view area origin.
	 * @param originX new origin X coordinate
	 */
	public final void setX(double originX) {
		this.originX = originX;
	}

	/**
	 * Returns view area origin Y coordinate.
	 * @return origin Y coordinate
	 */
	public final double getY() {
		return originY;
	}

	/**
	 * Sets new Y coordinate of view area origin.
	 * @param originY new origin Y coordinate
	 */
	public final void setY(double originY) {
		this.originY = originY;
	}

	/**
	 * Returns which corner origin is aligned to.
	 * @return origin corner
	 */
	public final int getAlignTo() {
		return alignTo;
	}

	/**
	 * Changes origin corner.
	 * @param alignTo corner to set
	 */
	public final void setAlignTo(int alignTo) {
		// Align codes 100 to 104 do not overlap scaling codes 0 to 7, so a code passed to the
		// wrong setter is rejected.
		if(alignTo!=CENTER
			&&alignTo!=TOP_LEFT
			&&alignTo!=TOP_RIGHT
			&&alignTo!=BOTTOM_LEFT
			&&alignTo!=BOTTOM_RIGHT)
			throw new IllegalArgumentException(String.format(
					Messages.ILLEGAL_ALIGN_TO,alignTo
					,"CENTER, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT"));
		this.alignTo = alignTo;
	}

	/**
	 * Returns scaling mode of this view area.
	 * @return scaling mode
	 */
	public final int getScaling() {
		return scaling;
	}

	/**
	 * Changes scaling mode of this view area.
	 * @param scaling scaling mode type to set
	 */
	public final void setScaling(int scaling) {
		if(scaling!=NONE
			&&scaling!=SPECIFIED_ZOOM
			&&scaling!=ZOOM_TO_FIT
			&&scaling!=ZOOM_TO_WIDTH
			&&scaling!=ZOOM_TO_HEIGHT
			&&scaling!=SHRINK_TO_FIT
			&&scaling!=SHRINK_TO_WIDTH
			&&scaling!=SHRINK_TO_HEIGHT)
			throw new IllegalArgumentException(String.format(
					Messages.ILLEGAL_SCALING,scaling
					,"NONE, SPECIFIED_ZOOM, ZOOM_TO_FIT, ZOOM_TO_WIDTH,"
					+" ZOOM_TO_HEIGHT, SHRINK_TO_FIT, SHRINK_TO_WIDTH, SHRINK_TO_HEIGHT"));
		this.scaling = scaling;
	}

	/**
	 * Returns current zoom scale of the view area.
	 * @return zoom scale
	 */
	public final double getZoom() {
		return zoom;
	}

	/**
	 * Specifies the zoom scale of the view area.
	 * @param zoom the zoom scale.
	 */
	public final void setZoom(double zoom) {
		// The negated test also rejects NaN, because NaN fails every comparison. Valid zoom is
		// finite and strictly positive.
		if(!(zoom>0D&&zoom<Double.POSITIVE_INFINITY))
			throw new IllegalArgumentException(String.format(Messages.ILLEGAL_ZOOM,zoom));
		this.zoom = zoom;
	}

	/**
	 * Returns view width of the view area.
	 * @return view width
	 */
	public final double getWidth() {
		return width;
	}

	/**
	 * Specifies the view width of the view area.
	 * @param width the view width.
	 */
	public final void setWidth(double width) {
		// This rejects zero, negatives and NaN. Unlike zoom, positive infinity passes.
		if(!(width>0D))
			throw new IllegalArgumentException(String.format(Messages.ILLEGAL_WIDTH,width));
		this.width = width;
	}

	/**
	 * Returns view height of the view area.
	 * @return view height
	 */
	public final double getHeight() {
		return height;
	}

	/**
	 * Specifies the view height of the view area.
	 * @param height the view height.
	 */
	public final void setHeight(double height) {
		if(!(height>0D))
			throw new IllegalArgumentException(String.format(Messages.ILLEGAL_HEIGHT,height));
		this.height = height;
	}

	@Override
	public final void restoreOwner(Object owner) {
		// Any other type, including null, leaves the current owner unchanged.
		if(owner instanceof Presentable)this.owner = (Presentable)owner;
	}

	/**
	 * Makes current presentation display this view area.
	 */
	public final void navigateTo(){
		// This needs a non-null owner whose presentation and panel are available.
		owner.getPresentation().getPanel().navigateTo(this);
	}
}
