package com.xj.anylogic.engine.internal.support;

import java.util.ListIterator;

/**
 * List iterator that is also a {@link CloseableIterator}.
 */
public interface ListCursor<E> extends CloseableIterator<E>, ListIterator<E>
{
 
}
