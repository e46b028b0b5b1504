package com.xj.anylogic.engine.internal.support;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.RandomAccess;

/**
 * Array list with two kinds of iterators: {@link #listIterator()} walks the live list, while
 * {@link #listIterator(int)} opens a snapshot cursor that keeps seeing the elements as they were
 * when it was opened, whatever is added or removed meanwhile, and is closed after use.
 * <p>
 * The array is shared with the open cursors and copied only on the first change made while one is
 * open (copy on write). A cursor that is never closed costs one extra copy, nothing more.
 *
 * @param <E> element type
 */
public class SegmentedList<E> extends AbstractList<E> implements RandomAccess, java.io.Serializable {
	private static final long serialVersionUID = -6541360235101843719L;

	private Object[] elements;
	private int size;
	/**
	 * Number of open cursors that share {@link #elements}; changes copy the array first while it
	 * is not zero.
	 */
	private transient int sharingCursors;

	/**
	 * @param capacity initial capacity
	 */
	public SegmentedList(int capacity) {
		// A capacity of zero or less still gets a one-slot array; a negative value would otherwise
		// make the allocation throw.
		elements = new Object[Math.max(capacity, 1)];
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	@SuppressWarnings("unchecked")
	public E get(int index) {
		checkIndex(index, size);
		return (E) elements[index];
	}

	@Override
	@SuppressWarnings("unchecked")
	public E set(int index, E element) {
		checkIndex(index, size);
		// Copies the array first if a cursor shares it, so open cursors keep seeing the old value.
		prepareChange(0);
		E old = (E) elements[index];
		elements[index] = element;
		return old;
	}

	@Override
	public void add(int index, E element) {
		// The index may equal size, which appends.
		checkIndex(index, size + 1);
		// Grows or unshares before the shift, so the shift never writes to an array that a cursor
		// reads.
		prepareChange(1);
		System.arraycopy(elements, index, elements, index + 1, size - index);
		elements[index] = element;
		size++;
		// Makes live iterators fail fast. set does not count here, because it does not change the
		// size.
		modCount++;
	}

	@Override
	@SuppressWarnings("unchecked")
	public E remove(int index) {
		checkIndex(index, size);
		prepareChange(0);
		E old = (E) elements[index];
		System.arraycopy(elements, index + 1, elements, index, size - index - 1);
		// Clears the freed slot so the removed element does not stay reachable.
		elements[--size] = null;
		modCount++;
		return old;
	}

	@Override
	public void clear() {
		// Open cursors still read the old array, so a new empty one is made instead of nulling the
		// shared slots. Those cursors then no longer count.
		if (sharingCursors > 0) {
			elements = new Object[elements.length];
			sharingCursors = 0;
		} else {
			Arrays.fill(elements, 0, size, null);
		}
		size = 0;
		modCount++;
	}

	@Override
	public int lastIndexOf(Object o) {
		for (int i = size - 1; i >= 0; i--) {
			if (o == null ? elements[i] == null : o.equals(elements[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns a live list iterator.
	 */
	@Override
	public ListIterator<E> listIterator() {
		// Uses AbstractList's iterator over get and size, which fails fast through modCount.
		// Calling this.listIterator(0) would open a snapshot cursor instead.
		return super.listIterator(0);
	}

	/**
	 * Opens a snapshot cursor at the given index. It cannot change the list and must be closed.
	 */
	@Override
	public ListCursor<E> listIterator(int index) {
		checkIndex(index, size + 1);
		// Counted until close; while the count is above zero, the next change copies the array.
		sharingCursors++;
		return new SnapshotCursor(elements, size, index);
	}

	/**
	 * Makes the array private to the list before a change and makes room for {@code extra} more
	 * elements.
	 */
	private void prepareChange(int extra) {
		if (sharingCursors > 0 || size + extra > elements.length) {
			// Grows to double the length or to the needed size, whichever is larger. For example,
			// length 4, size 4 and extra 1 give 8. Unsharing alone keeps the length.
			int length = size + extra > elements.length ? Math.max(2 * elements.length, size + extra) : elements.length;
			elements = Arrays.copyOf(elements, length);
			// No cursor shares the new array, so the count restarts. Older cursors fail the array
			// check in close and do not decrement it.
			sharingCursors = 0;
		}
	}

	private static void checkIndex(int index, int bound) {
		// The bound is exclusive: size for element access, size + 1 where the end is a valid
		// position.
		if (index < 0 || index >= bound) {
			throw new IndexOutOfBoundsException(String.valueOf(index));
		}
	}

	private final class SnapshotCursor implements ListCursor<E> {
		private Object[] array;
		private int length;
		private int cursor;

		SnapshotCursor(Object[] array, int length, int index) {
			this.array = array;
			this.length = length;
			this.cursor = index;
		}

		@Override
		public boolean hasNext() {
			// length is the size when the cursor was opened, so elements added since then are not
			// seen.
			return cursor < length;
		}

		@Override
		@SuppressWarnings("unchecked")
		public E next() {
			if (cursor >= length) {
				throw new NoSuchElementException();
			}
			return (E) array[cursor++];
		}

		@Override
		public boolean hasPrevious() {
			return cursor > 0;
		}

		@Override
		@SuppressWarnings("unchecked")
		public E previous() {
			if (cursor <= 0) {
				throw new NoSuchElementException();
			}
			return (E) array[--cursor];
		}

		@Override
		public int nextIndex() {
			return cursor;
		}

		@Override
		public int previousIndex() {
			return cursor - 1;
		}

		@Override
		public void remove() {
			// Snapshot cursors are read-only; changes go through the list itself.
			throw new UnsupportedOperationException(Messages.UNMODIFIABLE);
		}

		@Override
		public void set(E e) {
			throw new UnsupportedOperationException(Messages.UNMODIFIABLE);
		}

		@Override
		public void add(E e) {
			throw new UnsupportedOperationException(Messages.UNMODIFIABLE);
		}

		@Override
		public void close() {
			// Only a cursor that still shares the list's array releases it; a closed cursor is
			// empty.
			if (array != null && array == elements && sharingCursors > 0) {
				sharingCursors--;
			}
			// Dropping the array makes a second close a no-op and leaves hasNext false.
			array = null;
			length = 0;
			cursor = 0;
		}
	}
}
