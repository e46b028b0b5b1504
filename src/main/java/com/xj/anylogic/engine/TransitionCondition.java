package com.xj.anylogic.engine;

/**
 * A transition taken once its condition becomes true. It works as EventCondition: after start()
 * the condition is tested whenever the owner changes and at each integration step; when true,
 * the transition is scheduled at the current time and stops waiting. Subclasses implement
 * testCondition(), and override execute() calling super.execute() first.
 */
public abstract class TransitionCondition extends Transition {
	private static final long serialVersionUID = 1L;

	protected TransitionCondition(ActiveObject owner) {
		super(owner);
	}

	protected abstract boolean testCondition();

	/**
	 * Starts waiting for the condition and tests it at once.
	 */
	public void start() {
		// startWaiting must come first: update tests the condition only while awaitsCondition() is
		// true, so the other order would skip the first test.
		startWaiting();
		update();
	}

	final void update() {
		if (awaitsCondition() && testCondition()) {
			occurNow();
		}
	}

	@Override
	public void execute() {
		// Subclasses call this first so the transition stops waiting before their own action runs.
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
