/*
 * Tests that each experiment kind builds a root object on an engine, drives it through run, step,
 * pause and stop, and reports state, progress and enabled commands. The small Counter root ticks
 * at a set period, so tick counts at a stop time are easy to predict and a chosen tick can throw.
 * The subclasses Runs and Optimization record results from engine callbacks into lists that the
 * tests compare with expected sequences. Waiting is done by polling, and error dialogs shown on
 * the presentation are closed from the Swing thread so later runs are not blocked.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.EventTimeout;
import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.ExperimentCompareRuns;
import com.xj.anylogic.engine.ExperimentCustom;
import com.xj.anylogic.engine.ExperimentOptimization;
import com.xj.anylogic.engine.ExperimentSimulation;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.presentation.Presentation;
import com.xj.anylogic.engine.presentation.PresentationHarness;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The experiment kinds run their models: the example's ExperimentSimulation, compare runs,
 * optimization and a custom experiment. Experiments declared in the engine package are refused,
 * so these live beside the example; the window begins behind its launch check.
 */
class ExperimentsTest {

	/** A root that ticks every period until the stop time. */
	public static class Counter extends ActiveObject {
		double period = 1;
		/**
		 * failAt of -1 never matches because ticks counts up from 1.
		 */
		int ticks, failAt = -1;

		final EventTimeout tick = new EventTimeout(this) {
			@Override
			public void execute() {
				// The count rises before the failure check, so a tick that throws is still
				// counted, which is why a run failing at tick 2 reports 2.
				super.execute();
				ticks++;
				if (ticks == failAt) {
					throw new IllegalStateException("tick " + ticks);
				}
				// Rescheduling only after the check means a throwing tick leaves no further tick
				// pending; with stop time 10 a period of 2.5 fires at 2.5, 5, 7.5 and 10, giving 4
				// ticks.
				restart(period);
			}
		};

		Counter(Engine engine) {
			super(engine, null, null);
		}

		@Override
		public void start() {
			super.start();
			// The first tick comes one period after start, not at time 0.
			tick.restart(period);
		}
	}

	/**
	 * Polls every 5 ms for up to 20 s, then asserts once more, so a condition that never holds
	 * fails the test instead of hanging it.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
			Thread.sleep(5);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Totals messagesReceived over all people, so tests can check it equals messagesSent once the
	 * model is paused or stopped.
	 */
	static int delivered(Model model) {
		int sum = 0;
		for (Person p : model.people) {
			sum += p.messagesReceived;
		}
		return sum;
	}

