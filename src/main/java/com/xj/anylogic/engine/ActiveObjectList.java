package com.xj.anylogic.engine;

public abstract class ActiveObjectList<E extends ActiveObject> extends ActiveObjectCollection<E> {
}
