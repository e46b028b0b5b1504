package com.xj.anylogic.engine.internal.support;

/**
 * Marker interface (implemented by ShapeCAD); it declares no members.
 */
public interface Tagged {
}
