package com.xj.anylogic.engine;

import java.io.Serializable;

/**
 * One dimension of a HyperArray: an ordered list of named index values.
 */
public class Dimension implements Serializable {
	private static final long serialVersionUID = -1472375126498851377L;

	private final String[] indexNames;

	public Dimension(String... indexNames) {
		// The array is kept, not copied: changing the caller's array renames the indices.
		this.indexNames = indexNames;
	}

	public int size() {
		return indexNames.length;
	}

	public String getIndexNameByPosition(int position) {
		// A position outside 0..size()-1 throws ArrayIndexOutOfBoundsException.
		return indexNames[position];
	}
}
