package com.xj.anylogic.engine;

import java.util.ArrayDeque;

/**
 * The value a model variable had delayTime ago. The engine stores a sample of input() at each
 * integration step; get() interpolates between the samples around time() - delayTime and gives
 * the initial value before the first of them. Subclasses override input().
 */
public class VariableDelay implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private final ActiveObject owner;
	private final double delayTime;
	private final double initialValue;

	// {time, value} pairs in time order; only the last one at or before time - delayTime is kept:
	private final ArrayDeque<double[]> samples = new ArrayDeque<double[]>();

	public VariableDelay(ActiveObject owner, double delayTime, double initialValue) {
		this.owner = owner;
		this.delayTime = delayTime;
		this.initialValue = initialValue;
		// Registering with the owner at construction is what makes the engine store samples for
		// this delay.
		owner.delays.add(this);
	}

	/**
	 * The current value of the delayed variable.
	 */
	protected double input() {
		return 0;
	}

	/**
	 * Called by the engine at each integration step with the current model time.
	 */
	final void storeSample(double time) {
		samples.addLast(new double[]{time, input()});
		double from = time - delayTime;
		// Drops the oldest sample while the next one is at or before from, so exactly one sample
		// at or before from stays for interpolation. Delay 2, samples at 0, 1, 2, 3: time 3 gives
		// from 1; 0 goes, 1 stays.
		while (samples.size() > 1) {
			double[] first = samples.pollFirst();
			if (samples.peekFirst()[0] > from) {
				samples.addFirst(first);
				break;
			}
		}
	}

	/**
	 * Samples around t = 5: (4, 10) and (6, 20) give 10 + 10 * 1 / 2 = 15.
	 */
	public double get() {
		double t = owner.time() - delayTime;
		double[] prev = null;
		for (double[] s : samples) {
			if (s[0] >= t) {
				if (s[0] == t) {
					return s[1];
				}
				// Every sample is later than t, so the variable had no recorded value then.
				if (prev == null) {
					return initialValue;
				}
				return prev[1] + (s[1] - prev[1]) * (t - prev[0]) / (s[0] - prev[0]);
			}
			prev = s;
		}
		// No sample at all gives the initial value; all samples before t give the latest one.
		return prev == null ? initialValue : prev[1];
	}
}
