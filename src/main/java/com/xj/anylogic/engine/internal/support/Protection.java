package com.xj.anylogic.engine.internal.support;

public abstract class Protection {
	public static class Default extends Protection {
	}
}
