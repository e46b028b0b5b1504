package com.xj.anylogic.engine.internal.support;

/**
 * Stand-in for the hidden-string decoder: it does NOT decode. The text behind the array stays
 * hidden; {@link #toString()} gives a token, {@code "#"} followed by the array's values in
 * decimal joined by {@code "."}, that differs for different arrays and is never a Java
 * identifier, a format or a date pattern. What the hidden text would have named does not work.
 */
public final class StringDecoder {
	private final long[] values;

	public StringDecoder(long[] values) {
		// The array is copied so that later changes to the caller's array do not alter the token.
		this.values = values.clone();
	}

	@Override
	public String toString() {
		StringBuilder token = new StringBuilder("#");
		for (int i = 0; i < values.length; i++) {
			// Example: the values {3, 7} give "#3.7", and {5} gives "#5".
			token.append(i == 0 ? "" : ".").append(values[i]);
		}
		return token.toString();
	}
}
