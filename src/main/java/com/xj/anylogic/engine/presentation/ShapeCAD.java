package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.presentation.DrawingSupport;
import com.xj.anylogic.engine.internal.support.ErrorReporter;
import com.xj.anylogic.engine.internal.support.Flags;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.Tagged;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * CAD shape.
 */
public class ShapeCAD extends Shape implements Tagged {

    private static final long serialVersionUID = 7524622851694713382L;

    /**
     * Not serialized; restoreOwner sets it again after the shape is restored.
     */
    private transient Presentable presentable;

    /**
     * Set once in the constructor and passed to the renderer on every draw.
     */
    private final boolean fillBackground;
    /** 3D scene base name. */
    private String        imageBase;
    /** 3D scene file name. */
    private String        imageFileName;
    private double        width  = 50;
    private double        height = 50;
    private String[]      texts;

    /**
     * Creates a new shape with a 3D scene.
     *
     * @param presentable   presentable that contains this shape.
     * @param clickable     {@code true} to make shape clickable.
     * @param x             the shape center x-coordinate.
     * @param y             the shape center y-coordinate.
     * @param width         the shape width in pixels.
     * @param height        the shape height in pixels.
     * @param imageFileName 3D scene file name.
     * @param texts         array of 3D scene texts.
     * @throws IllegalArgumentException if {@code texts} is {@code null}.
     */
    @Deprecated
    public ShapeCAD(Presentable presentable, boolean clickable, double x, double y, double width, double height, String imageFileName, String[] texts) {
        // The scene base is always derived from the presentable's string form, and the background
        // is not filled.
        this(presentable, clickable, x, y, width, height, ErrorReporter.formatValue(presentable), imageFileName, texts, false);
    }

    /**
     * Creates a new shape with a 3D scene.
     *
     * @param presentable   presentable that contains this shape.
     * @param clickable     {@code true} to make shape clickable.
     * @param x             the shape center x-coordinate.
     * @param y             the shape center y-coordinate.
     * @param width         the shape width in pixels.
     * @param height        the shape height in pixels.
     * @param imageBase     base name of 3D scene resource; the base derived from {@code presentable} is used instead.
     * @param imageFileName 3D scene file name.
     * @param texts         array of 3D scene texts.
     * @throws IllegalArgumentException if {@code texts} is {@code null}.
     */
    public ShapeCAD(Presentable presentable, boolean clickable, double x, double y, double width, double height,
                    String imageBase, String imageFileName, String[] texts) {
        // The imageBase argument is not used; the base always comes from the presentable, as the
        // parameter description states.
        this(presentable, clickable, x, y, width, height, ErrorReporter.formatValue(presentable), imageFileName, texts, false);
    }

    /**
     * Creates a new shape with a 3D scene.
     *
     * @param presentable    presentable that contains this shape.
     * @param clickable      {@code true} to make shape clickable.
     * @param x              the shape center x-coordinate.
     * @param y              the shape center y-coordinate.
     * @param width          the shape width in pixels.
     * @param height         the shape height in pixels.
     * @param imageBase      base name of 3D scene resource.
     * @param imageFileName  3D scene file name.
     * @param texts          array of 3D scene texts.
     * @param fillBackground background fill flag passed to the renderer.
     * @throws IllegalArgumentException if {@code texts} is {@code null}.
     */
    public ShapeCAD(Presentable presentable, boolean clickable, double x, double y, double width, double height,
                    String imageBase, String imageFileName, String[] texts, boolean fillBackground) {
        this.clickable = clickable;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.presentable = presentable;
        this.imageBase = imageBase;
        this.imageFileName = imageFileName;
        // Fields are assigned before this check, but the throw means the object is never handed
        // out.
        if (texts == null) {
            throw new IllegalArgumentException(Messages.nullTextsMessage);
        }
        this.texts = texts;
        this.fillBackground = fillBackground;

        // Construction fails unless at least one bit of mask 0xc is set in the engine flags, e.g.
        // flags 0x4 or 0x8 pass and 0x3 fails.
        Flags vMethods = (Flags) presentable.getEngine().getVMethods();
        if ((vMethods.flags & 0xc) == 0) {
            // The message names the concrete class, so subclasses report their own name.
            RuntimeException e = new RuntimeException(String.format(Messages.CONTROL_NOT_AVAILABLE, getClass().getSimpleName()));
            StackTraceElement[] stackTrace = e.getStackTrace();
            // Keep only the outermost stack frame
            e.setStackTrace(stackTrace.length > 0 ? new StackTraceElement[]{stackTrace[stackTrace.length - 1]}
                    : stackTrace);
            throw e;
        }
    }

    /**
     * @see #getWidth()
     */
    public void setWidth(double width) {
        this.width = width;
    }

    /**
     * Returns the shape width in pixels.
     */
    public double getWidth() {
        return width;
    }

    /**
     * @see #getHeight()
     */
    public void setHeight(double height) {
        this.height = height;
    }

    /**
     * Returns the shape height in pixels.
     */
    public double getHeight() {
        return height;
    }

    /**
     * Returns 3D scene file name value.
     */
    public String getImageFileName() {
        return imageFileName;
    }

    @Override
    public boolean onClickAt(double x, double y, boolean zoomed) {
        if (!canHandleClick(zoomed)) {
            return false;
        }

        double localX = DrawingSupport.toLocalX(x, y, this.x, this.y, rotation, scaleX);
        double localY = DrawingSupport.toLocalY(x, y, this.x, this.y, rotation, scaleY);
        // The hit area is the whole width×height rectangle, whatever the scene draws inside it.
        if (DrawingSupport.rectangleContains(localX, localY, width, height)) {
            return onClick(localX, localY);
        }
        return false;
    }

    @Override
    public boolean contains(double x, double y) {
        double localX = DrawingSupport.toLocalX(x, y, this.x, this.y, rotation, scaleX);
        double localY = DrawingSupport.toLocalY(x, y, this.x, this.y, rotation, scaleY);
        return DrawingSupport.rectangleContains(localX, localY, width, height);
    }

    @Override
    public void draw(Panel panel, Graphics2D g, AffineTransform transform, boolean zoomed) {
        if (!isRenderable(zoomed)) {
            return;
        }

        DrawingSupport.drawCAD(panel, g, transform, x, y, rotation, 1, width * scaleX, height * scaleY, 1, presentable, imageBase, imageFileName, texts, fillBackground);
    }

    @Override
    public Presentable getPresentable() {return presentable;}

    /**
     * Sets a restored presentable owner.
     *
     * @param presentable restored presentable owner.
     */
    @Override
    public void restoreOwner(Object presentable) {
        // Only a Presentable is taken as the owner; any other owner is handled by the superclass.
        if (presentable instanceof Presentable) {
            this.presentable = (Presentable) presentable;
        } else {
            super.restoreOwner(presentable);
        }
    }

    @Override
    public final ShapeCAD clone() {
        return (ShapeCAD) super.clone();
    }

    @Override
    protected final Shape cloneWithGroup(ShapeGroup clone) {
        // The texts array is copied so that replacing elements in one shape's array leaves the
        // other unchanged; the strings themselves are shared.
        ShapeCAD cad = (ShapeCAD) super.cloneWithGroup(clone);
        cad.texts = new String[texts.length];
        System.arraycopy(texts, 0, cad.texts, 0, texts.length);
        return cad;
    }
}
