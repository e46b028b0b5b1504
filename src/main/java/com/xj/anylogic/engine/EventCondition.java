package com.xj.anylogic.engine;

/**
 * An event that occurs once its condition becomes true. After start() the condition is tested
 * whenever the owner changes (its onChange()) and at each integration step; when true, the event
 * is scheduled at the current time and stops waiting. Subclasses override testCondition(), and
 * execute() calling super.execute() first.
 */
public class EventCondition extends EventOriginator {
	private static final long serialVersionUID = 1L;

	// The queued occurrence, null if none:
	private EventNode node;
	// True while submitted to the engine as a predicate:
	private boolean waiting;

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
		if (!waiting) {
			owner.getEngine().submitPredicate(this);
			waiting = true;
		}
		onChange();
	}

	// Only schedules: the engine may be iterating its predicates here.
	final void onChange() {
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
