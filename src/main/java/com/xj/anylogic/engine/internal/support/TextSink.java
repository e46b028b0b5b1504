/*
 * Text output target taking ints, chars, strings and line breaks; ints and strings can also be
 * inserted.
 */
package com.xj.anylogic.engine.internal.support;

public interface TextSink
{

	public abstract void appendInt(int value);

	public abstract void appendChar(char value);

	public abstract void appendString(String value);

	public abstract void appendNewLine();

	public abstract void insertInt(int value);

	public abstract void insertString(String value);

}
