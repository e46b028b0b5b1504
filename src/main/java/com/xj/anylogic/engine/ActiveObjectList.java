/*
 * Keeps active objects in an ArrayList in the order they were added; get, size and iterator read
 * that list directly, and the inherited closeableIterator copies it through toArray.
 */
package com.xj.anylogic.engine;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * An indexed collection of active objects in the order they were added.
 */
public class ActiveObjectList<E extends ActiveObject> extends ActiveObjectCollection<E> {
	private static final long serialVersionUID = 2905480362134726630L;

	private final ArrayList<E> elements = new ArrayList<E>();

	@Override
	public E get(int index) {
		return elements.get(index);
	}

	@Override
	public int size() {
		return elements.size();
	}

	@Override
	public Iterator<E> iterator() {
		// A live iterator: adding objects while it runs makes it fail fast.
		return elements.iterator();
	}

	@Override
	public boolean add(E object) {
		return elements.add(object);
	}
}
