package com.xj.anylogic.engine.presentation;

import java.awt.Color;

/**
 * Base of the shapes with a fill and an outline. A null colour is not painted.
 */
public abstract class ShapeLineFill extends Shape {

    private static final long serialVersionUID = 3020961843167416330L;

    protected Color fillColor;
    /**
     * The outline defaults to black, while the fill stays null and so is not painted.
     */
    protected Color lineColor = UtilitiesColor.BLACK;
    /** Outline width in pixels. */
    protected float lineWidth = 1;
    protected int lineStyle;
}
