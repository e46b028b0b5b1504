package com.xj.anylogic.engine;

/**
 * Base class of everything that schedules events with the engine: timeouts, conditions and
 * transitions. Each originator belongs to an active object, which cancels it when destroyed and
 * restores its owner after a snapshot is loaded.
 */
public abstract class EventOriginator implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	// Not serialized: the owner restores it through restoreOwner() after loading.
	transient ActiveObject owner;

	protected EventOriginator(ActiveObject owner) {
		this.owner = owner;
		if (owner != null) {
			// An originator with a null owner is not in any events list, so no onDestroy() cancels
			// it.
			owner.events.add(this);
		}
	}

	/**
	 * Called by the engine when the event occurs.
	 */
	public abstract void execute();

	/**
	 * Cancels the pending occurrence, if any.
	 */
	public abstract void cancel();

	/**
	 * Returns true while an occurrence is scheduled or awaited.
	 */
	public abstract boolean isActive();

	// For EventCondition and TransitionCondition: the queued occurrence (null if none), and
	// whether the originator is submitted to the engine as a predicate.
	private EventNode conditionNode;
	private boolean waiting;

	/**
	 * Starts waiting for the condition: submits this originator as a predicate.
	 */
	final void startWaiting() {
		// The flag keeps the originator from being submitted twice.
		if (!waiting) {
			owner.getEngine().submitPredicate(this);
			waiting = true;
		}
	}

	/**
	 * True while waiting with no occurrence queued: the condition is to be tested.
	 */
	final boolean awaitsCondition() {
		return waiting && conditionNode == null;
	}

	/**
	 * Schedules the occurrence at the current time. Only schedules: the engine may be iterating
	 * its predicates here.
	 */
	final void occurNow() {
		Engine engine = owner.getEngine();
		// A non-null node stops further condition tests until execute() or cancel() clears it.
		conditionNode = engine.scheduleEvent(this, engine.time());
	}

	/**
	 * Stops waiting; with cancel, also takes a queued occurrence that is still this one's out of the
	 * queue.
	 */
	final void stopWaiting(boolean cancel) {
		// The originator check matters: a node naming another originator has already been taken
		// back by the engine. Cancelling it would remove someone else's event.
		if (cancel && conditionNode != null && conditionNode.originator == this) {
			owner.getEngine().cancelEvent(conditionNode);
		}
		conditionNode = null;
		if (waiting) {
			waiting = false;
			owner.getEngine().unsubmitPredicate(this);
		}
	}

	final boolean isConditionActive() {
		// Active while waiting or while its own occurrence is queued.
		return waiting || (conditionNode != null && conditionNode.originator == this);
	}

	public ActiveObject getActiveObject() {
		return owner;
	}

	/**
	 * The name of the owner's public field holding this event, or else the class name.
	 */
	public String getName() {
		String name = owner == null ? null : owner.getNameOf(this);
		return name != null ? name : getClass().getSimpleName();
	}

	/**
	 * Anything other than an ActiveObject, including null, leaves the current owner unchanged.
	 */
	public void restoreOwner(Object restored) {
		// Anything that is not an ActiveObject, null included, leaves the owner unchanged.
		if (restored instanceof ActiveObject) {
			owner = (ActiveObject) restored;
		}
	}

	@Override
	public String toString() {
		return getName();
	}
}
