package com.xj.anylogic.engine.internal.support;

/**
 * Parts of a public interface that a {@link Spec} declares fixed.
 */
public enum Part {
	/** The name of the class or method. */
	NAME,
	/** The arguments of the method. */
	ARGUMENTS
}
