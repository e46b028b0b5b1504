package com.xj.anylogic.engine;

public abstract class EventOriginator implements java.io.Serializable {
}
