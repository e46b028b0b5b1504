package com.xj.anylogic.engine.presentation;

/**
 * Base of the shapes defined by a list of points relative to the shape origin. The first
 * pointCount entries of pointsX and pointsY are used.
 */
public abstract class ShapeMultiplePoints extends ShapeLineFill {

    private static final long serialVersionUID = -5526410905209457123L;

    protected int pointCount;
    protected double[] pointsX;
    protected double[] pointsY;
    /** Whether the last point joins the first. */
    protected boolean closed;

    /**
     * pointIdx must lie within the arrays; only the first pointCount entries are the shape's
     * points.
     */
    public double getPointDx(int pointIdx) {
        return pointsX[pointIdx];
    }

    public double getPointDy(int pointIdx) {
        return pointsY[pointIdx];
    }

    public void setPointDx(int pointIdx, double d) {
        pointsX[pointIdx] = d;
    }

    public void setPointDy(int pointIdx, double d) {
        pointsY[pointIdx] = d;
    }

    /**
     * Both coordinates are relative to the shape origin. The arrays are never grown here, so a new
     * point needs room that is already there.
     */
    public void setPoint(int pointIdx, double px, double py) {
        pointsX[pointIdx] = px;
        pointsY[pointIdx] = py;
    }

    /**
     * The copy gets its own point arrays, so moving its points leaves the original in place.
     */
    @Override
    protected Shape cloneWithGroup(ShapeGroup dstParent) {
        ShapeMultiplePoints copy = (ShapeMultiplePoints) super.cloneWithGroup(dstParent);
        copy.pointsX = pointsX != null ? pointsX.clone() : null;
        copy.pointsY = pointsY != null ? pointsY.clone() : null;
        return copy;
    }
}
