package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.analysis.Chart;
import com.xj.anylogic.engine.internal.job.Job;
import com.xj.anylogic.engine.internal.job.JobRunner;
import lombok.SneakyThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The job of the "save results" command (the code calls it exportCsv): writes the data of the
 * charts the shown object has on the panel, in the text each chart copies to the clipboard (per
 * item its title, the axis labels and one "x;y" line per point, each ended by
 * {@code ErrorReporter.lineSeparator}). {@link WriteFileTask} reads it back.
 */
final class ReadFileTask extends Job<Object> {

	private final Presentation presentation;
	private final File file;

	ReadFileTask(Presentation presentation, File file) {
		this.presentation = presentation;
		this.file = file;
	}

	@Override
	@SneakyThrows
	public final Object run(final JobRunner.JobTask task) {
		final Panel panel = presentation.getPanel();
		final StringBuilder text = new StringBuilder();
		synchronized (presentation.getExperiment().getEngine().mutexModelRead) {
			// The loop walks a copy, so the live list of controls is never iterated directly.
			for (ShapeControl control : new ArrayList<ShapeControl>(panel.getShapeControlManager().controls)) {
				// Only charts of the object shown now are written. The comparison is by reference,
				// not equals.
				if (control instanceof Chart && control.getPresentable() == panel.getPresentable()) {
					text.append(((Chart) control).getText());
				}
			}
		}
		// The file is written after the lock is released. It is encoded in UTF-8, and an existing
		// file is replaced.
		Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		return Boolean.TRUE;
	}
}
