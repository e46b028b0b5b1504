package com.xj.anylogic.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Equations integrated between events with the engine's ODE solver, and a VariableDelay of the
 * integrated variable.
 */
class EngineEquationsTest {

	/** dx/dt = -x from x = 1; samples x and the delayed x at time 0.2 and 0.5. */
	static class Decay extends ActiveObject {
		double x = 1;
		double xAtHalf, lagAtFifth, lagAtEnd;

		/**
		 * Lags x by 0.3. Until the input is that old, get() returns -1, as the test checks.
		 */
		final VariableDelay lag = new VariableDelay(this, 0.3, -1) {
			@Override
			protected double input() {
				return x;
			}
		};

		final EventTimeout probe = new EventTimeout(this) {
			@Override
			public void execute() {
				super.execute();
				// The first firing at 0.2 reads the lag. The restart puts the second at 0.5, where
				// x is recorded.
				if (time() < 0.3) {
					lagAtFifth = lag.get();
					restart(0.3);
				} else {
					xAtHalf = x;
				}
			}
		};

		Decay(Engine engine) {
			super(engine, null, null);
		}

		@Override
		public void start() {
			super.start();
			probe.restart(0.2);
		}

		@Override
		public void onDestroy() {
			// Read at the end of the run, time 1, so it should be x(0.7) = exp(-0.7).
			lagAtEnd = lag.get();
			super.onDestroy();
		}

		@Override
		protected double[] getEquationState() {
			return new double[]{x};
		}

		@Override
		protected void setEquationState(double[] state) {
			x = state[0];
		}

		@Override
		protected void computeDerivatives(double t, double[] state, double[] dxdt) {
			dxdt[0] = -state[0];
		}
	}

	static Decay integrate(int solver, boolean fast) throws Exception {
		Engine engine = new Engine();
		engine.setSolverODE(solver);
		// Step 0.1: up to time 1 Euler takes ten steps, each multiplying x by 1 - 0.1 = 0.9.
		engine.setHTOL(0.1);
		engine.setStopTime(1);
		// a root that is never started (refused by its experiment) leaves no delay registered
		new Decay(engine);
		Decay decay = new Decay(engine);
		engine.start(decay);
		if (fast) {
			assertTrue(engine.runFast());
		} else {
			assertTrue(engine.run());
			// The 20 s deadline makes a stuck run fail the state check rather than hang.
			long deadline = System.currentTimeMillis() + 20000;
			while (engine.getState() == Engine.RUNNING && System.currentTimeMillis() < deadline) {
				Thread.sleep(2);
			}
		}
		assertEquals(Engine.FINISHED, engine.getState());
		assertEquals(1.0, engine.time(), 1e-9);
		EngineEventsTest.stopCleanly(engine);
		return decay;
	}

	@Test
	void equationsFollowTheSolverAndTheDelayReturnsAnEarlierValue() throws Exception {
		Decay euler = integrate(Engine.SOLVER_ODE_EULER, true);
		Decay rk4 = integrate(Engine.SOLVER_ODE_RK4, true);
		double exact = Math.exp(-1);
		// ten Euler steps of 0.1 give 0.9^10; RK4 is far closer to exp(-1)
		assertEquals(Math.pow(0.9, 10), euler.x, 1e-12);
		assertEquals(exact, rk4.x, 1e-5);
		// RK4's error must be over 1000 times smaller than Euler's, which is about 0.019.
		assertTrue(Math.abs(rk4.x - exact) * 1000 < Math.abs(euler.x - exact));
		// an event between steps sees the integrated state at its own time
		assertEquals(Math.exp(-0.5), rk4.xAtHalf, 1e-5);
		// the run() loop integrates the same way
		assertEquals(rk4.x, integrate(Engine.SOLVER_ODE_RK4, false).x, 1e-12);

		// the delay gives the initial value until the delay time has passed, then x(t - 0.3)
		assertEquals(-1.0, rk4.lagAtFifth);
		assertEquals(Math.exp(-0.7), rk4.lagAtEnd, 1e-5);
		// A solver code that is not one of the engine's is refused.
		assertThrows(IllegalArgumentException.class, () -> new Engine().setSolverODE(7));
	}
}
