/*
 * Tests the engine on Clock roots, each holding one Tick timeout per given time; a Tick logs its
 * name and time and can recur or throw. runToEnd starts a root and runs it fast to the end.
 * stopCleanly stops the engine while capturing System.out, checks that no leftovers message was
 * printed, and checks that the state returns to IDLE. The tests cover the order of simultaneous
 * events, the IDLE, PAUSED, RUNNING, FINISHED and ERROR states, real-time pacing, date conversion
 * and error delivery to the experiment.
 */
package com.xj.anylogic.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xj.anylogic.engine.internal.support.Messages;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * Discrete events, the run lifecycle, real time and the calendar, on a model of plain timeouts.
 */
class EngineEventsTest {

	/** A root with one timeout per given time; each logs "name@time" and may recur. */
	static class Clock extends ActiveObject {
		final List<String> log = new ArrayList<String>();
		final List<Tick> ticks = new ArrayList<Tick>();
		int created, started, destroyed;

		Clock(Engine engine, double... times) {
			super(engine, null, null);
			for (int i = 0; i < times.length; i++) {
				// Names follow the argument order, so times 3, 1, 2 give e0 at 3, e1 at 1 and e2
				// at 2.
				ticks.add(new Tick(this, "e" + i, times[i]));
			}
		}

		@Override
		public void create() {
			created++;
			super.create();
		}

		@Override
		public void start() {
			started++;
			super.start();
			for (Tick t : ticks) {
				t.restart(t.at);
			}
		}

		@Override
		public void onDestroy() {
			destroyed++;
			super.onDestroy();
		}
	}

	static class Tick extends EventTimeout {
		final String name;
		final double at;
		double period;
		RuntimeException failure;

		Tick(Clock owner, String name, double at) {
			super(owner);
			this.name = name;
			this.at = at;
		}

		@Override
		public void execute() {
			super.execute();
			((Clock) owner).log.add(name + "@" + Utilities.format(owner.time()));
			// The entry is logged before the failure is thrown, so a failing tick still shows in
			// the log.
			if (failure != null) {
				throw failure;
			}
			// A period of zero, the default, makes the tick fire only once.
			if (period > 0) {
				restart(period);
			}
		}
	}

	static Clock runToEnd(Engine engine, Clock clock) {
		assertTrue(engine.start(clock));
		assertTrue(engine.runFast());
		return clock;
	}

