package com.xj.anylogic.engine.analysis;

public class BarChart extends Chart {
}
