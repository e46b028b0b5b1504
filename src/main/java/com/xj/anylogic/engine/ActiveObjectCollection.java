package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.CloseableIterator;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.NoSuchElementException;

/**
 * A collection of active objects, e.g. the replicas of a replicated object.
 */
public abstract class ActiveObjectCollection<E extends ActiveObject> extends AbstractCollection<E> implements Serializable {
	private static final long serialVersionUID = -6018257346720215914L;

	public abstract E get(int index);

	/**
	 * Iterates over a copy of the current elements, so objects may be added or removed while it
	 * runs. close() releases the copy.
	 */
	public CloseableIterator<E> closeableIterator() {
		return new CloseableIterator<E>() {
			// Copied once, when the iterator is created. Objects added later are not visited, and
			// removed ones still are.
			private Object[] elements = toArray();
			private int next = 0;

			public boolean hasNext() {
				return next < elements.length;
			}

			@SuppressWarnings("unchecked")
			public E next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return (E) elements[next++];
			}

			public void close() {
				// After close(), hasNext() is false.
				elements = new Object[0];
			}
		};
	}
}