	// Closes the error dialog the runner shows on the presentation; true if there was one
	static boolean closeErrorDialog() throws Exception {
		AtomicBoolean found = new AtomicBoolean();
		long deadline = System.currentTimeMillis() + 20000;
		while (!found.get() && System.currentTimeMillis() < deadline) {
			// Window lookup and dispose run on the event dispatch thread; every showing JDialog
			// found in one pass is disposed.
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()) {
						found.set(true);
						w.dispose();
					}
				}
			});
			Thread.sleep(10);
		}
		return found.get();
	}

	@Test
	void simulationRunsStepsPausesAndStopsTheExampleModel() throws Exception {
		Simulation sim = new Simulation();
		Presentation presentation = PresentationHarness.open(sim);
		SwingUtilities.invokeAndWait(presentation::start);
		Engine engine = sim.getEngine();
		engine.setRealTimeMode(true);
		engine.setRealTimeScale(100);
		assertEquals(Experiment.IDLE, sim.getState());
		// The command flags read in the order run, step, pause, stop, as built by commands.
		assertEquals("[true, true, false, false]", commands(sim));

		// step from the ready state creates and starts the model
		long before = System.currentTimeMillis();
		sim.step();
		assertEquals(Experiment.PAUSED, sim.getState());
		assertTrue(engine.getRoot() instanceof Model);
		Model model = (Model) engine.getRoot();
		assertEquals(Model.AGENTS, model.people.size());
		// After a step the model exists but waits, so run, step and stop are enabled while pause
		// is not.
		assertEquals("[true, true, false, true]", commands(sim));

		sim.run();
		assertEquals(Experiment.RUNNING, sim.getState());
		assertEquals("[false, false, true, true]", commands(sim));
		await(() -> model.messagesSent >= 20);
		sim.pause();
		long wall = System.currentTimeMillis() - before;
		assertEquals(Experiment.PAUSED, sim.getState());
		assertEquals(Engine.PAUSED, engine.getState());
		// the run time is counted once: never more than the time that passed, and at least a
		// quarter of the 10 ms that real time x100 gives each model time unit
		double runTime = sim.getRunTimeSeconds() * 1000;
		// For example, after 20 model time units the check needs at least 50 ms of counted run
		// time.
		assertTrue(runTime <= wall && runTime >= engine.time() * 2.5, runTime + " ms of " + wall);
		int sent = model.messagesSent;
		assertEquals(sent, delivered(model));

		// run resumes the same model
		sim.run();
		await(() -> model.messagesSent >= sent + 5);
		sim.stop();
		assertEquals(Experiment.IDLE, sim.getState());
		// Stopping keeps the old root on the engine; only the next run replaces it.
		assertSame(model, engine.getRoot());

		// a fresh run replaces the model and ends at the stop time
		engine.setStopTime(30);
		sim.run();
		await(() -> sim.getState() == Experiment.FINISHED);
		assertNotSame(model, engine.getRoot());
		assertEquals(30, ((Model) engine.getRoot()).messagesSent);
		assertEquals(1.0, sim.getProgress());
		assertEquals("[false, false, false, true]", commands(sim));
		sim.stop();
		assertEquals(Experiment.IDLE, sim.getState());
		// The frame is disposed on the Swing thread, where the presentation was started.
		SwingUtilities.invokeAndWait(() -> presentation.getFrame().dispose());
	}

	@Test
	void simulationEndsInErrorWhenAnEventFails() throws Exception {
		ExperimentSimulation<Counter> sim = new ExperimentSimulation<Counter>() {
			@Override
			public Counter createRoot(Engine engine) {
				Counter counter = new Counter(engine);
				counter.failAt = 3;
				return counter;
			}
		};
		PresentationHarness.open(sim);
		sim.run();
		await(() -> sim.getState() == Experiment.ERROR);
		// Progress reads 1.0 even though the run ended on an exception rather than at a stop time.
		assertEquals(1.0, sim.getProgress());
		assertTrue(closeErrorDialog());
	}

	static String commands(Experiment<?> e) {
		return Arrays.toString(new boolean[]{e.isCommandEnabled(Experiment.RUN), e.isCommandEnabled(Experiment.STEP),
				e.isCommandEnabled(Experiment.PAUSE), e.isCommandEnabled(Experiment.STOP)});
	}

	static class Runs extends ExperimentCompareRuns<Counter> {
		final List<Integer> results = new ArrayList<Integer>();
		double period;

		@Override
		public void setupEngine(Engine engine) {
			engine.setStopTime(10);
		}

		@Override
		public Counter createRoot(Engine engine) {
			return new Counter(engine);
		}

		@Override
		public void setupRootParameters(Counter root, boolean isLoadRootFromSnapshot) {
			// A period of zero or less makes setup throw, which the test uses to push a run into
			// ERROR.
			if (period <= 0) {
				throw new IllegalArgumentException("no period");
			}
			root.period = period;
		}

		@Override
		public void onEngineFinished() {
			// Called when a run ends; the ticks reached by then are appended, one entry per
			// finished run.
			results.add(((Counter) getEngine().getRoot()).ticks);
		}
	}

	@Test
	void compareRunsRunAgainWithNewParameters() throws Exception {
		Runs runs = new Runs();
		PresentationHarness.open(runs);
		// With stop time 10 the periods 1, 2.5 and 3 give 10, 4 and 3 ticks; 0 fails and adds no
		// result.
		for (double period : new double[]{1, 2.5, 0, 3}) {
			runs.period = period;
			int done = runs.results.size();
			runs.run();
			if (period == 0) {
				await(() -> runs.getState() == Experiment.ERROR);
				assertTrue(closeErrorDialog());
				// a failed run can be stopped and run again
				assertEquals("[false, false, false, true]", commands(runs));
				runs.stop();
				assertEquals(Experiment.IDLE, runs.getState());
			} else {
				// Capturing done before run lets the wait tell this run's result from earlier
				// ones.
				await(() -> runs.results.size() > done && runs.getState() == Experiment.IDLE);
			}
		}
		assertEquals(Arrays.asList(10, 4, 3), runs.results);
		// Once idle, compare runs leave only run enabled, unlike the simulation, which also
		// enables step.
		assertEquals("[true, false, false, false]", commands(runs));
	}

	static class Optimization extends ExperimentOptimization<Counter> {
		final List<String> log = new ArrayList<String>();
		int failingIteration = -1;

		@Override
		public void setupEngine(Engine engine) {
			engine.setStopTime(10);
		}

		@Override
		public Counter createRoot(Engine engine) {
			return new Counter(engine);
		}

		@Override
		public void setupRootParameters(Counter root, boolean isLoadRootFromSnapshot) {
			// Iterations 0, 1 and 2 get periods 1, 2 and 3, so each of their replications ends at
			// stop time 10 with 10, 5 and 3 ticks.
			root.period = getCurrentIteration() + 1;
			root.failAt = getCurrentIteration() == failingIteration ? 2 : -1;
		}

		@Override
		public void onEngineFinished() {
			// Entries read iteration.replication:ticks.
			log.add(getCurrentIteration() + "." + getCurrentReplication() + ":" + ((Counter) getEngine().getRoot()).ticks);
		}

		@Override
		public void onAfterIteration() {
			log.add("after " + getCurrentIteration());
		}
	}

	@Test
	void optimizationRunsItsIterationsAndReplications() throws Exception {
		Optimization opt = new Optimization();
		PresentationHarness.open(opt);
		// Three iterations of two replications each give six engine runs, each iteration followed
		// by an after entry.
		opt.setMaximumIterations(3);
		opt.setUseReplications(true);
		opt.setFixedReplicationsNumber(2);
		opt.run();
		await(() -> opt.getState() == Experiment.FINISHED);
		// Each after entry is logged with the number of the iteration just completed plus one.
		assertEquals(Arrays.asList("0.0:10", "0.1:10", "after 1", "1.0:5", "1.1:5", "after 2", "2.0:3", "2.1:3", "after 3"),
				opt.log);
		assertEquals(1.0, opt.getProgress());
		opt.stop();
		assertEquals(Experiment.IDLE, opt.getState());

		// a failed replication ends the sweep in ERROR
		opt.log.clear();
		opt.failingIteration = 1;
		opt.run();
		await(() -> opt.getState() == Experiment.ERROR);
		// Iteration 1 throws on tick 2 at time 4, its first replication is still logged as 1.0:2,
		// and no later replication or after entry follows.
		assertEquals(Arrays.asList("0.0:10", "0.1:10", "after 1", "1.0:2"), opt.log);
		assertTrue(closeErrorDialog());
	}

	@Test
	void customExperimentWithAParentRunsTheModel() {
		// A custom experiment without a parent is refused at construction with the launch message.
		RuntimeException refused = assertThrows(RuntimeException.class, () -> new ExperimentCustom(null) {
			@Override
			public void run() {
			}
		});
		assertEquals(Messages.INVALID_LAUNCH, refused.getMessage());

		final List<Model> models = new ArrayList<Model>();
		ExperimentCustom custom = new ExperimentCustom(new Simulation()) {
			@Override
			public void run() {
				Engine engine = createEngine();
				engine.setStopTime(20);
				Model model = new Model(engine);
				engine.start(model);
				// runFast returns only after the engine reaches stop time 20, so the model is
				// recorded finished and both counts can be checked straight after custom.run().
				engine.runFast();
				models.add(model);
				engine.stop();
			}
		};
		custom.run();
		assertEquals(20, models.get(0).messagesSent);
		assertEquals(20, delivered(models.get(0)));
		// After stop the model's tick event is no longer scheduled.
		assertFalse(models.get(0).tick.isActive());
	}
}
