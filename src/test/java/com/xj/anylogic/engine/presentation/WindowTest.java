/*
 * Opens real experiment windows around the example Simulation and drives them the way a user
 * would: pressing toolbar buttons by action command, sending mouse events and reading the panel
 * back as pixels. open records each window in opened so that closeAll, run after every test, can
 * stop its experiment, pause its render thread and dispose its frames, and then close any dialog
 * left showing. ui and uiGet run work on the event thread and pass results and failures back,
 * until and untilUi poll a condition for up to 20 seconds, and get reads private fields by
 * reflection so tests can watch labels, threads and timers. Some tests hold the engine's
 * mutexModelWrite to keep the model thread blocked while they observe the window. The close test
 * runs main in a child JVM, because closing ends the application.
 */
package com.xj.anylogic.engine.presentation;

import static org.junit.jupiter.api.Assertions.*;

import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.internal.support.Messages;

import example.Model;
import example.Person;
import example.Simulation;

import java.awt.*;
import java.awt.event.*;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The experiment window with the example model; also the helpers of NavigationTest. */
class WindowTest {

	/**
	 * Shared by all tests and emptied by closeAll.
	 */
	private static final List<Presentation> opened = new ArrayList<Presentation>();

	static Presentation open(Experiment<?> experiment) throws Exception {
		Presentation p = PresentationHarness.open(experiment);
		opened.add(p);
		ui(p::start);
		return p;
	}

	@AfterEach
	void close() throws Exception {
		closeAll();
	}

	/**
	 * Each experiment is stopped and its render thread paused before its status bar and frame are
	 * disposed. Dialogs are not in opened, so they are closed in a separate pass afterwards.
	 */
	static void closeAll() throws Exception {
		for (Presentation p : opened) {
			p.getExperiment().stop();
			ui(() -> { p.panel.pauseRenderThread(); p.getStatusBar().dispose(); p.getFrame().dispose(); });
		}
		opened.clear();
		for (Window w : Window.getWindows())
			if (w instanceof JDialog)
				ui(w::dispose);
	}

	/**
	 * Unlike Runnable, this lets the lambdas throw checked exceptions.
	 */
	interface UiTask { void run() throws Exception; }

	static void ui(UiTask task) throws Exception {
		uiGet(() -> { task.run(); return null; });
	}

	static <T> T uiGet(Callable<T> task) throws Exception {
		// Runs the task directly when already on the event thread, because invokeAndWait throws if
		// called from it.
		if (SwingUtilities.isEventDispatchThread()) return task.call();
		// Slot 0 holds the result and slot 1 any throwable, which is rethrown as it was.
		Object[] result = new Object[2];
		SwingUtilities.invokeAndWait(() -> {
			try { result[0] = task.call(); } catch (Throwable t) { result[1] = t; }
		});
		if (result[1] instanceof Exception) throw (Exception) result[1];
		if (result[1] instanceof Error) throw (Error) result[1];
		@SuppressWarnings("unchecked") T t = (T) result[0];
		return t;
	}

