/*
 * Drives the presentation's file jobs end to end through Swing. Each test opens a window around an
 * experiment with started, then either calls the presentation's file methods on the event thread
 * through onEdt, or sends a toolbar command through command and answers the file chooser and
 * option pane it shows with choose and answer. The field presentation holds the window that the
 * latest started call opened, and close disposes every window after each test, so a later search
 * for a dialog finds only new ones. poll, await, find and settle do the waiting across threads.
 * The nested experiments each set up one case: a root holding an object that cannot be serialized,
 * a second experiment class whose file a plain Simulation must refuse, and a plot with two data
 * sets for the CSV export.
 */
package com.xj.anylogic.engine.presentation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.analysis.Chart;
import com.xj.anylogic.engine.analysis.DataSet;
import com.xj.anylogic.engine.internal.support.ChartLabels;
import com.xj.anylogic.engine.internal.support.ErrorReporter;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.SnapshotVersion;
import example.Model;
import example.Simulation;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * The window's file jobs behind the edition flags: saving and opening experiments, snapshots and
 * the two exports. The flags are raised only by the tests' own {@code setVMethods} call.
 */
class SavingTest {
	/** Engine flags with the 4 bit, which lets saving, opening, snapshots and exports run. */
	static final int RAISED = 12710;

	/**
	 * JUnit gives each test a fresh temporary directory here, and every file the tests write goes
	 * under it.
	 */
	@TempDir
	File dir;
	/**
	 * Set by started; command and the tests all act on this one window.
	 */
	Presentation presentation;

	/** A model class that cannot be serialized, held by the root of {@link Unsaveable}. */
	static class Gadget {
	}

	/**
	 * Its final gadget field is a Gadget, which does not implement Serializable, so serializing
	 * this root fails on that field.
	 */
	static class GadgetModel extends Model {
		private static final long serialVersionUID = 1L;
		final Gadget gadget = new Gadget();

		GadgetModel(Engine engine) {
			super(engine);
		}
	}

	/**
	 * Builds GadgetModel as its root, so a save of this experiment reaches the unsaveable Gadget.
	 */
	static class Unsaveable extends Simulation {
		private static final long serialVersionUID = 1L;

		@Override
		public Model createRoot(Engine engine) {
			return new GadgetModel(engine);
		}
	}

	/** Draws a red square at the experiment level. */
	static class Drawn extends Simulation {
		private static final long serialVersionUID = 1L;

		/**
		 * Only its class matters to the tests: a file saved from it is refused when it is opened
		 * into a plain Simulation.
		 */
		@Override
		public void drawModel(Panel panel, Graphics2D g, boolean publicOnly) {
			g.setColor(Color.RED);
			g.fillRect(0, 0, 50, 50);
		}
	}

	/** Stands for generated code: the experiment's presentation has a plot with two data sets. */
	static class Charted extends Simulation {
		private static final long serialVersionUID = 1L;

		/**
		 * Every id answers the same type 22, the same 300 x 200 size and the same two titles, so
		 * any shape the panel asks about is built the same way; the test later reads the control
		 * at id 1, index 0 as a Chart.
		 */
		@Override
		public int getShapeType(int id) {
			return 22;
		}

		@Override
		public double getShapeWidth(int id, int index) {
			return 300;
		}

		@Override
		public double getShapeHeight(int id, int index) {
			return 200;
		}

		@Override
		public List<String> getShapeChartDataTitles(int id, int index) {
			// Wrapped in an ArrayList so the returned list can be changed by its receiver.
			return new ArrayList<String>(List.of("queue", "served"));
		}

		@Override
		public void drawModel(Panel panel, Graphics2D g, boolean publicOnly) {
			// Runs on each draw, so the control exists only once the panel has drawn the
			// experiment at least once; the test polls findControl with the same experiment, id 1
			// and index 0.
			panel.getShapeControlManager().confirmControl(this, 1, 0, 10, 10, 300, 200);
		}
	}

	/**
	 * Logs each callback as "saved name", "loaded name" or "error name". The list is synchronized
	 * because the test thread polls its size while the callbacks may arrive on another thread.
	 */
	static class Recorder extends SnapshotEventListener {
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());

		Recorder(boolean removeOnEvent) {
			super(removeOnEvent);
		}

		@Override
		public void snapshotSaved(String name) {
			events.add("saved " + name);
		}