	/** Stops the engine and checks that it reported nothing left over. */
	static void stopCleanly(Engine engine) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream saved = System.out;
		// The stream is restored in finally, so a failing stop does not leave System.out
		// redirected for later tests.
		System.setOut(new PrintStream(out, true));
		try {
			assertTrue(engine.stop());
		} finally {
			System.setOut(saved);
		}
		assertFalse(out.toString().contains(Messages.STOP_LEFTOVERS), out.toString());
		assertEquals(Engine.IDLE, engine.getState());
	}

	@Test
	void timeoutsFireInTimeOrderWithTiesFirstInFirstOutOrRandom() {
		Engine engine = new Engine();
		// Times 3, 1, 2, 1, 1: the three ties at time 1 run in creation order e1, e3, e4, then e2
		// runs at 2 and e0 at 3.
		Clock clock = runToEnd(engine, new Clock(engine, 3, 1, 2, 1, 1));
		assertEquals(Arrays.asList("e1@1", "e3@1", "e4@1", "e2@2", "e0@3"), clock.log);
		assertEquals(Engine.FINISHED, engine.getState());
		assertEquals(5, engine.getEventCount());
		// the count is the run's: a fresh run counts from 0
		stopCleanly(engine);
		runToEnd(engine, new Clock(engine, 1, 2));
		assertEquals(2, engine.getEventCount());

		List<String> fifo = new ArrayList<String>();
		double[] ones = new double[8];
		Arrays.fill(ones, 1);
		for (int i = 0; i < ones.length; i++) {
			fifo.add("e" + i + "@1");
		}
		Engine random = new Engine();
		random.setSimultaneousEventsSelectionMode(Engine.EVENT_SELECTION_RANDOM);
		// A fixed seed keeps the random order, and so this test's result, the same on every run.
		random.setDefaultRandomGenerator(new Random(7));
		List<String> shuffled = runToEnd(random, new Clock(random, ones)).log;
		// With random selection the eight ties at time 1 come out in another order, but none is
		// lost.
		assertNotEquals(fifo, shuffled);
		assertEquals(fifo.size(), shuffled.size());
		assertTrue(shuffled.containsAll(fifo));
		assertThrows(IllegalArgumentException.class, () -> random.setSimultaneousEventsSelectionMode(2));
	}

	@Test
	void runMovesThroughTheStatesAndStopReleasesTheModel() throws Exception {
		Engine engine = new Engine();
		engine.setStopTime(50);
		Clock clock = new Clock(engine, 1);
		// A period of 1 makes e0 fire at 1, 2, 3 and so on, up to the stop time of 50.
		clock.ticks.get(0).period = 1;
		assertEquals(Engine.IDLE, engine.getState());
		// Stepping an engine with no started root fails.
		assertFalse(engine.step());
		assertTrue(engine.start(clock));
		assertEquals(Engine.PAUSED, engine.getState());
		assertEquals(1, clock.created);
		assertEquals(1, clock.started);

		// the first step advances the clock to the event, the second executes it
		assertTrue(engine.step());
		assertEquals(1.0, engine.time());
		assertTrue(clock.log.isEmpty());
		assertTrue(engine.step());
		assertEquals(Arrays.asList("e0@1"), clock.log);
		assertEquals(Engine.PAUSED, engine.getState());

		engine.setRealTimeMode(true);
		engine.setRealTimeScale(20);
		assertTrue(engine.run());
		assertEquals(Engine.RUNNING, engine.getState());
		// A second run request is refused while the real-time run is going.
		assertFalse(engine.runFast());
		long deadline = System.currentTimeMillis() + 20000;
		// Polls with a 20-second limit, so a stalled engine fails the checks below instead of
		// hanging.
		while (engine.time() < 5 && System.currentTimeMillis() < deadline) {
			Thread.sleep(5);
		}
		assertTrue(engine.pause());
		assertEquals(Engine.PAUSED, engine.getState());
		double paused = engine.time();
		assertTrue(paused >= 5 && paused < 50, "paused at " + paused);

		// the stop time ends the run
		assertTrue(engine.runFast());
		assertEquals(Engine.FINISHED, engine.getState());
		assertEquals(50.0, engine.time());
		assertEquals("e0@50", clock.log.get(clock.log.size() - 1));
		// e0 ran once at each whole time from 1 to 50, giving 50 entries.
		assertEquals(50, clock.log.size());

		// stop destroys the root once and reports nothing left over
		stopCleanly(engine);
		assertNull(engine.getRoot());
		assertEquals(1, clock.destroyed);
		assertEquals(1, engine.getRunCount());
		assertFalse(engine.stop());

		// finish() ends a running model; a root destroyed by its own event is destroyed once
		Clock again = new Clock(engine, 1, 2);
		again.ticks.get(0).period = 1;
		engine.setRealTimeScale(10);
		engine.start(again);
		assertTrue(engine.run());
		// finish ends the run before the stop time, which the check of a time below 50 confirms.
		assertTrue(engine.finish());
		assertEquals(Engine.FINISHED, engine.getState());
		assertTrue(engine.time() < 50);
		engine.stop();
		Clock running = new Clock(engine, 1);
		running.ticks.get(0).period = 1;
		engine.start(running);
		assertTrue(engine.run());
		stopCleanly(engine);
		assertEquals(1, running.destroyed);
		engine.setRealTimeMode(false);
		Clock doomed = new Clock(engine, 3) {
			@Override
			public void onChange() {
				super.onChange();
				// The root is queued for destroy after its first event, so it goes at time 3 and
				// the run ends with e0 logged once.
				getEngine().queueForDestroy(this);
			}
		};
		runToEnd(engine, doomed);
		assertEquals(Engine.FINISHED, engine.getState());
		assertNull(engine.getRoot());
		assertEquals(1, doomed.destroyed);
		assertEquals(Arrays.asList("e0@3"), doomed.log);
	}

	@Test
	void realTimeRunPacesModelTimeByTheScale() throws Exception {
		Engine engine = new Engine();
		engine.setStopTime(14);
		engine.setRealTimeMode(true);
		engine.setRealTimeScale(10);
		final long[] wall = new long[15];
		Clock clock = new Clock(engine, 1) {
			@Override
			public void onChange() {
				super.onChange();
				int t = (int) time();
				// wall[t] holds the nanosecond wall clock when time t was reached, for t from 1 to
				// 14.
				wall[t] = System.nanoTime();
				if (t == 7) {
					// The scale doubles after time 7, so times 8 to 14 should take about half the
					// wall time of times 1 to 7.
					getEngine().setRealTimeScale(20);
				}
			}
		};
		clock.ticks.get(0).period = 1;
		engine.start(clock);
		assertTrue(engine.run());
		long deadline = System.currentTimeMillis() + 20000;
		while (engine.getState() == Engine.RUNNING && System.currentTimeMillis() < deadline) {
			Thread.sleep(5);
		}
		assertEquals(Engine.FINISHED, engine.getState());
		// six time units at scale 10, then six at scale 20
		double ratio = (double) (wall[7] - wall[1]) / (wall[14] - wall[8]);
		// The expected ratio is near 2, and the wide bounds allow for scheduling jitter.
		assertTrue(ratio > 1.3 && ratio < 4, "ratio " + ratio);
		stopCleanly(engine);
	}

	@Test
	void dateAndCalendarFollowTheStartDateAndTimeUnit() {
		Engine engine = new Engine();
		GregorianCalendar start = new GregorianCalendar(2024, Calendar.MARCH, 10, 8, 0, 0);
		engine.setStartDate(start.getTime());
		// A time unit of 60000 ms makes one model unit a minute, so the three-hour stop date gives
		// a stop time of 180.
		engine.setTimeUnit(60000);
		engine.setStopDate(new GregorianCalendar(2024, Calendar.MARCH, 10, 11, 0, 0).getTime());
		assertEquals(180.0, engine.getStopTime());
		final int[] at90 = new int[9];
		// 90.5 minutes after the 8:00 start is 9:30:30, which the date check below expects.
		Clock clock = new Clock(engine, 90.5) {
			@Override
			public void onChange() {
				super.onChange();
				Engine e = getEngine();
				at90[0] = e.getYear();
				at90[1] = e.getMonth();
				at90[2] = e.getDayOfMonth();
				at90[3] = e.getDayOfWeek();
				at90[4] = e.getHourOfDay();
				at90[5] = e.getHour();
				at90[6] = e.getAmPm();
				at90[7] = e.getMinute();
				at90[8] = e.getSecond();
				assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 10, 9, 30, 30).getTime(), e.date());
			}
		};
		runToEnd(engine, clock);
		assertEquals(Arrays.asList("e0@90.5"), clock.log);
		// Month 2 is March counted from zero, and day of week 1 is Calendar.SUNDAY. Hour 9 appears
		// in both the 24-hour and 12-hour forms, AM_PM 0 means morning, and the last two values
		// are 30 minutes and 30 seconds.
		assertEquals("[2024, 2, 10, 1, 9, 9, 0, 30, 30]", Arrays.toString(at90));
		assertEquals(180.0, engine.time());
		assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 10, 11, 0, 0).getTime(), engine.date());
		assertEquals(45.0, engine.dateToTime(new GregorianCalendar(2024, Calendar.MARCH, 10, 8, 45, 0).getTime()));
		// -540 minutes is nine hours before the 8:00 start, which falls at 23:00 on the day
		// before.
		assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 9, 23, 0, 0).getTime(), engine.timeToDate(-540));
		// An infinite time has no date, so null comes back.
		assertNull(engine.timeToDate(Double.POSITIVE_INFINITY));
		// An engine that was never configured reports a progress of -1.
		assertEquals(-1.0, new Engine().getProgress());
	}

	@Test
	void anErrorInAModelEndsTheRunInErrorAndReachesOnError() {
		final List<Throwable> errors = new ArrayList<Throwable>();
		// The experiment only serves to collect what reaches onError; its run does nothing.
		ExperimentCustom custom = new ExperimentCustom(new example.Simulation()) {
			@Override
			public void run() {
			}

			@Override
			public void onError(Throwable exception) {
				errors.add(exception);
			}
		};
		Engine engine = custom.createEngine();
		Clock clock = new Clock(engine, 1, 2);
		RuntimeException boom = new RuntimeException("boom");
		clock.ticks.get(0).failure = boom;
		runToEnd(engine, clock);
		assertEquals(Engine.ERROR, engine.getState());
		assertEquals(Arrays.asList("e0@1"), clock.log);
		assertEquals(1, errors.size());
		assertSame(boom, errors.get(0));
		engine.stop();
		assertEquals(Engine.IDLE, engine.getState());

		// a failing formula after an event: the run was carried out and ends in ERROR
		RuntimeException formula = new RuntimeException("formula");
		Clock withFormula = new Clock(engine, 1) {
			@Override
			protected double[] getEquationState() {
				return new double[0];
			}

			@Override
			public void formulasExecute() {
				// The formula throws only once the first event has been logged, so the model
				// starts normally and fails after e0 at time 1.
				if (!log.isEmpty()) {
					throw formula;
				}
			}
		};
		runToEnd(engine, withFormula);
		assertEquals(Engine.ERROR, engine.getState());
		assertSame(formula, errors.get(1));
		engine.stop();

		// an error in start() leaves the engine in ERROR
		Clock badStart = new Clock(engine) {
			@Override
			public void start() {
				throw boom;
			}
		};
		assertTrue(engine.start(badStart));
		assertEquals(Engine.ERROR, engine.getState());
		// An engine in ERROR refuses to run.
		assertFalse(engine.runFast());
		engine.stop();
		assertEquals(Engine.IDLE, engine.getState());

		// an error in create() reaches the caller and leaves the engine in ERROR, not busy
		Clock badCreate = new Clock(engine) {
			@Override
			public void create() {
				throw boom;
			}
		};
		// An exception from create comes back out of start itself, unlike the one from start,
		// which was caught while start still returned true.
		assertSame(boom, assertThrows(RuntimeException.class, () -> engine.start(badCreate)));
		assertEquals(Engine.ERROR, engine.getState());
		engine.stop();
		assertEquals(Engine.IDLE, engine.getState());
	}
}
