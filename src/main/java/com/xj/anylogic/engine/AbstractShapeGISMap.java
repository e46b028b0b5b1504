package com.xj.anylogic.engine;

/**
 * Base of a GIS map shape. Here it is only the type an Environment's space is set to; no map is
 * drawn or queried.
 */
public abstract class AbstractShapeGISMap extends com.xj.anylogic.engine.presentation.Shape {
	/**
	 * Kept fixed: a changed value makes snapshots written earlier unreadable by this class.
	 */
	private static final long serialVersionUID = 6302731485810412893L;
}
