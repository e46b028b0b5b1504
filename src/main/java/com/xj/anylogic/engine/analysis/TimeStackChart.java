package com.xj.anylogic.engine.analysis;

public class TimeStackChart extends Chart {
}
