package com.xj.anylogic.engine.analysis;

public class Histogram2D extends Chart {
}
