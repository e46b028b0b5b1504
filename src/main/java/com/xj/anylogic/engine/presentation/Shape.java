package com.xj.anylogic.engine.presentation;

public abstract class Shape implements java.io.Serializable, Cloneable {
}
