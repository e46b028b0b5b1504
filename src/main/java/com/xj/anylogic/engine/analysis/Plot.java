package com.xj.anylogic.engine.analysis;

public class Plot extends Chart2DPlot {
}
