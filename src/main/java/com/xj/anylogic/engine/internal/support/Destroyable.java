/*
 * Declares a single callback that hands an implementer an owner object.
 */
package com.xj.anylogic.engine.internal.support;

public interface Destroyable {
	void restoreOwner(Object owner);
}
