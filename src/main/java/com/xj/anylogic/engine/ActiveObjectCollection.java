package com.xj.anylogic.engine;

public abstract class ActiveObjectCollection<E extends ActiveObject> extends java.util.AbstractCollection<E> implements java.io.Serializable {
}
