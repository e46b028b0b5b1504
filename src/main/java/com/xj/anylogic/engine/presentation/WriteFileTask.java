package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.analysis.Chart;
import com.xj.anylogic.engine.analysis.DataSet;
import com.xj.anylogic.engine.internal.job.Job;
import com.xj.anylogic.engine.internal.job.JobRunner;
import com.xj.anylogic.engine.internal.support.ChartLabels;
import com.xj.anylogic.engine.internal.support.ErrorReporter;
import com.xj.anylogic.engine.internal.support.Messages;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The job of the "open results" command (the code calls it exportPicture): reads a file written
 * by {@link ReadFileTask} and puts each title's points back into the chart item of that title of
 * the charts the shown object has on the panel, replacing what the item held. Titles are matched
 * in order, so of two items with one title the first gets the first block. A file not in that
 * format is refused before anything changes; a title no chart has is passed over.
 */
final class WriteFileTask extends Job<Object> {

	private final Presentation presentation;
	private final File file;

	WriteFileTask(Presentation presentation, File file) {
		this.presentation = presentation;
		this.file = file;
	}

	/**
	 * SneakyThrows lets run throw the IOException of a refused file without declaring it.
	 */
	@Override
	@SneakyThrows
	public final Object run(final JobRunner.JobTask task) {
		// the text is split as Chart.getText joins it: title, axis labels, points, each ended by the separator
		final String[] lines = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
				.split(Pattern.quote(String.valueOf(ErrorReporter.lineSeparator)), -1);
		final List<String> titles = new ArrayList<String>();
		final List<double[][]> points = new ArrayList<double[][]>();
		// An empty file gives one empty part: n is 0, no blocks are read and no chart changes.
		final int n = lines.length - 1; // the text ends with a separator, so the last part is empty
		if (!lines[n].isEmpty()) {
			throw new IOException(Messages.resultsFileMalformed);
		}
		for (int i = 0; i < n;) {
			// a title is the line before the axis labels; the lines up to the next title are points
			if (i + 1 == n || !lines[i + 1].equals(ChartLabels.AXIS_LABELS)) {
				throw new IOException(Messages.resultsFileMalformed);
			}
			titles.add(lines[i]);
			int end = i + 2;
			// A line belongs to the points unless the line after it is the axis labels. Example:
			// T, labels, 1;2, 3;4, U, labels ends the first block before U.
			while (end < n && !(end + 1 < n && lines[end + 1].equals(ChartLabels.AXIS_LABELS))) {
				end++;
			}
			// A title with no point lines gives an empty array, which just empties its item.
			final double[][] xy = new double[end - i - 2][];
			for (int j = i + 2; j < end; j++) {
				// The limit -1 keeps empty cells, so "1;" gives two cells and fails parsing, and
				// "1;2;" gives three and is refused.
				final String[] cells = lines[j].split(";", -1);
				try {
					if (cells.length != 2) {
						throw new NumberFormatException(lines[j]);
					}
					xy[j - i - 2] = new double[] { Double.parseDouble(cells[0]), Double.parseDouble(cells[1]) };
				} catch (NumberFormatException e) {
					// One bad point refuses the whole file; parsing ends before any chart is
					// touched.
					throw new IOException(Messages.resultsFileMalformed);
				}
			}
			points.add(xy);
			i = end;
		}

		final Panel panel = presentation.getPanel();
		// The items are changed while holding the engine's mutexModelRead.
		synchronized (presentation.getExperiment().getEngine().mutexModelRead) {
			final List<Chart> charts = new ArrayList<Chart>();
			for (ShapeControl control : new ArrayList<ShapeControl>(panel.getShapeControlManager().controls)) {
				if (control instanceof Chart && control.getPresentable() == panel.getPresentable()) {
					charts.add((Chart) control);
				}
			}
			final List<DataSet> filled = new ArrayList<DataSet>();
			for (int b = 0; b < titles.size(); b++) {
				DataSet target = null;
				for (int c = 0; c < charts.size() && target == null; c++) {
					for (int k = 0; k < charts.get(c).getCount() && target == null; k++) {
						// Items already filled are skipped, so a repeated title goes to the next
						// item with that title.
						if (charts.get(c).getTitle(k).equals(titles.get(b)) && !filled.contains(charts.get(c).get(k))) {
							target = (DataSet) charts.get(c).get(k);
						}
					}
				}
				if (target == null) {
					continue;
				}
				filled.add(target);
				// Cleared first, so the item ends up holding exactly the file's points.
				target.clear();
				for (double[] p : points.get(b)) {
					target.add(p[0], p[1]);
				}
			}
		}
		return Boolean.TRUE;
	}
}
