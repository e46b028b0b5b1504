package com.xj.anylogic.engine;

/**
 * Integrates the differential equations of one active object over a time step, with the ODE
 * solver the engine names (Euler or fourth-order Runge-Kutta). The state comes from the object's
 * getEquationState(), the derivatives from computeDerivatives(), and the result goes back
 * through setEquationState().
 */
public class ActiveObjectIntegrationManager implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	// Work arrays, reused between steps:
	private transient double[] k1, k2, k3, k4, x1;

	ActiveObjectIntegrationManager() {
	}

	// The last argument is not used.
	void doStep(ActiveObject activeObject, double t0, double t1, boolean flag) {
		double[] x = activeObject.getEquationState();
		// Nothing happens for no state, an empty state, or t1 <= t0. The !(t1 > t0) form also
		// skips a NaN time.
		if (x == null || x.length == 0 || !(t1 > t0)) {
			return;
		}
		int n = x.length;
		// Reallocated only when the state size changes.
		if (k1 == null || k1.length != n) {
			k1 = new double[n];
			k2 = new double[n];
			k3 = new double[n];
			k4 = new double[n];
			x1 = new double[n];
		}
		double h = t1 - t0;
		// Any other solver value falls back to explicit Euler.
		if (activeObject.getEngine().getSolverODE() == Engine.SOLVER_ODE_RK4) {
			activeObject.computeDerivatives(t0, x, k1);
			for (int i = 0; i < n; i++) {
				x1[i] = x[i] + h / 2 * k1[i];
			}
			activeObject.computeDerivatives(t0 + h / 2, x1, k2);
			for (int i = 0; i < n; i++) {
				x1[i] = x[i] + h / 2 * k2[i];
			}
			activeObject.computeDerivatives(t0 + h / 2, x1, k3);
			for (int i = 0; i < n; i++) {
				x1[i] = x[i] + h * k3[i];
			}
			activeObject.computeDerivatives(t1, x1, k4);
			for (int i = 0; i < n; i++) {
				// Classic RK4 weights 1, 2, 2, 1 over 6. E.g. with all k equal to 2 and h = 0.5, x
				// grows by 1.
				x[i] += h / 6 * (k1[i] + 2 * k2[i] + 2 * k3[i] + k4[i]);
			}
		} else {
			activeObject.computeDerivatives(t0, x, k1);
			for (int i = 0; i < n; i++) {
				x[i] += h * k1[i];
			}
		}
		// x is changed in place and may be the object's own array. setEquationState() is still
		// called so the object can pick up the result.
		activeObject.setEquationState(x);
	}
}
