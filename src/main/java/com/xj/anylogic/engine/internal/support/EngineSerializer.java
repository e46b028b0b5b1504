package com.xj.anylogic.engine.internal.support;

import com.xj.anylogic.engine.Engine;

import java.io.ObjectInputStream;

/**
 * Restores engine references of deserialized objects. The engine is written before the objects
 * that refer to it, so it is taken from the snapshot stream rather than read again.
 */
public final class EngineSerializer {
	private EngineSerializer() {
	}

	/**
	 * Returns the engine restored earlier from the same snapshot stream.
	 *
	 * @param in a {@link SnapshotInputStream}
	 * @return the engine being restored
	 */
	public static Engine readEngine(ObjectInputStream in) {
		// Throws ClassCastException for any stream other than a SnapshotInputStream.
		return ((SnapshotInputStream) in).engine;
	}
}
