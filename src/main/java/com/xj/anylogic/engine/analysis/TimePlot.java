package com.xj.anylogic.engine.analysis;

public class TimePlot extends Chart2DPlot {
}
