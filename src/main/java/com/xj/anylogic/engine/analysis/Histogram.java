package com.xj.anylogic.engine.analysis;

public class Histogram extends Chart {
}
