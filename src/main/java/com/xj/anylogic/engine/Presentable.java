package com.xj.anylogic.engine;

public abstract class Presentable implements java.io.Serializable {
}
