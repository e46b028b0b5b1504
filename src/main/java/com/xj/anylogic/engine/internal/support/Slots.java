package com.xj.anylogic.engine.internal.support;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Registry of the soft-referenced image buffers of one panel. Large allocations are bracketed by
 * {@link #beginAllocation()} and {@link #endAllocation()}, so they run one at a time, and entries
 * whose buffer was reclaimed are dropped before each allocation. Thread-safe.
 *
 * @param <T> buffer type
 */
public final class Slots<T> {
	private final Set<SoftReference<T>> references = new HashSet<SoftReference<T>>();
	private final ReentrantLock allocationLock = new ReentrantLock();

	public void register(SoftReference<T> reference) {
		synchronized (references) {
			references.add(reference);
		}
	}

	public void unregister(SoftReference<T> reference) {
		synchronized (references) {
			references.remove(reference);
		}
	}

	/**
	 * Waits until no other allocation is running, then drops reclaimed entries. Must be followed
	 * by {@link #endAllocation()} in the same thread.
	 */
	public void beginAllocation() {
		// The lock is taken before the set's monitor and held until endAllocation, so allocations
		// run one at a time while register and unregister stay open to other threads.
		allocationLock.lock();
		synchronized (references) {
			for (Iterator<SoftReference<T>> i = references.iterator(); i.hasNext(); ) {
				Reference<T> reference = i.next();
				// A cleared soft reference means the collector reclaimed the buffer, so its entry
				// is dropped.
				if (reference.get() == null) {
					i.remove();
				}
			}
		}
	}

	public void endAllocation() {
		// Throws IllegalMonitorStateException unless the calling thread holds the lock from
		// beginAllocation.
		allocationLock.unlock();
	}
}
