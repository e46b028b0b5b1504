/*
 * Wraps a ListIterator so callers can move forward and backward and read indexes, while every
 * mutating call fails. Navigation and index calls go straight to the delegate, so cursor position
 * and any concurrent-modification checks are those of the underlying iterator.
 */
package com.xj.anylogic.engine.internal.support;

import java.util.ListIterator;

/**
 * 不可修改列表迭代器。
 *
 * @param <E> 底层列表中的元素类型
 */
public final class UnmodifiableListIterator<E> implements ListIterator<E> {
    /**
     * 底层列表迭代器。
     * @label delegates to
     */
    private final ListIterator<E> delegate;
    /**
     * 构造不可修改的列表迭代器。
     * 
     * @param delegate 底层列表迭代器
     */
    public UnmodifiableListIterator(ListIterator<E> delegate){
        this.delegate = delegate; 
    }
    @Override
    public final boolean hasNext() {
        return delegate.hasNext();
    }
    @Override
    public final E next() {
        return delegate.next();
    }
    @Override
    public final boolean hasPrevious() {
        return delegate.hasPrevious();
    }
    @Override
    public final int nextIndex() {
        return delegate.nextIndex();
    }
    @Override
    public final E previous() {
        return delegate.previous();
    }
    @Override
    public final int previousIndex() {
        return delegate.previousIndex();
    }
    /**
     * add, set and remove each throw UnsupportedOperationException with Messages.UNMODIFIABLE
     * before touching the delegate, so neither the cursor nor the list changes.
     */
    @Override
    public final void add(E obj) {
        throw new UnsupportedOperationException(Messages.UNMODIFIABLE);
    }
    @Override
    public final void set(E obj) {
        throw new UnsupportedOperationException(Messages.UNMODIFIABLE);
    }
    @Override
    public final void remove() {
        throw new UnsupportedOperationException(Messages.UNMODIFIABLE);
    }
}
