package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.internal.support.ErrorReporter;

import java.io.File;

import javax.swing.SwingUtilities;

/**
 * Queued by {@link Presentation#saveSnapshot(String)}: saves the experiment state to the file in
 * the format of the toolbar's save command, then tells the snapshot listeners. A running model is
 * paused for the save and goes on afterwards.
 */
final class SaveTask implements Runnable {

	private final Presentation presentation;
	private final String fileName;

	SaveTask(Presentation presentation, String fileName) {
		this.presentation = presentation;
		this.fileName = fileName;
	}

	public final void run() {
		final Experiment<?> experiment = presentation.getExperiment();
		// pause is enabled only while the model runs
		final boolean running = experiment.isCommandEnabled(Experiment.PAUSE);
		final Throwable[] error = new Throwable[1];
		try {
			// The model is paused before the write so that its state does not change while it is
			// being saved.
			if (running)
				experiment.pause();
			// writeExperiment runs on the event thread while this thread waits. Its failure comes
			// back through error[0].
			SwingUtilities.invokeAndWait(new Runnable() {
				public final void run() {
					try {
						presentation.writeExperiment(new File(fileName));
					} catch (Throwable t) {
						error[0] = t;
					}
				}
			});
		} catch (Throwable t) {
			error[0] = t;
		}
		// The model is resumed even when the save failed, but only if it was running before.
		if (running)
			presentation.runModel();

		for (SnapshotEventListener listener : presentation.getSnapshotListeners()) {
			if (error[0] == null)
				listener.notifySaved(fileName);
			else
				listener.notifyError(fileName, error[0]);
		}
		if (error[0] != null)
			ErrorReporter.rethrowThreadDeath(error[0]);
	}
}
