package com.xj.anylogic.engine.internal.support;

public class SegmentedList<E> implements java.io.Serializable {
}
