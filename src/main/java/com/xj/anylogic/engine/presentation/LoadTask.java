/*
 * Runs off the event thread: invokeAndWait hands the read to the event thread and blocks until it
 * ends, so every listener is told afterwards, on the calling thread. A failure in the read or in
 * the wait lands in one shared slot and decides which notification each listener gets.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.support.ErrorReporter;

import java.io.File;
import java.io.FileInputStream;

import javax.swing.SwingUtilities;

/**
 * Queued by {@link Presentation#loadSnapshot(String)}: opens the experiment state saved in the
 * file, as the toolbar's open command does, then tells the snapshot listeners.
 */
final class LoadTask implements Runnable {

	private final Presentation presentation;
	private final String fileName;

	LoadTask(Presentation presentation, String fileName) {
		this.presentation = presentation;
		this.fileName = fileName;
	}

	public final void run() {
		// One-element array, so that the event-thread runnable can pass its failure back out.
		final Throwable[] error = new Throwable[1];
		try {
			final File file = new File(fileName);
			SwingUtilities.invokeAndWait(new Runnable() {
				public final void run() {
					try {
						presentation.readExperiment(new FileInputStream(file), file.length());
					} catch (Throwable t) {
						error[0] = t;
					}
				}
			});
		} catch (Throwable t) {
			error[0] = t;
		}

		for (SnapshotEventListener listener : presentation.getSnapshotListeners()) {
			if (error[0] == null)
				listener.notifyLoaded(fileName);
			else
				listener.notifyError(fileName, error[0]);
		}
		if (error[0] != null)
			ErrorReporter.rethrowThreadDeath(error[0]);
	}
}
