/*
 * Runs a Tank to time 5 twice, once with and once without its level equation, and compares the
 * logs of condition firings. tick raises count at times 1, 2, 3 and so on, and third fires once
 * count reaches 3. half fires once the integrated level drops below 0.5. never is cancelled right
 * after start, so it must stay silent.
 */
package com.xj.anylogic.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Conditions: an EventCondition and a TransitionCondition fire once their condition becomes
 * true, tested after the owner's onChange() and at each integration step.
 */
class EngineConditionsTest {

	/** Counts ticks; with equations its level follows dx/dt = -x. */
	static class Tank extends ActiveObject {
		final boolean continuous;
		final List<String> log = new ArrayList<String>();
		double level = 1;
		int count;

		final EventTimeout tick = new EventTimeout(this) {
			@Override
			public void execute() {
				super.execute();
				count++;
				restart(1);
			}
		};

		final EventCondition third = new EventCondition(this) {
			@Override
			protected boolean testCondition() {
				return count >= 3;
			}

			@Override
			public void execute() {
				super.execute();
				log.add("third@" + Utilities.format(time()));
			}
		};

		final TransitionCondition half = new TransitionCondition(this) {
			@Override
			protected boolean testCondition() {
				return level < 0.5;
			}

			@Override
			public void execute() {
				super.execute();
				// The time is rounded to two decimals: 0.6931 becomes 69.31, rounds to 69 and is
				// logged as 0.69.
				log.add("half@" + Utilities.format(Math.round(time() * 100) / 100.0));
			}
		};

		final EventCondition never = new EventCondition(this) {
			@Override
			protected boolean testCondition() {
				return count >= 2;
			}

			@Override
			public void execute() {
				super.execute();
				log.add("never");
			}
		};

		Tank(Engine engine, boolean continuous) {
			super(engine, null, null);
			this.continuous = continuous;
		}

		@Override
		public void start() {
			super.start();
			tick.restart(1);
			third.start();
			half.start();
			never.start();
			// Cancelled before any tick, so reaching a count of 2 at time 2 must not add "never"
			// to the log.
			never.cancel();
		}

		@Override
		protected double[] getEquationState() {
			// A null state in the discrete run leaves level at 1, so half never fires there.
			return continuous ? new double[]{level} : null;
		}

		@Override
		protected void setEquationState(double[] x) {
			level = x[0];
		}

		@Override
		protected void computeDerivatives(double t, double[] x, double[] dxdt) {
			dxdt[0] = -x[0];
		}
	}

	static Tank run(boolean continuous) {
		Engine engine = new Engine();
		engine.setStopTime(5);
		Tank tank = new Tank(engine, continuous);
		engine.start(tank);
		assertTrue(tank.third.isActive());
		assertTrue(engine.runFast());
		assertFalse(tank.third.isActive());
		// half stays active only in the discrete run, where its condition never became true.
		assertEquals(!continuous, tank.half.isActive());
		EngineEventsTest.stopCleanly(engine);
		return tank;
	}

	@Test
	void conditionsFireOnceWhenTheyBecomeTrue() {
		// discrete: tested after the tick's onChange(); the level never changes
		assertEquals(Arrays.asList("third@3"), run(false).log);
		// continuous: the level falls below 0.5 at ln 2 = 0.69, found by an integration step
		assertEquals(Arrays.asList("half@0.69", "third@3"), run(true).log);
	}
}
