package com.xj.anylogic.engine.analysis;

public class TimeColorChart extends Chart {
}
