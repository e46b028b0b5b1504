package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.Messages;

/**
 * Experiment of one interactive simulation run. The first run or step command creates and
 * starts the root object; the model then runs through the engine (which keeps its real-time
 * settings), steps or pauses until it finishes or the experiment is paused or stopped.
 */
public abstract class ExperimentSimulation<ROOT extends ActiveObject> extends ExperimentRunner<ROOT> {

    private static final long serialVersionUID = 5861704209743566473L;

    // how often the worker looks whether the engine has finished or a halt was requested
    private static final long POLL_MILLIS = 10;

    @Override
    final String getThreadName() {
        return Messages.SIMULATION_THREAD_NAME;
    }

    @Override
    final void runModel(boolean firstRun) {
        Engine engine = getEngine();

        if (firstRun) {
            // the experiment's stop command leaves the engine and the previous root alive
            engine.stop();

            ROOT root = createRootObject(engine);
            onBeforeSimulationRun(root);
            // a root loaded from a snapshot is already started
            if (engine.getState() == Engine.IDLE) {
                // In any state but IDLE the engine already has its root and is not started again.
                engine.start(root);
            }
        }

        // the step command raises the halt flag before calling here
        if (isHalted()) {
            // One engine step per step command; the polling loop below is not entered.
            engine.step();
            return;
        }

        // checked here, so that a refusal ends this run instead of the engine's own thread
        engine.checkRuntimeAccess();
        // If run() returns false, there is nothing to wait for and no pause.
        if (!engine.run()) {
            return;
        }
        // Ends when the engine leaves RUNNING (finished, paused or failed) or a halt is requested.
        while (engine.getState() == Engine.RUNNING && !isHalted()) {
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // pause or stop: the engine keeps its state until the next run, step or fresh start
        engine.pause();
    }
}
