package com.xj.anylogic.engine.internal.support;

import java.util.Iterator;

/**
 * 可关闭的迭代器。
 * 
 * @param <E> 元素类型
 */
public interface CloseableIterator<E> extends Iterator<E> {
    /**
     * 关闭迭代器。
     */
    void close();
}
