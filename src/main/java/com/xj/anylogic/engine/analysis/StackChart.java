package com.xj.anylogic.engine.analysis;

public class StackChart extends Chart {
}
