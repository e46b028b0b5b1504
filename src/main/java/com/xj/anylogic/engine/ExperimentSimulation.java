package com.xj.anylogic.engine;

public abstract class ExperimentSimulation<ROOT extends ActiveObject> extends ExperimentRunner<ROOT> {
}
