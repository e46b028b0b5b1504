package com.xj.anylogic.engine.internal.support;

import com.xj.anylogic.engine.Engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Object stream that reads a snapshot: it carries the version read from the file header and the
 * engine being restored, which the objects read after it take as their live engine.
 */
public class SnapshotInputStream extends ObjectInputStream {
	/**
	 * The engine being restored; set by Engine.readObject before the model objects are read.
	 */
	public Engine engine;
	/**
	 * The version of the file being read.
	 */
	public final SnapshotVersion version;

	public SnapshotInputStream(InputStream in, SnapshotVersion version) throws IOException {
		// The superclass constructor reads the object stream header at once, so the caller must
		// have consumed the file header and version first.
		super(in);
		this.version = version;
	}
}
