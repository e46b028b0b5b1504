package com.xj.anylogic.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xj.anylogic.engine.internal.support.Messages;

import example.Model;
import example.Person;
import example.Simulation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

/**
 * Root snapshots of the example model: refused at the engine's default flags; with the flags
 * raised by the test's own setVMethods call, a saved root loads back with its time, pending
 * events and state, and runs on as the original does.
 */
class EngineSnapshotTest {
	// Flags value whose snapshot bit (0x4) is set
	static final int SNAPSHOT_FLAGS = 12706 ^ 4;

	/**
	 * Starts the model and steps until at least the given number of messages is sent. Each step
	 * must report an event, so a model that runs out of events fails here instead of looping
	 * forever.
	 */
	static Model stepTo(Engine engine, int messages) {
		Model model = new Model(engine);
		engine.start(model);
		while (model.messagesSent < messages) {
			assertTrue(engine.step());
		}
		return model;
	}

	/**
	 * Received counts in list order. Two models compare equal only with the same people in the
	 * same order and the same counts.
	 */
	static List<Integer> received(Model model) {
		List<Integer> list = new ArrayList<Integer>();
		for (Person p : model.people) {
			list.add(p.messagesReceived);
		}
		return list;
	}

	/**
	 * Loads the snapshot through a named pipe that gets its first half at once and the rest only
	 * when the engine reads on (or has given up), so available() and one read see half of it.
	 */
	static Model loadThroughPipe(Engine engine, File file) throws Exception {
		// The pipe is named after the snapshot file. mkfifo must be on the path and exit with 0,
		// or the test fails before loading.
		File pipe = new File(file.getPath() + ".pipe");
		pipe.deleteOnExit();
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		byte[] bytes = Files.readAllBytes(file.toPath());
		// Kept so the writer can inspect the loading thread's stack.
		Thread loader = Thread.currentThread();
		AtomicBoolean done = new AtomicBoolean();
		Thread writer = new Thread(() -> {
			try (FileOutputStream out = new FileOutputStream(pipe)) {
				out.write(bytes, 0, bytes.length / 2);
				// The writer holds back the second half for at most 20 seconds, so a loader that
				// never reads on cannot hang the test.
				long deadline = System.currentTimeMillis() + 20000;
				// The second half is released only once the loader sits in a FileInputStream read,
				// or the load has returned. Any earlier available() or read therefore sees just
				// the first half.
				while (!done.get() && !readsFromFile(loader) && System.currentTimeMillis() < deadline) {
					Thread.sleep(1);
				}
				out.write(bytes, bytes.length / 2, bytes.length - bytes.length / 2);
			} catch (IOException | InterruptedException e) {
				// the engine stopped reading after the first half
			}
		});
		// Opening a pipe for writing blocks until a reader opens it. As a daemon, a writer stuck
		// there cannot keep the JVM alive.
		writer.setDaemon(true);
		writer.start();
		try {
			return (Model) engine.loadRootObjectFromSnapshot(pipe.getPath());
		} finally {
			// Set in finally so the writer stops waiting even when the load throws.
			done.set(true);
		}
	}

	/**
	 * True while the thread's stack is inside any FileInputStream method whose name starts with
	 * "read".
	 */
	static boolean readsFromFile(Thread thread) {
		for (StackTraceElement e : thread.getStackTrace()) {
			if (e.getClassName().equals("java.io.FileInputStream") && e.getMethodName().startsWith("read")) {
				return true;
			}
		}
		return false;
	}

