package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.Messages;

/**
 * An entry of the event queue: the originator and the time it occurs at. The engine pools nodes
 * and links free ones through next; order and index are set by EventQueue.add.
 */
final class EventNode implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	EventOriginator originator;
	double time;
	/**
	 * The free-list link is not saved in a snapshot.
	 */
	transient EventNode next;

	// Tie-breaking key among nodes with equal times, and position in the queue's heap (-1 if not queued):
	long order;
	/**
	 * EventQueue.remove() treats -1 as "not queued".
	 */
	int index = -1;

	EventNode(EventOriginator originator, double time) {
		this.originator = originator;
		this.time = time;
	}

	@Override
	public String toString() {
		return String.format(Messages.EVENT_AT_TIME_FORMAT, originator, time);
	}
}
