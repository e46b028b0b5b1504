package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.SnapshotInputStream;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;

/**
 * The engine's pending events in time order (a binary heap). Events at equal times come out in the
 * order they were added, or in random order after setRandomOrder(true). Any queued node can be
 * removed.
 */
final class EventQueue implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	// Used only for random tie-breaking; restored from the snapshot stream on load:
	private transient Engine engine;

	/**
	 * Heap slots hold the earliest event at 0. Children of i are at 2i+1 and 2i+2.
	 */
	private EventNode[] heap = new EventNode[16];
	private int size;
	private long sequence;
	private boolean randomOrder;

	// Number of events scheduled in the current run (Engine.start sets it to 0):
	long eventCount;

	EventQueue(Engine engine) {
		this.engine = engine;
	}

	void add(EventNode node) {
		eventCount++;
		// Random mode draws the tie-break key from the engine's default generator. Otherwise
		// sequence gives first-in first-out, and it is saved in snapshots, so the order continues
		// after loading.
		node.order = randomOrder ? engine.getDefaultRandomGenerator().nextLong() : sequence++;
		if (size == heap.length) {
			// Capacity doubles: 16, 32, 64 and so on.
			heap = Arrays.copyOf(heap, size * 2);
		}
		heap[size] = node;
		node.index = size;
		size++;
		siftUp(size - 1);
	}

	// Removes the node if it is queued; does nothing otherwise:
	void remove(EventNode node) {
		int i = node.index;
		// The identity check ignores a node already removed, or one whose index points to another
		// node's slot.
		if (i >= 0 && i < size && heap[i] == node) {
			removeAt(i);
		}
	}

	EventNode poll() {
		if (size == 0) {
			return null;
		}
		EventNode first = heap[0];
		removeAt(0);
		return first;
	}

	// Time of the earliest event, +infinity if there is none:
	double getNextTime() {
		return size == 0 ? Double.POSITIVE_INFINITY : heap[0].time;
	}

	boolean isEmpty() {
		return size == 0;
	}

	int size() {
		return size;
	}

	void clear() {
		// Indices are reset, so a later remove() of these nodes does nothing.
		for (int i = 0; i < size; i++) {
			heap[i].index = -1;
			heap[i] = null;
		}
		size = 0;
	}

	long getEventCount() {
		return eventCount;
	}

	void setRandomOrder(boolean random) {
		randomOrder = random;
	}

	private void removeAt(int i) {
		heap[i].index = -1;
		size--;
		EventNode last = heap[size];
		heap[size] = null;
		// When the removed node was in the last slot, nothing has to move.
		if (i < size) {
			heap[i] = last;
			last.index = i;
			siftDown(i);
			// The moved node may belong higher rather than lower. Sift it up only if siftDown left
			// it in place.
			if (heap[i] == last) {
				siftUp(i);
			}
		}
	}

	private boolean before(EventNode a, EventNode b) {
		// Equal times fall back to order. A NaN time compares false both ways and is never
		// "before".
		return a.time < b.time || (a.time == b.time && a.order < b.order);
	}

	private void siftUp(int i) {
		EventNode node = heap[i];
		while (i > 0) {
			// E.g. i = 5 or 6 gives parent 2.
			int parent = (i - 1) >>> 1;
			if (!before(node, heap[parent])) {
				break;
			}
			heap[i] = heap[parent];
			heap[i].index = i;
			i = parent;
		}
		heap[i] = node;
		node.index = i;
	}

	private void siftDown(int i) {
		EventNode node = heap[i];
		for (;;) {
			int child = 2 * i + 1;
			if (child >= size) {
				break;
			}
			// Takes the earlier of the two children.
			if (child + 1 < size && before(heap[child + 1], heap[child])) {
				child++;
			}
			if (!before(heap[child], node)) {
				break;
			}
			heap[i] = heap[child];
			heap[i].index = i;
			i = child;
		}
		heap[i] = node;
		node.index = i;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		if (in instanceof SnapshotInputStream) {
			engine = ((SnapshotInputStream) in).engine;
		}
	}
}