	@Test
	void snapshotsAreRefusedAtTheDefaultFlags() throws Exception {
		File file = File.createTempFile("t4-refused", ".snapshot");
		file.deleteOnExit();
		Engine engine = new Engine();
		stepTo(engine, 2);
		RuntimeException e = assertThrows(RuntimeException.class, () -> engine.saveRootObjectSnapshot(file.getPath()));
		assertEquals(Messages.SNAPSHOTS_NOT_SUPPORTED, e.getMessage());
		// The refused save has written nothing, so the temp file is still empty.
		assertEquals(0, file.length());
		// The load is refused on a fresh engine at default flags. The message alone shows it is
		// the flags, not the empty file, that stop it.
		e = assertThrows(RuntimeException.class, () -> new Engine().loadRootObjectFromSnapshot(file.getPath()));
		assertEquals(Messages.SNAPSHOTS_NOT_SUPPORTED, e.getMessage());
		Simulation sim = new Simulation();
		e = assertThrows(RuntimeException.class, () -> sim.setLoadRootFromSnapshot(file.getPath()));
		assertEquals(Messages.SNAPSHOT_LOAD_NOT_ALLOWED, e.getMessage());
		// The refused path is not kept; the simulation still reports no snapshot load.
		assertFalse(sim.isLoadRootFromSnapshot());
		EngineEventsTest.stopCleanly(engine);
	}

	@Test
	void aSavedRootLoadsBackWithTimeEventsAndState() throws Exception {
		File file = File.createTempFile("t4-root", ".snapshot");
		file.deleteOnExit();
		Engine engine = new Simulation().getEngine();
		engine.setVMethods(SNAPSHOT_FLAGS);
		Model model = stepTo(engine, 5);
		engine.saveRootObjectSnapshot(file.getPath());
		assertTrue(Files.size(file.toPath()) > 0);

		Engine loaded = new Simulation().getEngine();
		// The loading engine needs the raised flags as well as the saving one.
		loaded.setVMethods(SNAPSHOT_FLAGS);
		Model copy = (Model) loaded.loadRootObjectFromSnapshot(file.getPath());
		assertNotSame(model, copy);
		assertSame(copy, loaded.getRoot());
		// Loaded objects are bound to the loading engine, nested agents included.
		assertSame(loaded, copy.getEngine());
		assertSame(loaded, copy.people.get(3).getEngine());
		// A loaded engine is left paused, not running.
		assertEquals(Engine.PAUSED, loaded.getState());
		assertEquals(engine.time(), loaded.time());
		assertEquals(5, copy.messagesSent);
		assertEquals(received(model), received(copy));
		// The pending tick survives the snapshot; without it the copy could not run on.
		assertTrue(copy.tick.isActive());

		// a stream that delivers the snapshot in parts is read to its end
		Engine piped = new Simulation().getEngine();
		piped.setVMethods(SNAPSHOT_FLAGS);
		assertEquals(received(model), received(loadThroughPipe(piped, file)));
		EngineEventsTest.stopCleanly(piped);

		// both run on alike, with the pending tick and the saved random generator
		engine.setStopTime(12);
		loaded.setStopTime(12);
		assertTrue(engine.runFast());
		assertTrue(loaded.runFast());
		// Both reach stop time 12, and the copy ends with the same counts as the original.
		assertEquals(12, copy.messagesSent);
		assertEquals(received(model), received(copy));
		EngineEventsTest.stopCleanly(engine);
		EngineEventsTest.stopCleanly(loaded);

		// an experiment starts from the snapshot
		Simulation sim = new Simulation();
		sim.getEngine().setVMethods(SNAPSHOT_FLAGS);
		sim.setLoadRootFromSnapshot(file.getPath());
		// This one step loads the root from the file and then runs up to the next event.
		sim.step();
		assertEquals(Simulation.PAUSED, sim.getState());
		Model fromFile = (Model) sim.getEngine().getRoot();
		// the step from the loaded time 5 goes on to the pending tick's time
		assertEquals(6.0, sim.getEngine().time());
		assertEquals(5, fromFile.messagesSent);
		sim.getEngine().setStopTime(12);
		assertTrue(sim.getEngine().runFast());
		assertEquals(received(copy), received(fromFile));
		EngineEventsTest.stopCleanly(sim.getEngine());
	}
}
