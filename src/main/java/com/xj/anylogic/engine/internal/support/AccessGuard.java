package com.xj.anylogic.engine.internal.support;

public class AccessGuard {
	public static class Trusted extends AccessGuard {
	}
}
