package com.xj.anylogic.engine.internal.support;

/**
 * Support for a panel that is detached from its host while the model runs.
 */
public final class ModelSupport {
	private ModelSupport() {
	}

	/**
	 * Lets model activity settle before the panel pauses its renderer and closes the engine
	 * queues. All model work goes through those queues, which keep what is queued, so there is
	 * nothing more to settle here.
	 */
	public static void quiesce() {
	}
}
