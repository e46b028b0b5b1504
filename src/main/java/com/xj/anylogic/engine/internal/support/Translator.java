package com.xj.anylogic.engine.internal.support;

public abstract class Translator {
	public static class Default extends Translator {
	}
}
