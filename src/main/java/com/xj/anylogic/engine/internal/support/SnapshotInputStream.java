package com.xj.anylogic.engine.internal.support;

public class SnapshotInputStream extends java.io.ObjectInputStream {
	public SnapshotInputStream() throws java.io.IOException {
	}
}
