package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.Messages;

public abstract class ExperimentCompareRuns<ROOT extends ActiveObject> extends ExperimentRunner<ROOT> {

    private static final long serialVersionUID = -6688751739228434697L;

    @Override
    public final double getProgress() {
        // this is to have zero progress when not start any runs yet
        if (getState() == IDLE) {
            return 0;
        }

        if (getState() != FINISHED && getState() != ERROR) {
            return getEngine().getProgress();
        } else {
            return 1.0;
        }
    }

    @Override
    public boolean isCommandEnabled(int command) {
        // we provide continuous run only for this type experiment; stop only leaves a failed run
        if (command == STEP || command == PAUSE || (command == STOP && getState() != ERROR)) {
            return false;
        }
        return super.isCommandEnabled(command);
    }

    // people should set model parameters in this method
    public abstract void setupRootParameters(ROOT root, boolean isLoadRootFromSnapshot);

    @Override
    final String getThreadName() {
        return Messages.COMPARE_RUNS_THREAD_NAME;
    }

    @Override
    final int getFinishedState() {
        // after a run this experiment returns to IDLE
        return IDLE;
    }

    @Override
    final void runModel(boolean firstRun) {
        Engine engine = getEngine();

        // 1. create root
        ROOT root = createRootObject(engine);

        // 2. set up all the model parameters
        setupRootParameters(root, isLoadRootFromSnapshot());

        // 3. prepare the run
        prepareRun();

        // 4. notify user model before the simulation run
        onBeforeSimulationRun(root);

        // 5. start the engine unless it was already started
        if (engine.getState() == Engine.IDLE) {
            engine.start(root);
        }

        // 6. check the engine before running
        engine.checkRuntimeAccess();

        engine.runFast();

        // 7. stop the engine
        engine.stop();

        // 8. notifies engine finished
        stop();
    }
}
