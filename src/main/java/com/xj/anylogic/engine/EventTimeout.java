package com.xj.anylogic.engine;

/**
 * An event that occurs after a given delay. Subclasses override execute() and call
 * super.execute() first; scheduleNext() from there makes the event recur.
 */
public class EventTimeout extends EventOriginator {
	private static final long serialVersionUID = 1L;

	// The queued occurrence, null if none:
	private EventNode node;
	// Set by onDestroy(); a destroyed timeout is not scheduled again until reset():
	private boolean destroyed;

	public EventTimeout(ActiveObject owner) {
		super(owner);
	}

	/**
	 * The engine has already taken the node back, so it is only forgotten here.
	 */
	@Override
	public void execute() {
		// Forgets the node without cancelling it, since the engine has already taken it back.
		node = null;
	}

	/**
	 * Cancels a pending occurrence and schedules one after dt.
	 */
	public void restart(double dt) {
		scheduleNext(dt);
	}

	protected final void scheduleNext(double dt) {
		// Cancelling first keeps at most one occurrence pending. restart() replaces the pending
		// one.
		cancel();
		if (!destroyed) {
			Engine engine = owner.getEngine();
			// dt = 0 makes it occur at the current time.
			node = engine.scheduleEvent(this, engine.time() + dt);
		}
	}

	/**
	 * Makes a destroyed timeout usable again; nothing is scheduled.
	 */
	public void reset() {
		cancel();
		destroyed = false;
	}

	public void onDestroy() {
		cancel();
		// The occurrence is cancelled first, then later scheduleNext() calls leave node null.
		destroyed = true;
	}

	@Override
	public void cancel() {
		if (node != null) {
			// A node that no longer names this event has already been taken back by the engine:
			if (node.originator == this) {
				owner.getEngine().cancelEvent(node);
			}
			node = null;
		}
	}

	@Override
	public boolean isActive() {
		// False once the engine has given the node to another originator.
		return node != null && node.originator == this;
	}
}
