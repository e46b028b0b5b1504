package com.xj.anylogic.engine.internal.support;

import com.xj.anylogic.engine.presentation.Presentation;

/**
 * Guard of the presentation window. The installed guard is always the plain one, and its check
 * refuses: a guarded presentation never passes.
 */
public class AccessGuard {
	private static final AccessGuard instance = new AccessGuard();

	/**
	 * Volatile so that values written by attach and setBusy on one thread are seen by other
	 * threads.
	 */
	private volatile Presentation presentation;
	private volatile boolean active;
	private volatile boolean busy;

	/**
	 * @return the installed guard, the plain one
	 */
	public static AccessGuard instance() {
		return instance;
	}

	/**
	 * Checks a guarded presentation; it is refused.
	 *
	 * @throws RuntimeException always
	 */
	public void check() {
		// Thrown for every guard, Trusted included, because no subclass overrides check.
		throw ErrorReporter.keepBottomFrame(new RuntimeException(Messages.presentationNotPermitted));
	}

	/**
	 * Records the presentation the guard watches.
	 *
	 * @param presentation the presentation that starts or changes its view
	 * @param active whether the guard is active for it
	 */
	public void attach(Presentation presentation, boolean active) {
		// These are two separate volatile writes, not one atomic update, so a reader may see the
		// new presentation with the old flag.
		this.presentation = presentation;
		this.active = active;
	}

	/**
	 * Records that the window is being rearranged (full screen toggle).
	 */
	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	/**
	 * A guard trusted by the presentation's own check.
	 */
	public static class Trusted extends AccessGuard {
	}
}
