package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.support.Destroyable;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.lang.reflect.Field;

/**
 * Base of the presentation shapes: position, rotation, scale, visibility and clickability, the
 * draw and click entry points, and copying into a group. The boolean passed to draw, onClickAt,
 * isRenderable and canHandleClick is the caller's mode; the panel passes false.
 */
public abstract class Shape implements java.io.Serializable, Cloneable, Destroyable {

    private static final long serialVersionUID = -2484120364593612043L;

    /** Origin of the shape in the coordinates of its group or panel. */
    protected double x, y;
    /** Rotation around the origin, in radians. */
    protected double rotation;
    /** Scale along the local axes; 1 is unscaled. */
    protected double scaleX = 1, scaleY = 1;
    /** A shape that is not visible is neither drawn nor clicked. */
    protected boolean visible = true;
    /** Whether clicks on the shape reach onClick. */
    protected boolean clickable = true;
    /** The group that holds this shape, or null. */
    ShapeGroup group;

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public abstract void draw(Panel panel, Graphics2D g, AffineTransform transform, boolean mode);

    /**
     * Handles a click at (x, y) in the coordinates of the shape's container. Returns the result
     * of onClick on a hit, false otherwise.
     */
    public abstract boolean onClickAt(double x, double y, boolean mode);

    /**
     * Tells whether (x, y), in the coordinates of the shape's container, lies on the shape.
     */
    public abstract boolean contains(double x, double y);

    /**
     * Called with the local click point when the shape is clicked; returns true when the click is
     * consumed. Does nothing by default.
     */
    public boolean onClick(double x, double y) {
        return false;
    }

    protected boolean canHandleClick(boolean mode) {
        // The base class ignores mode, and a hidden shape is never clickable.
        return visible && clickable;
    }

    protected boolean isRenderable(boolean mode) {
        return visible;
    }

    /**
     * Returns the presentable that owns the shape: that of its group, or null.
     */
    public Presentable getPresentable() {
        // A shape outside any group has no owner, so getName falls back to the class name.
        return group != null ? group.getPresentable() : null;
    }

    /**
     * Returns the name of the owner's field that holds this shape, or the class name (that of the
     * nearest named superclass) when no field of the owner holds it.
     */
    public String getName() {
        Presentable owner = getPresentable();
        if (owner != null) {
            // Fields of the most derived class are searched first, so the nearest field that holds
            // the shape gives the name.
            for (Class<?> c = owner.getClass(); c != Presentable.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    try {
                        f.setAccessible(true);
                        // This tests identity, not equals, so a field holding an equal but
                        // different shape does not count.
                        if (f.get(owner) == this)
                            return f.getName();
                    } catch (Exception e) {
                        // a field that cannot be read is not this shape's
                    }
                }
            }
        }
        Class<?> c = getClass();
        // Anonymous classes have no simple name, so the nearest named superclass is used.
        while (c.isAnonymousClass())
            c = c.getSuperclass();
        return c.getSimpleName();
    }

    /**
     * A group owner becomes the shape's group; any other owner is ignored here.
     */
    @Override
    public void restoreOwner(Object owner) {
        if (owner instanceof ShapeGroup)
            group = (ShapeGroup) owner;
    }

    /**
     * Returns a copy that belongs to no group.
     */
    @Override
    public Shape clone() {
        return cloneWithGroup(null);
    }

    /**
     * Returns a field-by-field copy whose group is dstParent.
     */
    protected Shape cloneWithGroup(ShapeGroup dstParent) {
        try {
            Shape copy = (Shape) super.clone();
            // super.clone copies the group reference as well. It is replaced so that the copy is
            // not tied to a group whose list does not hold it.
            copy.group = dstParent;
            return copy;
        } catch (CloneNotSupportedException e) {
            // This cannot happen, because Shape implements Cloneable.
            throw new InternalError(e);
        }
    }
}
