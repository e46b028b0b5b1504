package com.xj.anylogic.engine.analysis;

public class DataSet extends ChartItem {
}
