package com.xj.anylogic.engine.analysis;

public class PieChart extends Chart {
}
