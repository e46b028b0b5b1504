package com.xj.anylogic.engine.analysis;

public abstract class Chart2DPlot extends Chart {
	public static class Appearance implements java.io.Serializable {
	}
}
