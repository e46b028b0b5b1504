package com.xj.anylogic.engine;

/**
 * An event that occurs once its condition becomes true. After start() the condition is tested
 * whenever the owner changes (its onChange()) and at each integration step; when true, the event
 * is scheduled at the current time and stops waiting. Subclasses override testCondition(), and
 * execute() calling super.execute() first.
 */
public class EventCondition extends EventOriginator {
	private static final long serialVersionUID = 1L;

	public EventCondition(ActiveObject owner) {
		super(owner);
	}

	protected boolean testCondition() {
		return false;
	}

	/**
	 * Starts waiting for the condition and tests it at once.
	 */
	public void start() {
		startWaiting();
		// A condition already true at start occurs at the current time.
		onChange();
	}

	final void onChange() {
		// Once an occurrence is queued, awaitsCondition() is false, so the condition cannot
		// schedule a second one.
		if (awaitsCondition() && testCondition()) {
			occurNow();
		}
	}

	@Override
	public void execute() {
		// The occurrence has already left the queue, so nothing is cancelled. start() must be
		// called again to wait for the next one.
		stopWaiting(false);
	}

	@Override
	public void cancel() {
		stopWaiting(true);
	}

	@Override
	public boolean isActive() {
		return isConditionActive();
	}
}
