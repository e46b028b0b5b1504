/*
 * Exercises JobRunner's two ways of running a Job off the event thread. The first is a modal
 * ProgressDialog shown together with an overlay on the owner's glass pane. The second is a
 * BusyOverlay alone, which can hold several tasks at once. The helpers let the test thread drive
 * Swing: onEdt posts a callable and waits for its value, await polls a condition on the event
 * thread, and shows compares an overlay's pixels with a reference. Job bodies run while the modal
 * dialog pumps events, so they read dialog state through onEdt too; the last test checks that a
 * presentation's close job waits behind the engine's command queue.
 */
package com.xj.anylogic.engine.internal.job;

import static org.junit.jupiter.api.Assertions.*;

import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.presentation.Presentation;
import com.xj.anylogic.engine.presentation.PresentationHarness;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;

class JobsTest {

	/** Runs on the event thread and waits at most 10 s, so a dialog that never closes fails the test. */
	static <T> T onEdt(Callable<T> call) throws Exception {
		FutureTask<T> future = new FutureTask<T>(call);
		SwingUtilities.invokeLater(future);
		try {
			return future.get(10, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			// Unwrapping the cause lets a failure rethrown by runWithDialog reach assertThrows as
			// its own instance, not as an ExecutionException.
			throw (Exception) e.getCause();
		}
	}

	/**
	 * Polls the condition on the event thread every 20 ms, so Swing state is read there, and fails
	 * the test once 20 s pass without it holding.
	 */
	static void await(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (!onEdt(condition)) {
			assertTrue(System.currentTimeMillis() < deadline, "condition not reached in time");
			Thread.sleep(20);
		}
	}

	/**
	 * Scans every open window for a visible ProgressDialog; callers wrap it in onEdt so the window
	 * list is read on the event thread.
	 */
	static boolean progressDialogShowing() {
		for (Window w : Window.getWindows()) {
			if (w instanceof ProgressDialog && w.isVisible()) {
				return true;
			}
		}
		return false;
	}

	static void edt(Runnable run) throws Exception {
		onEdt(() -> {
			run.run();
			return null;
		});
	}

	/** Whether the overlay is painted just as one showing only the given text. */
	static boolean shows(BusyOverlay overlay, String text) {
		// A fresh overlay of the same size, holding only this one task, is painted and compared
		// pixel for pixel, so the check covers what is drawn rather than the overlay's fields.
		BusyOverlay reference = new BusyOverlay();
		reference.setSize(overlay.getSize());
		reference.addTask(text);
		reference.renameTask(text, text);
		return Arrays.equals(picture(reference), picture(overlay));
	}

	/**
	 * Paints into an ARGB image of the overlay's own size and returns the pixels row by row; the
	 * comparison in shows only means something when both overlays have the same size.
	 */
	static int[] picture(BusyOverlay overlay) {
		BufferedImage image = new BufferedImage(overlay.getWidth(), overlay.getHeight(), BufferedImage.TYPE_INT_ARGB);
		overlay.paint(image.getGraphics());
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	@Test
	void dialogJobShowsMessageProgressAndTimeRemainingAndReturnsItsResult() throws Exception {
		JFrame owner = onEdt(() -> new JFrame());
		BusyOverlay overlay = new BusyOverlay();
		// With the overlay as glass pane, the first snapshot can see it shown next to the dialog
		// and the end of the test can see it hidden again.
		edt(() -> owner.setGlassPane(overlay));
		// Four snapshots taken inside the job and asserted only after runWithDialog returns, so no
		// assertion fails on the job's thread.
		Object[][] seen = new Object[4][];
		// 500000 is the 500 s threshold for the time remaining; the job calls onEdt while
		// runWithDialog still occupies the event thread, which works because the modal dialog
		// keeps dispatching events.
		String result = onEdt(() -> JobRunner.runWithDialog(owner, "Reading", "Job", false, 500000, new Job<String>() {
			@Override
			public String run(JobRunner.JobTask task) {
				ProgressDialog dialog = task.dialog;
				try {
					task.setProgress(10);
					// At 10% and well before the threshold the bar is determinate at 10 and the
					// time panel is still hidden.
					seen[0] = onEdt(() -> new Object[] { dialog.isVisible(), overlay.isVisible(), dialog.getProgressBar().isIndeterminate(), dialog.getProgressBar().getValue(), dialog.timePanel.isVisible() });
					// 1000 s have passed: past the 500 s threshold, at 20% the rest takes 4000 s
					onEdt(() -> dialog.startTime -= 1000000);
					task.setProgress(20);
					// 1000 s elapsed at 20% gives 1000 × 80 / 20 = 4000 s, shown as 01:06:40;
					// comparing only seven characters keeps the bit of real time also elapsed from
					// breaking the check.
					seen[1] = onEdt(() -> new Object[] { dialog.timePanel.isVisible(), dialog.timeLabel.getText().substring(0, 7) });
					task.setMessage("Writing");
					// The message is read from the label in the NORTH slot of the content pane's
					// BorderLayout.
					seen[2] = onEdt(() -> new Object[] { ((JLabel) ((BorderLayout) dialog.getContentPane().getLayout()).getLayoutComponent(BorderLayout.NORTH)).getText() });
					// A negative progress value switches the bar to indeterminate and the time
					// label to a dash.
					task.setProgress(-7);
					seen[3] = onEdt(() -> new Object[] { dialog.getProgressBar().isIndeterminate(), dialog.timeLabel.getText() });
				} catch (Exception e) {
					// run declares no checked exceptions, so those from onEdt are wrapped here.
					throw new RuntimeException(e);
				}
				return "done";
			}
		}));
		assertEquals("done", result);
		assertArrayEquals(new Object[] { true, true, false, 10, false }, seen[0]);
		assertArrayEquals(new Object[] { true, "01:06:4" }, seen[1]);
		assertArrayEquals(new Object[] { "Writing" }, seen[2]);
		assertArrayEquals(new Object[] { true, "-" }, seen[3]);
		assertFalse(onEdt(JobsTest::progressDialogShowing));
		assertFalse(onEdt(overlay::isVisible));
		edt(owner::dispose);
	}

	@Test
	void dialogJobFailuresAreRethrownAndShortJobsCloseTheDialog() throws Exception {
		IOException failure = new IOException("disk");
		// With no owner and a threshold of -1, the checked IOException thrown through sneaky must
		// come out of runWithDialog as the very same instance.
		Exception thrown = assertThrows(IOException.class, () -> onEdt(() -> JobRunner.runWithDialog(null, "m", "t", false, -1, new Job<Object>() {
			@Override
			public Object run(JobRunner.JobTask task) {
				throw sneaky(failure);
			}
		})));
		assertSame(failure, thrown);
		StackOverflowError error = new StackOverflowError();
		// An Error from the job is not rethrown as itself but arrives as the cause of the
		// Exception that runWithDialog throws.
		thrown = assertThrows(Exception.class, () -> onEdt(() -> JobRunner.runWithDialog(null, "m", "t", false, -1, new Job<Object>() {
			@Override
			public Object run(JobRunner.JobTask task) {
				throw error;
			}
		})));
		assertSame(error, thrown.getCause());
		// a job that ends at once, again and again, never leaves the modal dialog open
		for (int i = 0; i < 20; i++) {
			int n = i;
			// Each run must return its own index; onEdt's 10 s limit turns a dialog that stays
			// open into a failure.
			assertEquals(n, onEdt(() -> JobRunner.runWithDialog(null, "m", "t", false, 0, new Job<Integer>() {
				@Override
				public Integer run(JobRunner.JobTask task) {
					return n;
				}
			})));
		}
		assertFalse(onEdt(JobsTest::progressDialogShowing));
	}

	/**
	 * T is inferred as RuntimeException at the call site and the cast is erased, so any Throwable
	 * is thrown without a throws clause; the return type only lets callers write throw
	 * sneaky(...).
	 */
	@SuppressWarnings("unchecked")
	static <T extends Throwable> RuntimeException sneaky(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Blocks until end is counted down and records whether it was interrupted and whether its
	 * fallback was asked for; the flags are volatile because the test thread reads them.
	 */
	static class Waiting extends Job<Object> {
		final CountDownLatch end = new CountDownLatch(1);
		final String message;
		volatile boolean interrupted, fellBack;

		Waiting(String message) {
			this.message = message;
		}

		@Override
		public Object run(JobRunner.JobTask task) {
			// Without a message the task keeps the text it was started with.
			if (message != null) {
				task.setMessage(message);
			}
			try {
				end.await();
			} catch (InterruptedException e) {
				interrupted = true;
			}
			return null;
		}

		@Override
		public Object fallbackResult() {
			fellBack = true;
			return null;
		}
	}

	@Test
	void overlayShowsTheCurrentTaskAndItsCancelButtonCallsTheFallback() throws Exception {
		// The frame is shown at 400 × 300 so the overlay has a size to paint and compare.
		JFrame frame = onEdt(() -> {
			JFrame f = new JFrame();
			f.setGlassPane(new BusyOverlay());
			f.setSize(400, 300);
			f.setVisible(true);
			return f;
		});
		BusyOverlay overlay = (BusyOverlay) frame.getGlassPane();
		// a short job first: the button delay of its activation must not carry over to the next
		Waiting first = new Waiting(null);
		edt(() -> JobRunner.runWithOverlay(frame, "short", "Stop", first));
		// The private button timer of this first activation is read by reflection, to wait later
		// until it has stopped.
		Field buttonTimer = BusyOverlay.class.getDeclaredField("buttonTimer");
		buttonTimer.setAccessible(true);
		Timer firstTimer = onEdt(() -> (Timer) buttonTimer.get(overlay));
		first.end.countDown();
		await(() -> !overlay.isVisible());
		Waiting a = new Waiting(null);
		Waiting b = new Waiting("B working");
		edt(() -> {
			// A has no cancel text and B has one; both run at once in the same overlay.
			JobRunner.runWithOverlay(frame, "A running", null, a);
			JobRunner.runWithOverlay(frame, "B running", "Stop B", b);
		});
		// the text shown is that of the task touched last, B's new message
		await(() -> overlay.isVisible() && shows(overlay, "B working"));
		// the cancel button comes after its own delay, not that of the first activation
		await(() -> !firstTimer.isRunning());
		// Checked just after the first timer stopped: B's button must still be hidden here and
		// appear only later.
		assertFalse(onEdt(() -> overlay.getComponentCount() == 1 && overlay.getComponent(0).isVisible()));
		await(() -> overlay.getComponentCount() == 1 && overlay.getComponent(0).isVisible());
		JButton cancel = (JButton) overlay.getComponent(0);
		assertEquals("Stop B", onEdt(cancel::getText));
		// The click has called B's fallbackResult by the time doClick returns, as the next line
		// checks without waiting.
		edt(cancel::doClick);
		assertTrue(b.fellBack);
		// B ends; A's text is shown, without a button, until the last task ends
		await(() -> b.interrupted && !cancel.isVisible() && shows(overlay, "A running"));
		assertTrue(onEdt(overlay::isVisible));
		a.end.countDown();
		await(() -> !overlay.isVisible());
		edt(frame::dispose);
	}

	@Test
	void closingTheWindowRunsBehindTheOverlayUntilTheEngineQueuesStop() throws Exception {
		Presentation presentation = PresentationHarness.open(new example.Simulation());
		edt(presentation::start);
		// component mode: the same close job, without the final System.exit
		Field mode = Presentation.class.getDeclaredField("mode");
		mode.setAccessible(true);
		mode.set(presentation, Presentation.MODE_COMPONENT);
		BusyOverlay overlay = (BusyOverlay) ((JFrame) presentation.getContainer()).getGlassPane();
		CountDownLatch running = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		AtomicBoolean queuedAfter = new AtomicBoolean();
		// Holds the engine's serial queue busy until release is counted down or 20 s pass.
		presentation.getExperiment().getEngine().modelExecutionCommandQueue.execute(() -> {
			running.countDown();
			try {
				release.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		});
		// Queued behind the blocker; it must still not have run when the close job has finished.
		presentation.getExperiment().getEngine().modelExecutionCommandQueue.execute(() -> queuedAfter.set(true));
		// Close is called only once the blocker is running, so the close job has a running task to
		// wait for.
		assertTrue(running.await(20, TimeUnit.SECONDS));
		edt(presentation::close);
		// the close job waits for the queue's running task, behind the overlay with its step
		await(() -> overlay.isVisible() && shows(overlay, Messages.shuttingDownEngine));
		release.countDown();
		await(() -> !overlay.isVisible());
		assertFalse(queuedAfter.get());
		// After the close job, the presentation no longer has a frame.
		assertNull(presentation.getFrame());
		edt(((Window) presentation.getContainer())::dispose);
	}
}
