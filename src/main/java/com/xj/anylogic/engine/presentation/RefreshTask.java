package com.xj.anylogic.engine.presentation;

import javax.swing.SwingUtilities;

/**
 * Queued by {@link Presentation#close()} when it is called off the event thread or under a model
 * lock: once the queue reaches it, the close is confirmed on the event thread.
 */
final class RefreshTask implements Runnable {

	private final Presentation presentation;

	RefreshTask(Presentation presentation) {
		this.presentation = presentation;
	}

	public final void run() {
		// The task may run on any thread, so confirmClose is passed to the event thread rather
		// than called here.
		SwingUtilities.invokeLater(new Runnable() {
			public final void run() {
				presentation.confirmClose();
			}
		});
	}
}
