/*
 * Tests assorted engine support classes: the model-execution SerialExecutor and how a
 * presentation's panel pauses it, counting streams, DoubleBuffer swapping and the allocation lock
 * of a deserialised BufferHolder. It also covers snapshot iteration in SegmentedList and in
 * environment stepping, unmodifiable iterators, ErrorReporter helpers, and LocaleResolver's locale
 * and bundle names. Several checks reach private state by reflection; the static locale is put
 * back afterwards.
 */
package com.xj.anylogic.engine.internal.support;

import static org.junit.jupiter.api.Assertions.*;

import com.xj.anylogic.engine.Agent;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.Environment;
import com.xj.anylogic.engine.presentation.Panel;
import com.xj.anylogic.engine.presentation.Presentation;
import com.xj.anylogic.engine.presentation.PresentationHarness;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SupportTest {

	@Test
	void engineQueuesRunInOrderPauseWhileThePanelIsDetachedAndSurviveAFailingTask() throws Exception {
		Presentation presentation = PresentationHarness.open(new example.Simulation());
		SwingUtilities.invokeAndWait(presentation::start);
		// in application mode the panel leaves the queues alone; component mode attaches them
		Field mode = Presentation.class.getDeclaredField("mode");
		mode.setAccessible(true);
		mode.set(presentation, Presentation.MODE_COMPONENT);
		// The engine's serial queue, which the panel controls once the mode is component.
		SerialExecutor queue = presentation.getExperiment().getEngine().modelExecutionCommandQueue;
		JFrame frame = (JFrame) presentation.getContainer();
		Panel panel = presentation.getPanel();
		// Removing the panel from the frame shuts the queue, so tasks queued now wait instead of
		// running.
		SwingUtilities.invokeAndWait(() -> frame.getContentPane().remove(panel));
		List<String> ran = Collections.synchronizedList(new ArrayList<String>());
		CountDownLatch done = new CountDownLatch(1);
		// Each task records the name of the thread it runs on, which must be the queue's own named
		// thread.
		queue.execute(() -> ran.add("1 " + Thread.currentThread().getName()));
		// This task's exception must not stop the tasks queued after it.
		queue.execute(() -> {
			throw new IllegalStateException("reported, and the queue goes on");
		});
		queue.execute(() -> ran.add("2 " + Thread.currentThread().getName()));
		queue.execute(done::countDown);
		// the detached panel has shut the queue: the tasks wait in it
		assertTrue(queue.shutdown);
		assertTrue(ran.isEmpty());
		// Putting the panel back restarts the queue; done is counted down only after the earlier
		// tasks, so the list is complete when the await returns.
		SwingUtilities.invokeAndWait(() -> frame.getContentPane().add(panel));
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertEquals(Arrays.asList("1 " + Messages.MODEL_EXECUTION_QUEUE_NAME, "2 " + Messages.MODEL_EXECUTION_QUEUE_NAME), ran);
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	@Test
	void countingStreamsReportTheRunningTotal() throws Exception {
		List<Long> counts = new ArrayList<Long>();
		// onCount gets the position after each change: read() 1, read of 4 gives 5, mark at 5,
		// read of 10 gives 15, reset 5, skip 5 gives 10, reset 5, a second reset at 5 reports
		// nothing, then reads give 15, 25, 35 and a last read of 5 bytes gives 40; the read() at
		// end of input reports nothing.
		CountingInputStream in = new CountingInputStream(new ByteArrayInputStream(new byte[40])) {
			@Override
			public void onCount(long count) {
				counts.add(count);
			}
		};
		byte[] buffer = new byte[10];
		in.read();
		in.read(buffer, 0, 4);
		in.mark(100);
		in.read(buffer);
		in.reset();
		in.skip(5);
		in.reset();
		in.reset();
		while (in.read(buffer) > 0) {
		}
		in.read();
		assertEquals(Arrays.asList(1L, 5L, 15L, 5L, 10L, 5L, 15L, 25L, 35L, 40L), counts);
		counts.clear();
		ByteArrayOutputStream sink = new ByteArrayOutputStream();
		// write(7) counts 1, ten bytes make 11 and five bytes from offset 2 make 16, all passed on
		// to the sink.
		CountingOutputStream out = new CountingOutputStream(sink) {
			@Override
			public void onCount(long count) {
				counts.add(count);
			}
		};
		out.write(7);
		out.write(new byte[10]);
		out.write(new byte[10], 2, 5);
		assertEquals(Arrays.asList(1L, 11L, 16L), counts);
		assertEquals(16, sink.size());
	}

	@Test
	void doubleBufferSwapsAtOnceOrWhenTheSuspensionEnds() throws Exception {
		DoubleBuffer buffer = new DoubleBuffer();
		buffer.resize(30, 20, true);
		BufferedImage a = buffer.getFrontImage();
		BufferedImage b = buffer.getBackImage();
		// Not suspended, the swap happens at once and b becomes the front image.
		buffer.swapIfReady(false);
		assertSame(b, buffer.getFrontImage());
		// suspended: a swap waits for a forced one or the next suspend
		buffer.suspend();
		// Suspending while already suspended throws.
		assertThrows(IllegalStateException.class, buffer::suspend);
		buffer.swapIfReady(false);
		assertSame(b, buffer.getFrontImage());
		// Unsuspending does not perform the pending swap; the next suspend does, bringing a back
		// to the front.
		buffer.unsuspend();
		assertSame(b, buffer.getFrontImage());
		buffer.suspend();
		assertSame(a, buffer.getFrontImage());
		// A forced swap happens despite the suspension.
		buffer.swapIfReady(true);
		assertSame(b, buffer.getFrontImage());

		// the holder a panel keeps: a fresh registry after deserialisation, allocations one at a time
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The holder is written and read back, so getBuffers is tested on the deserialised
		// instance.
		new ObjectOutputStream(bytes).writeObject(new BufferHolder());
		BufferHolder holder = (BufferHolder) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		Slots<DoubleBuffer> slots = holder.getBuffers();
		// This thread holds the allocation, so the other thread's beginAllocation must wait until
		// endAllocation below.
		slots.beginAllocation();
		AtomicBoolean second = new AtomicBoolean();
		Thread other = new Thread(() -> {
			slots.beginAllocation();
			second.set(true);
			slots.endAllocation();
		});
		other.start();
		// Spins until the other thread is waiting inside beginAllocation, or has ended, before
		// checking it has not got past it.
		while (other.getState() != Thread.State.WAITING && other.isAlive())
			Thread.sleep(5);
		assertFalse(second.get());
		slots.endAllocation();
		other.join(20000);
		assertTrue(second.get());
	}

	/** A root agent whose agents, not replicated, sit straight in the environment's list. */
	public static class Colony extends Agent {
		private static final long serialVersionUID = 1L;
		/**
		 * stepped records agents in the order onStep is called; members holds the four agents
		 * built in create.
		 */
		final Environment environment = new Environment(this);
		final List<Agent> stepped = new ArrayList<Agent>();
		final Agent[] members = new Agent[4];

		public Colony(Engine engine) {
			super(engine, null, null);
		}

		@Override
		public void create() {
			environment.setSpaceContinuous(100, 100);
			for (int i = 0; i < members.length; i++) {
				int index = i;
				// Each member is an anonymous agent owned by this colony; only the first one
				// changes the environment while the step runs.
				members[i] = new Agent(getEngine(), this, null) {
					private static final long serialVersionUID = 1L;

					@Override
					public void onStep() {
						stepped.add(this);
						if (index == 0) {
							// agents come and go while the step walks the list
							members[2].setEnvironment(null);
							new Agent(getEngine(), Colony.this, null).setEnvironment(environment);
						}
					}
				};
				members[i].setEnvironment(environment);
			}
			// The base create runs only after the members are placed in the environment.
			super.create();
		}

		@Override
		public void start() {
			super.start();
			environment.enableSteps(1);
		}
	}

	@Test
	void snapshotCursorsStayValidWhileAgentsComeAndGoAndViewsAreReadOnly() throws Exception {
		Engine engine = new Engine();
		Colony colony = new Colony(engine);
		engine.start(colony);
		engine.step();
		// Member 0 removed member 2 and added a new agent during the step, yet exactly the four
		// original members were stepped, in order; the size stays 4 − 1 + 1 = 4.
		assertEquals(Arrays.asList(colony.members), colony.stepped);
		assertEquals(4, colony.environment.size());

		SegmentedList<String> list = new SegmentedList<String>(1);
		list.addAll(Arrays.asList("a", "b", "c"));
		// A cursor from index 1 sees the list as it was when created, whatever the removal, add
		// and set below do.
		ListCursor<String> snapshot = list.listIterator(1);
		ListCursor<String> second = list.listIterator(0);
		list.remove("b");
		list.add("d");
		list.set(0, "e");
		// The snapshot yields b and c, has no next since d is not seen, then gives c back at
		// previous index 1; the second cursor yields the old first element a, not e.
		assertEquals(Arrays.asList("b", "c", false, "c", 1, "a"), Arrays.asList(snapshot.next(), snapshot.next(), snapshot.hasNext(),
				snapshot.previous(), snapshot.previousIndex(), second.next()));
		snapshot.close();
		second.close();
		// A closed cursor reports no further elements.
		assertFalse(snapshot.hasNext());
		ListCursor<String> third = list.listIterator(0);
		list.clear();
		// A cursor made before clear still yields e.
		assertEquals("e", third.next());
		third.close();
		list.add("x");
		// The no-argument listIterator is live: set and add change the list to y, z.
		ListIterator<String> live = list.listIterator();
		live.next();
		live.set("y");
		live.add("z");
		assertEquals(Arrays.asList("y", "z"), list);

		Iterator<String> readOnly = new UnmodifiableIterator<String>(list.iterator());
		ListIterator<String> readOnlyList = new UnmodifiableListIterator<String>(list.listIterator());
		assertEquals("y", readOnly.next());
		assertEquals("y", readOnlyList.next());
		assertEquals("y", readOnlyList.previous());
		// Each change through the read-only wrappers, and a remove or add through an index-taking
		// listIterator, fails with the same message, and the list stays y, z.
		for (Runnable change : new Runnable[] { readOnly::remove, readOnlyList::remove, () -> readOnlyList.set("q"),
				() -> readOnlyList.add("q"), list.listIterator(0)::remove, () -> list.listIterator(1).add("q") }) {
			assertEquals(Messages.UNMODIFIABLE, assertThrows(UnsupportedOperationException.class, change::run).getMessage());
		}
		assertEquals(Arrays.asList("y", "z"), list);
	}

	@Test
	void errorReporterHelpersGiveTextTracesNamesDatesAndStreams(@TempDir File dir) throws Exception {
		// Whole floating values print without a fraction, so 7.0f gives "7", and null prints as
		// "null".
		Object[] values = { "text", (short) -4, Long.MAX_VALUE, 2.5, 7.0f, true, 'c', null };
		String[] texts = { "text", "-4", "9223372036854775807", "2.5", "7", "true", "c", "null" };
		for (int i = 0; i < values.length; i++) {
			assertEquals(texts[i], ErrorReporter.formatValue(values[i]));
		}

		IllegalStateException root = new IllegalStateException("root");
		RuntimeException top = new RuntimeException("top", new IOException("middle", root));
		// The chain starts with the top exception's text and adds one CAUSE_FORMAT entry per
		// cause, innermost last; a single exception gives just its own text.
		String chain = ErrorReporter.describeChain(top);
		int middle = chain.indexOf(String.format(Messages.CAUSE_FORMAT, top.getCause()));
		String last = String.format(Messages.CAUSE_FORMAT, root);
		assertTrue(chain.startsWith(top.toString()) && middle > 0 && chain.endsWith(last) && chain.indexOf(last) > middle, chain);
		assertEquals(root.toString(), ErrorReporter.describeChain(root));

		Exception bare = new Exception();
		bare.setStackTrace(new StackTraceElement[0]);
		RuntimeException outer = new RuntimeException(new Exception(bare));
		StackTraceElement[] frames = outer.getStackTrace();
		StackTraceElement[] causeFrames = outer.getCause().getStackTrace();
		// trimTopFrame drops the first frame of the exception and of each cause in place and
		// returns the same object; an empty trace stays empty.
		assertSame(outer, ErrorReporter.trimTopFrame(outer));
		assertArrayEquals(Arrays.copyOfRange(frames, 1, frames.length), outer.getStackTrace());
		assertArrayEquals(Arrays.copyOfRange(causeFrames, 1, causeFrames.length), outer.getCause().getStackTrace());
		assertEquals(0, bare.getStackTrace().length);
		// keepBottomFrame keeps only the last frame of each trace in the chain.
		ErrorReporter.keepBottomFrame(outer);
		assertArrayEquals(new StackTraceElement[] { frames[frames.length - 1] }, outer.getStackTrace());
		assertArrayEquals(new StackTraceElement[] { causeFrames[causeFrames.length - 1] }, outer.getCause().getStackTrace());

		// Characters unusable in file names are replaced: the double quote by ', * and ? by _, / :
		// \ and | by -, < and > by [ and ], while spaces and dots stay.
		assertEquals("a'b_c_d-e-f-g-h[i]j k.csv", ErrorReporter.sanitizeFileName("a\"b*c?d/e:f\\g|h<i>j k.csv"));

		File file = new File(dir, "data.bin");
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		// With no presentation an existing path is read straight from disk.
		try (InputStream in = ErrorReporter.openStream(null, file.getPath())) {
			assertArrayEquals(new byte[] { 1, 2, 3 }, in.readAllBytes());
		}
		// without a presentation a path not on disk is still looked for on the class path
		try (InputStream in = ErrorReporter.openStream(null, "com/xj/anylogic/engine/presentation/error.gif")) {
			assertTrue(in.read() >= 0);
		}
		Presentation presentation = PresentationHarness.open(new example.Simulation());
		try (InputStream in = ErrorReporter.openStream(presentation, "com/xj/anylogic/engine/presentation/error.gif")) {
			assertTrue(in.read() >= 0);
		}
		// a missing absolute path is looked for by its name, then on the class path
		RuntimeException missing = assertThrows(RuntimeException.class, () -> ErrorReporter.openStream(presentation, new File(dir, "none/x.bin").getPath()));
		// The error message names only the file, x.bin.
		assertEquals(String.format(Messages.OPEN_FAILED, "x.bin"), missing.getMessage());
		SwingUtilities.invokeAndWait(() -> ((JFrame) presentation.getContainer()).dispose());
	}

	@Test
	void localeSettingKeepsTheSystemLocaleAndBundleNamesGoFromMostSpecific() throws Exception {
		// every source of the setting is behind hidden names: the tag is handed over directly
		Field cached = LocaleResolver.class.getDeclaredField("locale");
		Field systemTag = LocaleResolver.class.getDeclaredField("systemLocaleTag");
		Method setFromTag = LocaleResolver.class.getDeclaredMethod("setLocaleFromTag", String.class);
		cached.setAccessible(true);
		systemTag.setAccessible(true);
		setFromTag.setAccessible(true);
		// The cached locale is static, so it is saved here and put back in finally for other
		// tests.
		Object before = cached.get(null);
		try {
			// An unknown tag leaves no cached locale.
			setFromTag.invoke(null, "xx_YY");
			assertNull(cached.get(null));
			// The system's own tag caches the default locale.
			setFromTag.invoke(null, systemTag.get(null));
			assertEquals(Locale.getDefault(), cached.get(null));
			cached.set(null, new Locale("de", "AT", "Wien"));
			// Dots in the base name become slashes, and names run from language, country and
			// variant down to the bare base name, each with the given suffix.
			assertEquals(Arrays.asList("a/b/Msg_de_AT_Wien.txt", "a/b/Msg_de_AT.txt", "a/b/Msg_de.txt", "a/b/Msg.txt"),
					Arrays.asList(LocaleResolver.getCandidateBundleNames("a.b.Msg", ".txt")));
		} finally {
			cached.set(null, before);
		}
	}
}
