package com.xj.anylogic.engine.analysis;

public abstract class ChartItem implements java.io.Serializable {
}
