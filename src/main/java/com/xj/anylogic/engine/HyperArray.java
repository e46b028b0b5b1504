package com.xj.anylogic.engine;

import java.io.Serializable;

/**
 * A multi-dimensional array of doubles stored flat, the first dimension varying fastest: with
 * sizes 2 and 3, positions (1, 2) are at 1 + 2 * 2 = 5.
 */
public class HyperArray implements Serializable {
	private static final long serialVersionUID = 3961224879214513302L;

	private final Dimension[] dimensions;
	private final double[] data;

	/**
	 * Keeps the caller's array itself, not a copy.
	 */
	public HyperArray(Dimension... dimensions) {
		this.dimensions = dimensions;
		// The product of the sizes: sizes 2 and 3 give 6 elements, no dimensions give 1, and any
		// size 0 gives none.
		int n = 1;
		for (Dimension dimension : dimensions) {
			n *= dimension.size();
		}
		data = new double[n];
	}

	/**
	 * The elements themselves (not a copy), in flat order.
	 */
	public double[] getData() {
		return data;
	}

	public Dimension[] getDimensions() {
		return dimensions;
	}

	public int size() {
		return data.length;
	}
}