		@Override
		public void snapshotLoaded(String name) {
			events.add("loaded " + name);
		}

		@Override
		public void errorOccured(String name, Throwable error) {
			events.add("error " + name);
		}
	}

	@AfterEach
	void close() throws Exception {
		// Disposes every window on the event thread, including dialogs a failed test left open,
		// and waits for that to finish.
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}

	@Test
	void eachJobIsRefusedAtTheDefaultFlags() throws Exception {
		// No setVMethods call in this test, so the engine keeps its default flags and every file
		// job must be refused.
		Simulation experiment = started(new Simulation());
		experiment.step();
		for (String command : new String[] { Presentation.exportPictureCommand, Presentation.exportCsvCommand,
				Presentation.openCommand, Presentation.saveCommand }) {
			// The command runs later on the event thread; answer waits for the pane it shows,
			// presses OK and returns its message.
			command(command);
			assertEquals(Messages.featureNotAvailable, answer(JOptionPane.OK_OPTION));
		}
		File file = new File(dir, "refused.als");
		// A direct call throws instead of showing a dialog; onEdt carries the exception back to
		// this thread for assertThrows.
		assertEquals(Messages.savingNotAvailable,
				assertThrows(RuntimeException.class, () -> onEdt(() -> presentation.writeExperiment(file))).getMessage());
		SnapshotEventListener listener = new SnapshotEventListener();
		for (Executable job : new Executable[] { () -> presentation.saveSnapshot(file.getPath()),
				() -> presentation.loadSnapshot(file.getPath()), () -> presentation.addSnapshotEventListener(listener) })
			assertEquals(Messages.savingNotAvailable, assertThrows(RuntimeException.class, job).getMessage());
		// The refused add must not have bound the listener to this presentation.
		assertNull(listener.presentation);
	}

	@Test
	void savedExperimentOpensAsItWasSaved() throws Exception {
		Simulation experiment = started(new Simulation());
		Engine engine = experiment.getEngine();
		engine.setVMethods(RAISED);
		for (int i = 0; i < 5; i++)
			experiment.step();
		Model root = (Model) engine.getRoot();
		double time = engine.time();
		// The time and message count are taken before the save so the read model can be compared
		// with them.
		int sent = root.messagesSent;
		Panel panel = presentation.getPanel();
		// Zoom, offsets and an inspection window are set before the save so the test can check
		// that the read restores each of them.
		onEdt(() -> {
			presentation.setPresentable(root);
			panel.setZoom(2);
			panel.setOffsets(10, 20);
			panel.addInspect(30, 40, root, "messagesSent");
		});
		File file = new File(dir, "saved.als");
		onEdt(() -> presentation.writeExperiment(file));
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			// File layout: a writeUTF string of header, version and newline, then the major and
			// minor version as ints, then a gzip stream of the serialized objects.
			assertEquals(ErrorReporter.SNAPSHOT_HEADER + SnapshotVersion.CURRENT + '\n', in.readUTF());
			assertEquals(SnapshotVersion.CURRENT.major(), in.readInt());
			assertEquals(SnapshotVersion.CURRENT.minor(), in.readInt());
			// the inspection windows are saved as their state, without the Swing panel
			String objects = new String(new GZIPInputStream(in).readAllBytes(), StandardCharsets.ISO_8859_1);
			// The ISO-8859-1 decoding above maps each byte to one char, so class names written in
			// the object stream can be found with contains.
			assertTrue(objects.contains(FieldWatchPanel.WatchState.class.getName()));
			assertFalse(objects.contains("javax.swing."));
		}
		// Two more steps move the live model past the saved point, so values that match after the
		// read can only have come from the file.
		experiment.step();
		experiment.step();

		onEdt(() -> presentation.readExperiment(new FileInputStream(file), file.length()));
		Simulation loaded = (Simulation) presentation.getExperiment();
		Engine loadedEngine = loaded.getEngine();
		Model loadedRoot = (Model) loadedEngine.getRoot();
		// The read experiment is a new object, yet its engine points back to it and to this same
		// presentation.
		assertNotSame(experiment, loaded);
		assertSame(loaded, loadedEngine.getExperiment());
		assertSame(presentation, loadedEngine.getPresentation());
		assertEquals(time, loadedEngine.time());
		assertEquals(sent, loadedRoot.messagesSent);
		onEdt(() -> {
			assertSame(loadedRoot, panel.getPresentable());
			assertEquals(2, panel.getZoom());
			assertEquals(10, panel.getOffsetX());
			assertEquals(20, panel.getOffsetY());
			FieldWatchPanel watch = (FieldWatchPanel) find(panel, FieldWatchPanel.class);
			assertSame(loadedRoot, watch.getPresentable());
			assertEquals("messagesSent", watch.getName());
		});
		// the loaded model goes on from the saved time
		loaded.step();
		loaded.step();
		// The test expects the two steps of the loaded model to add exactly one message.
		assertTrue(loadedEngine.time() > time, "time " + loadedEngine.time());
		assertEquals(sent + 1, loadedRoot.messagesSent);
	}

	@Test
	void openAsksOnAnotherVersionAndReportsAFileOfAnotherExperiment() throws Exception {
		// A Drawn experiment writes foreign.als first; close then disposes its window so the next
		// started opens a fresh one.
		Simulation other = started(new Drawn());
		other.getEngine().setVMethods(RAISED);
		other.step();
		File foreign = new File(dir, "foreign.als");
		onEdt(() -> presentation.writeExperiment(foreign));
		close();

		Simulation experiment = started(new Simulation());
		experiment.getEngine().setVMethods(RAISED);
		experiment.step();
		File file = new File(dir, "saved.als");
		onEdt(() -> presentation.writeExperiment(file));
		// the same file with a later minor version
		byte[] bytes = Files.readAllBytes(file.toPath());
		// The minor int follows writeUTF's 2-byte length, the header string, the version text, the
		// newline and the 4-byte major int, counting one byte per character; with a header of h
		// chars and a version text of v chars the offset is 2 + h + v + 1 + 4.
		ByteBuffer.wrap(bytes).putInt(2 + ErrorReporter.SNAPSHOT_HEADER.length() + SnapshotVersion.CURRENT.toString().length() + 1 + 4,
				SnapshotVersion.CURRENT.minor() + 1);
		File later = new File(dir, "later.als");
		Files.write(later.toPath(), bytes);
		// The expected question names the file's version first and the running version second.
		String question = String.format(Messages.versionMismatchFormat, new SnapshotVersion(SnapshotVersion.CURRENT.major(),
				SnapshotVersion.CURRENT.minor() + 1), SnapshotVersion.CURRENT);
		for (int answer : new int[] { JOptionPane.NO_OPTION, JOptionPane.YES_OPTION }) {
			AtomicReference<Exception> failure = new AtomicReference<Exception>();
			// invokeLater rather than invokeAndWait: readExperiment blocks in the modal question,
			// which this thread must answer, so waiting for it here would never end.
			SwingUtilities.invokeLater(() -> {
				try {
					presentation.readExperiment(new FileInputStream(later), later.length());
				} catch (Exception e) {
					failure.set(e);
				}
			});
			assertEquals(question, answer(answer));
			settle();
			assertNull(failure.get());
			// NO keeps the running experiment; YES replaces it with the one read from the file.
			assertEquals(answer == JOptionPane.NO_OPTION, presentation.getExperiment() == experiment);
		}

		// through the open command: the chooser, then the refusal of another experiment's file
		presentation.getExperiment().getEngine().setVMethods(RAISED);
		command(Presentation.openCommand);
		choose(foreign, false);
		// The expected text is the open-failure format around the exception's string, followed by
		// the hint.
		assertEquals(String.format(Messages.openFailedFormat, "java.io.InvalidObjectException: "
				+ String.format(Messages.experimentClassMismatchFormat, Drawn.class.getName(), Simulation.class.getName()))
				+ Messages.openFailedHint, answer(JOptionPane.OK_OPTION));
	}

	@Test
	void saveReportsTheModelClassThatCannotBeSaved() throws Exception {
		Simulation experiment = started(new Unsaveable());
		experiment.getEngine().setVMethods(RAISED);
		experiment.step();
		command(Presentation.saveCommand);
		choose(new File(dir, "gadget.als"), true);
		// The message names the class by its simple binary name, outer and nested class joined by
		// $.
		assertEquals(String.format(Messages.notSerializableModelClass, "SavingTest$Gadget"), answer(JOptionPane.OK_OPTION));
	}

	@Test
	void snapshotsTellTheirListeners() throws Exception {
		Simulation experiment = started(new Simulation());
		Engine engine = experiment.getEngine();
		engine.setVMethods(RAISED);
		for (int i = 0; i < 5; i++)
			experiment.step();
		double time = engine.time();
		int sent = ((Model) engine.getRoot()).messagesSent;
		// always stays registered, while once is built to remove itself on its first event.
		Recorder always = new Recorder(false), once = new Recorder(true);
		presentation.addSnapshotEventListener(always);
		presentation.addSnapshotEventListener(once);
		String name = new File(dir, "snapshot.als").getPath();

		// The save reports through the listeners, so the test polls for the callback instead of
		// assuming it is done on return.
		presentation.saveSnapshot(name);
		poll(() -> always.events.size() == 1);
		assertEquals(List.of("saved " + name), always.events);
		assertEquals(List.of("saved " + name), once.events);
		// After one event only always remains, which shows once removed itself.
		assertArrayEquals(new Object[] { always }, presentation.getSnapshotListeners());
		experiment.step();

		presentation.loadSnapshot(name);
		poll(() -> always.events.size() == 2);
		assertEquals("loaded " + name, always.events.get(1));
		Engine loaded = presentation.getExperiment().getEngine();
		assertNotSame(engine, loaded);
		assertEquals(time, loaded.time());

		// The flags are raised again on the engine the load produced before it is used for another
		// job.
		loaded.setVMethods(RAISED);
		String missing = new File(dir, "missing.als").getPath();
		// A missing file produces an error event for always, and none for once, which is already
		// gone.
		presentation.loadSnapshot(missing);
		poll(() -> always.events.size() == 3);
		assertEquals("error " + missing, always.events.get(2));
		assertEquals(1, once.events.size());

		// the engine's own snapshot reader reads the file written here
		Simulation fresh = new Simulation();
		fresh.getEngine().setVMethods(RAISED);
		// The engine's own reader takes the file written by saveSnapshot and sets the fresh
		// engine's time to the saved one.
		Model root = (Model) fresh.getEngine().loadRootObjectFromSnapshot(name, false);
		assertEquals(sent, root.messagesSent);
		assertEquals(time, fresh.getEngine().time());

		// a running model is paused for the save and goes on
		Simulation running = (Simulation) presentation.getExperiment();
		// The save is made while the experiment runs; the check after it reads its state, and stop
		// ends the run before the test returns.
		running.run();
		presentation.saveSnapshot(name);
		poll(() -> always.events.size() == 4);
		assertEquals("saved " + name, always.events.get(3));
		assertEquals(2, running.getState());
		running.stop();
	}

	@Test
	void savedResultsOpenToTheSameDataAndAMalformedFileIsRefused() throws Exception {
		Charted experiment = (Charted) started(new Charted());
		experiment.getEngine().setVMethods(RAISED);
		// the chart is made when the panel draws the experiment
		Chart[] chart = new Chart[1];
		ShapeControlManager controls = presentation.getPanel().getShapeControlManager();
		// findControl runs through invokeAndWait so it reads the control manager on the event
		// thread, where the panel draws.
		poll(() -> {
			SwingUtilities.invokeAndWait(() -> chart[0] = (Chart) controls.findControl(experiment, 1, 0));
			return chart[0] != null;
		});
		// Item 0 is queue and item 1 is served, in the order of the titles Charted returns.
		DataSet queue = (DataSet) chart[0].get(0), served = (DataSet) chart[0].get(1);
		queue.add(0, 1);
		queue.add(1, 2.5);
		// saved: the chart's own text, per item its title, the axis labels and one "x;y" line per point
		File file = new File(dir, "results.csv");
		command(Presentation.exportCsvCommand);
		choose(file, true);
		settle();
		String sep = String.valueOf(ErrorReporter.lineSeparator), labels = ChartLabels.AXIS_LABELS;
		// Worked text: "queue", the labels, "0.0;1.0", "1.0;2.5", then "served" and the labels
		// with no points, each line ended by the separator.
		String saved = "queue" + sep + labels + sep + "0.0;1.0" + sep + "1.0;2.5" + sep + "served" + sep + labels + sep;
		assertEquals(saved, Files.readString(file.toPath()));

		// After these new points, the picture command's chooser reads the saved file back: the
		// points added since the save are dropped, and both sets hold only what the file holds.
		queue.add(5, 5);
		served.add(7, 7);
		command(Presentation.exportPictureCommand);
		choose(file, false);
		settle();
		assertEquals(labels + sep + "0.0;1.0" + sep + "1.0;2.5", queue.toString());
		assertEquals(labels, served.toString());
		assertSame(experiment, presentation.getPanel().getPresentable());
		// A second export of the read data gives the same text, so writing and reading agree.
		File again = new File(dir, "again.csv");
		command(Presentation.exportCsvCommand);
		choose(again, true);
		settle();
		assertEquals(saved, Files.readString(again.toPath()));

		// a file not in that format changes nothing
		File bad = new File(dir, "bad.csv");
		// The last line's y value "x" is not a number.
		Files.writeString(bad.toPath(), "queue" + sep + labels + sep + "9.0;9.0" + sep + "1.0;x" + sep);
		command(Presentation.exportPictureCommand);
		choose(bad, false);
		assertEquals("java.io.IOException: " + Messages.resultsFileMalformed, answer(JOptionPane.OK_OPTION));
		settle();
		// The malformed file is rejected as a whole: even its readable "9.0;9.0" line is not
		// added.
		assertEquals(labels + sep + "0.0;1.0" + sep + "1.0;2.5", queue.toString());
	}

	Simulation started(Simulation experiment) throws Exception {
		// start runs through invokeAndWait so the window is up before the experiment is returned.
		presentation = PresentationHarness.open(experiment);
		SwingUtilities.invokeAndWait(presentation::start);
		return experiment;
	}

	void command(String command) {
		// invokeLater, so a modal dialog the command opens blocks only the event thread and leaves
		// this thread free to answer it.
		SwingUtilities.invokeLater(
				() -> presentation.actionPerformed(new ActionEvent(presentation, ActionEvent.ACTION_PERFORMED, command)));
	}

	/** Runs the block on the event thread and rethrows what it throws. */
	static void onEdt(Executable block) throws Exception {
		// Catching inside the task keeps the original throwable; invokeAndWait would otherwise
		// wrap it in an InvocationTargetException.
		AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				block.execute();
			} catch (Throwable t) {
				failure.set(t);
			}
		});
		if (failure.get() instanceof Exception)
			throw (Exception) failure.get();
		if (failure.get() != null)
			throw (Error) failure.get();
	}

	static void poll(Callable<Boolean> condition) throws Exception {
		// Retries every 20 ms and fails after 20 seconds.
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline)
				fail("timed out");
			Thread.sleep(20);
		}
	}

	static <T extends Component> T await(Class<T> type) throws Exception {
		Object[] found = new Object[1];
		// Only showing windows are searched, and the first match found is kept.
		poll(() -> {
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows())
					if (w.isShowing() && found[0] == null)
						found[0] = find(w, type);
			});
			return found[0] != null;
		});
		return type.cast(found[0]);
	}

	/**
	 * Depth first, testing c itself before its children; returns null when nothing matches.
	 */
	static Component find(Component c, Class<?> type) {
		if (type.isInstance(c))
			return c;
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				Component f = find(child, type);
				if (f != null)
					return f;
			}
		return null;
	}

	/** Waits until no dialog is shown. */
	static void settle() throws Exception {
		poll(() -> {
			int[] shown = new int[1];
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows())
					if (w.isShowing())
						shown[0]++;
			});
			// At most one window may show: the experiment's own frame stays open.
			return shown[0] <= 1;
		});
	}

	/** Picks the file in the shown file chooser, under "all files" if asked. */
	static void choose(File file, boolean allFiles) throws Exception {
		JFileChooser chooser = await(JFileChooser.class);
		SwingUtilities.invokeAndWait(() -> {
			if (allFiles)
				chooser.setFileFilter(chooser.getAcceptAllFileFilter());
			chooser.setSelectedFile(file);
			// Approving closes the chooser as if the user had picked the file.
			chooser.approveSelection();
		});
	}

	/** Answers the shown option pane and returns its message. */
	static Object answer(Object value) throws Exception {
		JOptionPane pane = await(JOptionPane.class);
		Object message = pane.getMessage();
		// Setting the value on the event thread closes the pane, and the code that showed it
		// receives this value as the answer.
		SwingUtilities.invokeAndWait(() -> pane.setValue(value));
		return message;
	}
}
