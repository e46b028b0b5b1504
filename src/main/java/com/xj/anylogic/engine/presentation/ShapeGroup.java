package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.presentation.DrawingSupport;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;

/**
 * A shape made of other shapes. The members' coordinates are relative to the group's origin,
 * rotation and scale; they are drawn in the order they were added and the last drawn is clicked
 * first.
 */
public class ShapeGroup extends Shape {

    private static final long serialVersionUID = 6150457263541170923L;

    private ArrayList<Shape> shapes = new ArrayList<Shape>();

    /**
     * Creates a new empty group.
     */
    public ShapeGroup() {}

    /**
     * Creates a new group holding the given shapes.
     */
    public ShapeGroup(boolean clickable, double x, double y, double rotation, Shape... shapes) {
        this.clickable = clickable;
        this.x = x;
        this.y = y;
        this.rotation = rotation;
        for (Shape shape : shapes)
            add(shape);
    }

    /**
     * Adds the shape on top of the group, taking it out of the group it was in.
     */
    public void add(Shape shape) {
        // The shape is removed from its old group first, so it is in at most one group's list.
        // Adding it again to the same group moves it to the top.
        if (shape.group != null)
            shape.group.remove(shape);
        shape.group = this;
        shapes.add(shape);
    }

    /**
     * Returns false if the shape is not in this group.
     */
    public boolean remove(Shape shape) {
        if (!shapes.remove(shape))
            return false;
        shape.group = null;
        return true;
    }

    public int size() {
        return shapes.size();
    }

    public Shape get(int index) {
        return shapes.get(index);
    }

    @Override
    public void draw(Panel panel, Graphics2D g, AffineTransform transform, boolean mode) {
        if (!isRenderable(mode))
            return;
        // This is a copy, so the caller's transform stays unchanged for the following siblings.
        AffineTransform local = new AffineTransform(transform);
        // Translate, then rotate, then scale: a member point is scaled first, then rotated, then
        // moved to (x, y).
        local.translate(x, y);
        local.rotate(rotation);
        local.scale(scaleX, scaleY);
        for (Shape shape : shapes)
            shape.draw(panel, g, local, mode);
    }

    /**
     * The members get the click first, topmost first; the group's own onClick runs only if none
     * of them consumed it and the point lies on one of them.
     */
    @Override
    public boolean onClickAt(double x, double y, boolean mode) {
        if (!visible)
            return false;
        // The click point is brought into the group's local frame, the frame the members are
        // placed in.
        double localX = DrawingSupport.toLocalX(x, y, this.x, this.y, rotation, scaleX);
        double localY = DrawingSupport.toLocalY(x, y, this.x, this.y, rotation, scaleY);
        // The loop runs backwards: the last member added is drawn last, on top, so it is offered
        // the click first.
        for (int i = shapes.size() - 1; i >= 0; --i)
            if (shapes.get(i).onClickAt(localX, localY, mode))
                return true;
        // A group with no members contains no point, so its own onClick never runs.
        return canHandleClick(mode) && containsLocal(localX, localY) && onClick(localX, localY);
    }

    @Override
    public boolean contains(double x, double y) {
        return containsLocal(DrawingSupport.toLocalX(x, y, this.x, this.y, rotation, scaleX),
                DrawingSupport.toLocalY(x, y, this.x, this.y, rotation, scaleY));
    }

    private boolean containsLocal(double localX, double localY) {
        for (Shape shape : shapes)
            if (shape.contains(localX, localY))
                return true;
        return false;
    }

    /**
     * A presentable owner is passed on to the members, so controls inside get theirs back.
     */
    @Override
    public void restoreOwner(Object owner) {
        super.restoreOwner(owner);
        // Only a presentable owner is passed down. A group owner sets just this group's parent,
        // and the members keep this group as theirs.
        if (owner instanceof Presentable)
            for (Shape shape : shapes)
                shape.restoreOwner(owner);
    }

    /**
     * The members are copied into the copy of the group.
     */
    @Override
    protected Shape cloneWithGroup(ShapeGroup dstParent) {
        ShapeGroup copy = (ShapeGroup) super.cloneWithGroup(dstParent);
        // The list needs replacing because super.clone shares the original's list. Each member
        // copy gets the new group as its group.
        copy.shapes = new ArrayList<Shape>(shapes.size());
        for (Shape shape : shapes)
            copy.shapes.add(shape.cloneWithGroup(copy));
        return copy;
    }
}
