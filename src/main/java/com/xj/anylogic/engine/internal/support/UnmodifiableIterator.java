/*
 * Read-only view over another iterator: hasNext and next pass straight to the delegate, while
 * remove always throws UnsupportedOperationException, so callers can walk the elements but cannot
 * remove them through this view.
 */
package com.xj.anylogic.engine.internal.support;

import java.util.Iterator;

/**
 * 不可修改迭代器。
 *
 * @param <E> 底层集合中的元素类型
 */
public final class UnmodifiableIterator<E> implements Iterator<E> {
    /**
     * 底层迭代器。
     * @label delegates to
     */
    private final Iterator<E> delegate;
    /**
     * 构造不可修改的迭代器。
     * 
     * @param delegate 底层迭代器
     */
    public UnmodifiableIterator(Iterator<E> delegate){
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
    public final void remove() {
        throw new UnsupportedOperationException(Messages.UNMODIFIABLE);
    }
}