	static void until(String what, BooleanSupplier condition) throws Exception {
		// The deadline is 20 seconds on nanoTime, checked every 5 ms.
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > deadline) fail("timed out waiting: " + what);
			Thread.sleep(5);
		}
	}

	static void untilUi(String what, Callable<Boolean> condition) throws Exception {
		// BooleanSupplier cannot throw checked exceptions, so a failure is rethrown wrapped in a
		// RuntimeException.
		until(what, () -> { try { return uiGet(condition); } catch (Exception e) { throw new RuntimeException(e); } });
	}

	/**
	 * Depth first over the children of root, without testing root itself; returns null when
	 * nothing matches.
	 */
	static <T extends Component> T find(Container root, Class<T> cls, Predicate<T> match) {
		for (Component c : root.getComponents()) {
			if (cls.isInstance(c) && match.test(cls.cast(c))) return cls.cast(c);
			T found = c instanceof Container ? find((Container) c, cls, match) : null;
			if (found != null) return found;
		}
		return null;
	}

	static AbstractButton button(Container bar, String command) {
		return find(bar, AbstractButton.class, b -> command.equals(b.getActionCommand()));
	}

	/** A disabled button does nothing. */
	static void click(Presentation p, String command) throws Exception {
		// doClick(0) fires the action on the event thread at once, with no pressed delay, so the
		// button's own handling is done when ui returns; work that the action hands to other
		// threads may still be running.
		ui(() -> button(p.getToolBar(), command).doClick(0));
	}

	static void mouse(Component c, int id, int x, int y, int button, boolean popupTrigger) throws Exception {
		// The button's mask is held for a press or a drag and cleared for a release or a click, as
		// a real mouse would report it.
		int down = id == MouseEvent.MOUSE_RELEASED || id == MouseEvent.MOUSE_CLICKED ? 0 : InputEvent.getMaskForButton(button);
		ui(() -> c.dispatchEvent(new MouseEvent(c, id, 0, down, x, y, 1, popupTrigger, button)));
	}

	/**
	 * Only the runtime class's own declared fields are found; a field declared on a superclass
	 * throws NoSuchFieldException.
	 */
	@SuppressWarnings("unchecked")
	static <T> T get(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}

	static BufferedImage shot(Component c) throws Exception {
		return uiGet(() -> {
			// Paints the component into an opaque image on the event thread, so pixels can be
			// compared without a screen capture.
			BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
			c.paint(image.getGraphics());
			return image;
		});
	}

	static void stepAndShowRoot(Presentation p) throws Exception {
		click(p, "Step");
		// Step returns before the step finishes, so the test waits for PAUSED before switching to
		// the root level.
		until("paused after step", () -> p.getExperiment().getState() == Experiment.PAUSED);
		click(p, "LevelRoot");
		assertSame(p.getExperiment().getEngine().getRoot(), p.getPanel().getPresentable());
	}

	@Test
	void windowDrawsTheShownObjectThroughItsRenderLoop() throws Exception {
		Simulation sim = new Simulation();
		Presentation p = open(sim);
		JFrame frame = p.getFrame();
		assertTrue(frame.isShowing());
		// The frame's title is the engine's header text, and the toolbar, panel and status bar
		// fill the north, centre and south of its border layout.
		assertEquals(sim.getEngine().getHeaderText(), frame.getTitle());
		BorderLayout layout = (BorderLayout) frame.getContentPane().getLayout();
		assertSame(p.getToolBar(), layout.getLayoutComponent(BorderLayout.NORTH));
		assertSame(p.getPanel(), layout.getLayoutComponent(BorderLayout.CENTER));
		assertSame(p.getStatusBar(), layout.getLayoutComponent(BorderLayout.SOUTH));

		stepAndShowRoot(p);
		Model root = (Model) sim.getEngine().getRoot();
		Panel panel = p.getPanel();
		panel.setOffsets(20, 20);
		// The render loop draws asynchronously, so the check is retried: each person must be red
		// once it has received a message and blue before, and model point (250, 250) must stay
		// white.
		untilUi("agents drawn", () -> {
			BufferedImage image = shot(panel);
			for (Person person : root.people)
				if ((image.getRGB(panel.xToScreen(person.getX()), panel.yToScreen(person.getY())) & 0xffffff) != (person.messagesReceived > 0 ? 0xff0000 : 0xff))
					return false;
			return (image.getRGB(panel.xToScreen(250), panel.yToScreen(250)) & 0xffffff) == 0xffffff;
		});
	}

	@Test
	void statusBarShowsStateIconsMarksAndCustomizes() throws Exception {
		Simulation sim = new Simulation();
		Presentation p = open(sim);
		StatusBar bar = p.getStatusBar();
		// The state label is private to the status bar and is read by reflection.
		JLabel state = get(bar, "stateLabel");
		assertSame(p.statusIdleIcon, state.getIcon());

		click(p, "Step");
		untilUi("paused icon", () -> state.getIcon() == p.statusPausedIcon);
		assertTrue(uiGet(() -> ((JLabel) get(bar, "discreteLabel")).isVisible()));

		// real time x4 (an event each 250 ms); a model held up shows the violation mark
		click(p, "RTScaleX1");
		// RTScaleX1 sets real time at x1, and the two SpeedUp clicks take it to the x4 the comment
		// above states.
		click(p, "SpeedUp");
		click(p, "SpeedUp");
		click(p, "Run");
		untilUi("running icon", () -> state.getIcon() == p.statusRunningIcon);
		Engine engine = sim.getEngine();
		double time = engine.time();
		until("model runs", () -> engine.time() > time + 1);
		// held up across three real-time measurements of the bar, so for a whole interval of them
		JLabel violation = get(bar, "realTimeLabel");
		AtomicBoolean marked = new AtomicBoolean();
		// The listener records the mark even if it is hidden again before the test looks.
		ui(() -> violation.addComponentListener(new ComponentAdapter() {
			@Override public void componentShown(ComponentEvent e) { marked.set(true); }
		}));
		// While this thread holds mutexModelWrite, the model thread blocks on it, and the loop
		// waits for three changes of lastRealTimeCheck during that hold.
		Thread model = get(engine, "engineThread");
		synchronized (engine.mutexModelWrite) {
			until("model held up", () -> model.getState() == Thread.State.BLOCKED);
			for (int i = 0; i < 3; i++) {
				long measured = get(engine, "lastRealTimeCheck");
				untilUi("a measurement", () -> WindowTest.<Long>get(engine, "lastRealTimeCheck") != measured);
			}
		}
		until("violation mark", marked::get);

		// the pause waits for the model step held up by the lock: "please wait"
		synchronized (engine.mutexModelWrite) {
			until("the model's next step waits for the lock", () -> model.getState() == Thread.State.BLOCKED);
			click(p, "Pause");
			// With the lock held the pause cannot complete, so the state stays at the value the
			// test waits for here, and refresh lets the icon be checked.
			until("please wait", () -> sim.getState() == 6);
			ui(p::refresh);
			assertSame(p.statusPleaseWaitIcon, state.getIcon());
		}
		untilUi("paused icon", () -> state.getIcon() == p.statusPausedIcon);
		click(p, "Stop");
		untilUi("idle icon", () -> state.getIcon() == p.statusIdleIcon);
		// Stop time 3 in virtual time lets the run end on its own and show the finished icon.
		engine.setStopTime(3);
		click(p, "VT");
		click(p, "Run");
		untilUi("finished icon", () -> state.getIcon() == p.statusFinishedIcon);

		JPopupMenu menu = get(bar, "statusBarMenu");
		ui(() -> button(bar, "CustomizeStatusBar").doClick(0));
		assertTrue(uiGet(menu::isVisible));
		// Unchecking the time section in the status bar's menu hides the time label.
		ui(() -> find(menu, JCheckBoxMenuItem.class, i -> i.getText().equals(Messages.timeSectionLabel)).doClick(0));
		assertFalse(uiGet(() -> ((JLabel) get(bar, "timeLabel")).isVisible()));
	}

	static void assertButtonsFollow(Presentation p) throws Exception {
		// Button i must match isCommandEnabled(Experiment.RUN + i), so this order has to follow
		// the order of those command constants.
		String[] commands = { "Run", "Step", "Pause", "Stop" };
		untilUi("buttons follow", () -> {
			for (int i = 0; i < 4; i++)
				if (button(p.getToolBar(), commands[i]).isEnabled() != p.getExperiment().isCommandEnabled(Experiment.RUN + i))
					return false;
			return true;
		});
	}

	@Test
	void runStepPauseStopThroughTheToolbar() throws Exception {
		Simulation sim = new Simulation();
		Engine engine = sim.getEngine();
		Presentation p = open(sim);
		assertButtonsFollow(p);
		click(p, "Pause");
		// Pause while idle changes nothing.
		assertEquals(Experiment.IDLE, sim.getState());

		click(p, "Step");
		until("paused", () -> sim.getState() == Experiment.PAUSED);
		assertEquals(1, engine.time());
		assertButtonsFollow(p);
		click(p, "Run");
		// Run sets RUNNING before click returns, so no wait is needed here.
		assertEquals(Experiment.RUNNING, sim.getState());
		assertButtonsFollow(p);
		click(p, "Pause");
		until("paused", () -> sim.getState() == Experiment.PAUSED);
		assertButtonsFollow(p);

		// a step either advances the time or runs the event due
		double time = engine.time();
		long events = engine.getEventCount();
		click(p, "Step");
		until("one more step", () -> engine.time() > time || engine.getEventCount() > events);

		click(p, "LevelRoot");
		click(p, "Stop");
		until("idle", () -> sim.getState() == Experiment.IDLE);
		assertButtonsFollow(p);
		// After Stop the panel shows the experiment again, though LevelRoot had switched it to the
		// root.
		assertSame(sim, p.getPanel().getPresentable());
	}

	@Test
	void speedStaysInBoundsAndVirtualTimeToggles() throws Exception {
		Simulation sim = new Simulation();
		Presentation p = open(sim);
		Engine engine = sim.getEngine();
		JTextField scale = get(p.getToolBar(), "timeScaleField");
		assertFalse(engine.getRealTimeMode());
		// SpeedUp is disabled while the engine runs in virtual time.
		assertFalse(button(p.getToolBar(), "SpeedUp").isEnabled());

		click(p, "RTScaleX1");
		assertTrue(engine.getRealTimeMode());
		// Twelve clicks go past the top, so the scale stops at 512 and SpeedUp is disabled; twenty
		// SlowDown clicks stop at 1/512.
		for (int i = 0; i < 12; i++)
			click(p, "SpeedUp");
		assertEquals(512, engine.getRealTimeScale());
		assertEquals("x512", scale.getText());
		assertFalse(button(p.getToolBar(), "SpeedUp").isEnabled());
		for (int i = 0; i < 20; i++)
			click(p, "SlowDown");
		assertEquals(1.0 / 512, engine.getRealTimeScale());
		assertEquals("x1/512", scale.getText());
		click(p, "RTScaleX1");
		assertEquals(1, engine.getRealTimeScale());

		// unforced updates (the render loop's) are taken at most every 200 ms
		untilUi("unforced update held back", () -> {
			engine.setRealTimeScale(1);
			p.getToolBar().updateState(true);
			engine.setRealTimeScale(4);
			p.getToolBar().updateState(false);
			return scale.getText().equals("x1");
		});
		// Once 200 ms have passed, an unforced update is taken and shows x4.
		untilUi("unforced update taken", () -> {
			p.getToolBar().updateState(false);
			return scale.getText().equals("x4");
		});

		click(p, "VT");
		assertFalse(engine.getRealTimeMode());
	}

	/**
	 * Counts pixels, away from a 2-pixel border, that are none of white, red, blue or light gray;
	 * any other colour can only be an edge blended by antialiasing.
	 */
	static int blendedPixels(BufferedImage image) {
		int count = 0;
		for (int y = 2; y < image.getHeight() - 2; y++)
			for (int x = 2; x < image.getWidth() - 2; x++) {
				int rgb = image.getRGB(x, y) & 0xffffff;
				if (rgb != 0xffffff && rgb != 0xff0000 && rgb != 0xff && rgb != (Color.LIGHT_GRAY.getRGB() & 0xffffff)) count++;
			}
		return count;
	}

	@Test
	void frameRateAdaptiveAntialiasingAndRefreshDriveTheRenderLoop() throws Exception {
		Simulation sim = new Simulation();
		Presentation p = open(sim);
		Panel panel = p.getPanel();
		JTextField rate = get(p.getToolBar(), "frameRateField");
		assertTrue(panel.isFrameManagementAdaptive());
		click(p, "FramesRare");
		// In adaptive mode the FramesRare command changes the balance, not the rate.
		assertEquals(4, panel.getFrameManagementBalance());

		click(p, "AdaptiveFR");
		assertFalse(panel.isFrameManagementAdaptive());
		// With adaptive mode off, the rate field shows 25 after FramesFrequent, and twelve
		// FramesRare clicks stop at 0.1 with the button disabled.
		click(p, "FramesFrequent");
		assertEquals("25" + Messages.frameRateSuffix, rate.getText());
		for (int i = 0; i < 12; i++)
			click(p, "FramesRare");
		assertEquals(0.1, panel.getFrameRate(), 1e-9);
		assertEquals("0.1" + Messages.frameRateSuffix, rate.getText());
		assertFalse(button(p.getToolBar(), "FramesRare").isEnabled());
		// a rate off the ladder steps down to no less than the lowest rate
		panel.setFrameRate(3);
		ui(p::refresh);
		click(p, "FramesRare");
		assertTrue(panel.getFrameRate() >= 0.1, "rate " + panel.getFrameRate());

		// refresh draws a frame while the loop waits for a wake
		stepAndShowRoot(p);
		Thread loop = get(panel, "renderThread");
		Object lock = get(panel, "renderLock");
		// The loop is waiting on renderLock itself: the thread's lock name ends with the lock's
		// identity hash in hex.
		until("the loop waits for a wake", () -> loop.getState() == Thread.State.WAITING && String.valueOf(ManagementFactory.getThreadMXBean()
				.getThreadInfo(loop.getId()).getLockName()).endsWith(Integer.toHexString(System.identityHashCode(lock))));
		long frames = panel.getFrameCounter();
		click(p, "Refresh");
		until("a frame on refresh", () -> panel.getFrameCounter() > frames);

		// the running loop keeps the rate: four frames take far longer at 1 fps than at 50 fps
		click(p, "RTScaleX1");
		click(p, "Run");
		long[] took = new long[2];
		for (int i = 0; i < 2; i++) {
			panel.setFrameRate(i == 0 ? 50 : 1);
			click(p, "Refresh");
			long start = System.nanoTime(), from = panel.getFrameCounter();
			until("four frames", () -> panel.getFrameCounter() >= from + 4);
			took[i] = System.nanoTime() - start;
		}
		// Four frames take about 4 seconds at 1 fps and about 80 ms at 50 fps, so a factor of 5
		// leaves wide room for scheduling.
		assertTrue(took[1] >= 5 * took[0], took[0] + " ns vs " + took[1]);

		// edges blend only while antialiasing is on
		click(p, "Pause");
		until("paused", () -> sim.getState() == Experiment.PAUSED);
		click(p, "Refresh");
		untilUi("blended edges", () -> blendedPixels(shot(panel)) > 0);
		click(p, "AntiAliasing");
		assertFalse(panel.isAntiAliasingEnabled());
		untilUi("no blended edges", () -> blendedPixels(shot(panel)) == 0);
	}

	@Test
	void zoomHomePanningFullScreenAndPanelSize() throws Exception {
		Presentation p = open(new Simulation());
		Panel panel = p.getPanel();
		ui(() -> p.setPanelSize(400, 300));
		assertEquals(new Dimension(400, 300), uiGet(panel::getSize));

		// The model point under the centre of the 400 x 300 panel stays there after zooming in.
		double centerX = panel.xFromScreen(200), centerY = panel.yFromScreen(150);
		click(p, "ZoomIn");
		assertEquals(1.5, panel.getZoom());
		assertEquals(centerX, panel.xFromScreen(200), 0.01); // around the centre
		assertEquals(centerY, panel.yFromScreen(150), 0.01);
		for (int i = 0; i < 30; i++)
			click(p, "ZoomIn");
		assertEquals(10, panel.getZoom());
		assertFalse(button(p.getToolBar(), "ZoomIn").isEnabled());
		for (int i = 0; i < 40; i++)
			click(p, "ZoomOut");
		assertEquals(0.25, panel.getZoom());

		JTextField zoom = get(p.getToolBar(), "zoomField");
		String[] typed = { "150 %", "abc", "5000", " 20" };
		// Read as percentages: "150 %" gives 1.5, "abc" leaves the zoom, "5000" clamps to the top
		// of 10 and " 20" clamps to the bottom of 0.25.
		double[] zooms = { 1.5, 1.5, 10, 0.25 };
		for (int i = 0; i < typed.length; i++) {
			String text = typed[i];
			ui(() -> { zoom.setText(text); zoom.postActionEvent(); });
			assertEquals(zooms[i], panel.getZoom(), text);
		}
		ui(() -> { zoom.setText("abc"); zoom.postActionEvent(); });
		// After text that cannot be read, the field shows the current zoom again.
		assertEquals("25%", uiGet(zoom::getText));

		click(p, "Home");
		assertEquals(1, panel.getZoom());
		assertEquals(0, panel.getOffsetX());
		click(p, "ZoomIn");
		double ox = panel.getOffsetX(), oy = panel.getOffsetY();
		mouse(panel, MouseEvent.MOUSE_PRESSED, 100, 100, 3, false); // a right-button drag pans, in model units
		mouse(panel, MouseEvent.MOUSE_DRAGGED, 160, 130, 3, false);
		mouse(panel, MouseEvent.MOUSE_RELEASED, 160, 130, 3, false);
		// At zoom 1.5 a drag of 60 by 30 pixels moves the offsets by 60 / 1.5 = 40 and 30 / 1.5 =
		// 20 model units.
		assertEquals(ox + 40, panel.getOffsetX(), 1e-9);
		assertEquals(oy + 20, panel.getOffsetY(), 1e-9);

		JFrame frame = p.getFrame();
		Dimension size = frame.getSize();
		click(p, "FullScreen");
		assertTrue(p.isFullScreen() && frame.isUndecorated());
		assertFalse(p.getToolBar().isVisible() || p.getStatusBar().isVisible());
		click(p, "FullScreen");
		assertFalse(p.isFullScreen() || frame.isUndecorated());
		assertTrue(p.getToolBar().isVisible() && p.getStatusBar().isVisible());
		// The old size comes back after full screen ends, so it is polled.
		untilUi("size restored", () -> size.equals(frame.getSize()));
	}

	@Test
	void dialogsFromAnyThreadToolbarMenuAndLogoLink() throws Exception {
		Simulation failing = new Simulation() {
			private static final long serialVersionUID = 1L;

			@Override
			public Model createRoot(Engine engine) {
				// The root fails to build, so the first step puts the experiment in ERROR and
				// shows an error dialog with this text.
				throw new IllegalStateException("no root today");
			}
		};
		Presentation p = open(failing);
		click(p, "Step");
		until("error state", () -> failing.getState() == Experiment.ERROR);
		JDialog error = waitForDialog(Messages.errorTitle);
		assertNotNull(find(error, JOptionPane.class, o -> String.valueOf(o.getMessage()).contains("no root today")));
		ui(error::dispose);
		ui(p::refresh);
		assertSame(p.statusErrorIcon, ((JLabel) get(p.getStatusBar(), "stateLabel")).getIcon());

		// The call from a plain thread returns before the dialog is dismissed, since join
		// completes and only then is the dialog looked for.
		Thread other = new Thread(() -> p.showMessageDialog("hello"));
		other.start();
		other.join();
		JDialog message = waitForDialog(null);
		assertNotNull(find(message, JOptionPane.class, o -> "hello".equals(o.getMessage())));
		ui(message::dispose);

		// the toolbar's right-click menu
		JPopupMenu menu = p.getToolBar().getComponentPopupMenu();
		click(p, "CustomizeToolBar");
		assertTrue(uiGet(menu::isVisible));
		JCheckBoxMenuItem file = find(menu, JCheckBoxMenuItem.class, i -> i.getText().equals(Messages.fileSectionLabel));
		// The file section is off by default; turning it on shows the save button, matched by
		// identity with the command constant.
		assertFalse(file.isSelected());
		ui(() -> file.doClick(0));
		assertTrue(find(p.getToolBar(), AbstractButton.class, b -> b.getActionCommand() == Presentation.saveCommand).isVisible());
		// animation is refused at the default flags
		assertNull(find(menu, JCheckBoxMenuItem.class, i -> i.getText().equals(Messages.animatingItemLabel)));
		assertEquals(Messages.animationNotSupported, assertThrows(RuntimeException.class, () -> p.setAnimating(true)).getMessage());

		// a failing browser is reported (on the error stream), not thrown
		click(p, "Logo");
	}

	/**
	 * A null title matches any showing dialog; when several match, the last one found is kept.
	 */
	static JDialog waitForDialog(String title) throws Exception {
		JDialog[] found = new JDialog[1];
		untilUi("dialog " + title, () -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && (title == null || title.equals(((JDialog) w).getTitle())))
					found[0] = (JDialog) w;
			return found[0] != null;
		});
		return found[0];
	}

	/** Closes a running example (close ends the application, so this runs in a JVM of its own). */
	public static void main(String[] args) throws Exception {
		boolean[] destroyed = new boolean[1];
		Simulation sim = new Simulation() {
			private static final long serialVersionUID = 1L;

			@Override
			public void onDestroy() {
				destroyed[0] = true;
				super.onDestroy();
			}
		};
		Presentation p = PresentationHarness.open(sim);
		ui(p::start);
		click(p, "Run");
		Engine engine = sim.getEngine();
		JFrame frame = p.getFrame();
		// The hook runs as the JVM exits after close and prints what the parent test checks: the
		// state, onDestroy, both queues, the overlay, the frame and the status bar timer.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				System.out.println("closed state=" + sim.getState() + " destroyed=" + destroyed[0] + " queues="
						+ get(engine.modelExecutionCommandQueue, "shutdown") + "," + get(engine.mutexModelActionQueue, "shutdown")
						+ " overlay=" + frame.getGlassPane().isVisible() + " frame=" + frame.isDisplayable()
						+ " timer=" + ((Timer) get(p.getStatusBar(), "timer")).isRunning());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}));
		new Thread(sim::close).start(); // off the event thread, as model code would
	}

	@Test
	void closeStopsTheModelShutsTheQueuesAndDisposes() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The child runs main on the same class path with assertions on, its error output merged
		// into its standard output.
		Process process = new ProcessBuilder(java, "-ea", "-cp", System.getProperty("java.class.path"), WindowTest.class.getName())
				.redirectErrorStream(true).start();
		assertTrue(process.waitFor(60, TimeUnit.SECONDS), "child closes");
		String out = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.exitValue(), out);
		// The parent test requires exactly this line: state 0, onDestroy called, both queues shut
		// down, the overlay visible, the frame disposed and the timer stopped.
		assertTrue(out.contains("closed state=0 destroyed=true queues=true,true overlay=true frame=false timer=false"), out);
	}
}
