package com.xj.anylogic.engine;

/**
 * A transition taken once its condition becomes true. It works as EventCondition: after start()
 * the condition is tested whenever the owner changes and at each integration step; when true,
 * the transition is scheduled at the current time and stops waiting. Subclasses implement
 * testCondition(), and override execute() calling super.execute() first.
 */
public abstract class TransitionCondition extends Transition {
	private static final long serialVersionUID = 1L;

	// The queued occurrence, null if none:
	private EventNode node;
	// True while submitted to the engine as a predicate:
	private boolean waiting;

	protected TransitionCondition(ActiveObject owner) {
		super(owner);
	}

	protected abstract boolean testCondition();

	/**
	 * Starts waiting for the condition and tests it at once.
	 */
	public void start() {
		if (!waiting) {
			owner.getEngine().submitPredicate(this);
			waiting = true;
		}
		update();
	}

	// Only schedules: the engine may be iterating its predicates here.
	final void update() {
		if (waiting && node == null && testCondition()) {
			Engine engine = owner.getEngine();
			node = engine.scheduleEvent(this, engine.time());
		}
	}

	@Override
	public void execute() {
		node = null;
		if (waiting) {
			waiting = false;
			owner.getEngine().unsubmitPredicate(this);
		}
	}

	@Override
	public void cancel() {
		if (node != null) {
			if (node.originator == this) {
				owner.getEngine().cancelEvent(node);
			}
			node = null;
		}
		if (waiting) {
			waiting = false;
			owner.getEngine().unsubmitPredicate(this);
		}
	}

	@Override
	public boolean isActive() {
		return waiting || (node != null && node.originator == this);
	}
}
