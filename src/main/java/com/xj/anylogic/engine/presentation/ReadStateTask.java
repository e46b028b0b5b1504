/*
 * Reads the stream in a fixed order: an uncompressed header of a UTF string and two ints, then a
 * GZIP object stream whose reads must match the writer's order item by item. The references and
 * arrays are filled only after every item has been read and the engine rewired. On any exception
 * nothing is handed back. The input stream is closed in every case.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.job.Job;
import com.xj.anylogic.engine.internal.job.JobRunner;
import com.xj.anylogic.engine.internal.support.CountingInputStream;
import com.xj.anylogic.engine.internal.support.ErrorReporter;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.SnapshotInputStream;
import com.xj.anylogic.engine.internal.support.SnapshotVersion;
import lombok.SneakyThrows;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InvalidObjectException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;

/**
 * Reads an experiment state saved by {@link Presentation#writeExperiment}: the header with the
 * format version, then (compressed) the experiment class name, the engine, the experiment, the
 * shown object, the panel offsets and zoom, and the panel's watch states (all, then visible).
 * The results are handed back through the references given to the constructor.
 */
final class ReadStateTask extends Job<Object> {

	private final Presentation presentation;
	private final long fileSize;
	private final InputStream inputStream;
	private final AtomicReference<SnapshotVersion> version;
	private final String oldExperimentClassName;
	private final AtomicReference<Engine> engineRef;
	private final AtomicReference<Presentable> presentableRef;
	private final double[] offsets;
	private final double[] zoom;
	private final AtomicReference allWatches;
	private final AtomicReference visibleWatches;

	ReadStateTask(Presentation presentation, long fileSize, InputStream inputStream, AtomicReference<SnapshotVersion> version,
			String oldExperimentClassName, AtomicReference<Engine> engineRef, AtomicReference<Presentable> presentableRef,
			double[] offsets, double[] zoom, AtomicReference allWatches, AtomicReference visibleWatches) {
		this.presentation = presentation;
		this.fileSize = fileSize;
		this.inputStream = inputStream;
		this.version = version;
		this.oldExperimentClassName = oldExperimentClassName;
		this.engineRef = engineRef;
		this.presentableRef = presentableRef;
		this.offsets = offsets;
		this.zoom = zoom;
		this.allWatches = allWatches;
		this.visibleWatches = visibleWatches;
	}

	@Override
	@SuppressWarnings("unchecked")
	@SneakyThrows
	public final Object run(final JobRunner.JobTask task) {
		try {
			// progress is reported only when a task is available
			final InputStream counted = task == null || fileSize <= 0 ? inputStream : new CountingInputStream(inputStream) {
				@Override
				public final void onCount(long count) {
					task.setProgress((int) (count * 100 / fileSize));
				}
			};

			// DataInputStream does not buffer, so after the header the counted stream sits on the
			// first compressed byte, where the GZIP stream starts. Both parts pass through the
			// counter, so progress covers the whole file.
			final DataInputStream metaStream = new DataInputStream(counted);
			final String header = metaStream.readUTF();
			// Only a prefix is required, so a header with more text after the expected start is
			// still accepted.
			if (!header.startsWith(ErrorReporter.SNAPSHOT_HEADER)) {
				throw new InvalidObjectException(Messages.SNAPSHOT_BAD_HEADER);
			}
			final int major = metaStream.readInt();
			final int minor = metaStream.readInt();
			// The SnapshotInputStream carries this version, so the objects read after it can see
			// the file's format.
			final SnapshotVersion fileVersion = new SnapshotVersion(major, minor);

			final SnapshotInputStream objects = new SnapshotInputStream(new GZIPInputStream(new BufferedInputStream(counted)), fileVersion);
			final String className = objects.readUTF();
			// The file must come from the same experiment class as the one now open. A mismatch
			// fails before any model object is read.
			if (!className.equals(oldExperimentClassName)) {
				throw new InvalidObjectException(String.format(Messages.experimentClassMismatchFormat, className, oldExperimentClassName));
			}
			final Engine engine = (Engine) objects.readObject();
			final Experiment<?> experiment = (Experiment<?>) objects.readObject();
			final Presentable presentable = (Presentable) objects.readObject();
			final double offsetX = objects.readDouble();
			final double offsetY = objects.readDouble();
			final double zoomValue = objects.readDouble();
			final Object all = objects.readObject();
			final Object visible = objects.readObject();

			// the engine does not keep its experiment and presentation in the file
			engine.setExperiment(experiment);
			engine.setPresentation(presentation);

			// Results are published only here, after all reads succeeded. On failure the caller's
			// references and arrays keep their old contents.
			version.set(fileVersion);
			engineRef.set(engine);
			presentableRef.set(presentable);
			offsets[0] = offsetX;
			offsets[1] = offsetY;
			zoom[0] = zoomValue;
			allWatches.set(all);
			visibleWatches.set(visible);
			return Boolean.TRUE;
		} finally {
			// The stream is closed here even when reading fails partway. The collection is
			// requested after every read, successful or not.
			inputStream.close();
			System.gc();
		}
	}
}
