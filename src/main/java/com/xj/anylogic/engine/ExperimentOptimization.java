package com.xj.anylogic.engine;

public abstract class ExperimentOptimization<ROOT extends ActiveObject> extends IteratedExperiment<ROOT> {
}
