package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.Messages;

/**
 * Experiment that runs the model many times: a number of iterations, each of one or more
 * replications. Every replication is a complete fast run with a new root object, set up by
 * {@link #setupRootParameters} from the current iteration and replication numbers, and
 * {@link #onAfterIteration()} is called when the replications of an iteration are done. The
 * choice of parameters per iteration is left to the subclass. Pause and stop take effect
 * after the current replication.
 */
public abstract class ExperimentOptimization<ROOT extends ActiveObject> extends IteratedExperiment<ROOT> {

    private static final long serialVersionUID = -1745302911360245283L;

    /**
     * With the defaults, the experiment runs one iteration of one replication.
     */
    private int maximumIterations = 1;
    private int currentIteration = 0;
    private int currentReplication = 0;
    private boolean useReplications = false;
    private boolean fixedReplications = true;
    private int replicationsNumber = 1;
    private int minimumReplications = 1;

    // people should set model parameters in this method
    public abstract void setupRootParameters(ROOT root, boolean isLoadRootFromSnapshot);

    /**
     * Sets the number of iterations; a negative number runs until the experiment is stopped.
     */
    public void setMaximumIterations(int maximumIterations) {
        this.maximumIterations = maximumIterations;
    }

    @Override
    public int getMaximumIterations() {
        return maximumIterations;
    }

    /**
     * Number of iterations completed so far in this run of the experiment.
     */
    @Override
    public int getCurrentIteration() {
        return currentIteration;
    }

    /**
     * Number of the replication being run within the current iteration, from 0.
     */
    @Override
    public int getCurrentReplication() {
        return currentReplication;
    }

    @Override
    public boolean isLastReplication() {
        // With replications off, only replication 0 is the last.
        return currentReplication == getReplicationsPerIteration() - 1;
    }

    @Override
    public boolean isUseReplications() {
        return useReplications;
    }

    @Override
    public void setUseReplications(boolean useReplications) {
        this.useReplications = useReplications;
    }

    @Override
    public void setFixedReplicationsNumber(int replicationsNumber) {
        fixedReplications = true;
        this.replicationsNumber = replicationsNumber;
    }

    /**
     * Switches to a variable number of replications. Each iteration runs the minimum number:
     * the rule that would add more up to the maximum needs a measured result per replication,
     * which this class does not have, so the other settings are not used.
     */
    @Override
    public void setVariableReplicationsNumber(int minimumIterations, int maximumIterations, int incrementStep, double percentileKept) {
        fixedReplications = false;
        minimumReplications = minimumIterations;
    }

    /**
     * A replications number of 0 or less behaves like 1: the check after each replication always
     * completes the iteration.
     */
    private int getReplicationsPerIteration() {
        if (!useReplications) {
            return 1;
        }
        return fixedReplications ? replicationsNumber : minimumReplications;
    }

    @Override
    final String getThreadName() {
        return Messages.OPTIMIZATION_THREAD_NAME;
    }

    @Override
    final void runModel(boolean firstRun) {
        // A resumed run keeps the counters and continues from the current iteration and
        // replication.
        if (firstRun) {
            currentIteration = 0;
            currentReplication = 0;
        }
        // the step command raises the halt flag before calling here: it runs one replication
        while (maximumIterations < 0 || currentIteration < maximumIterations) {
            if (!runReplication()) {
                return;
            }
            // Counters advance before onAfterIteration(), so getCurrentIteration() there already
            // counts the finished iteration.
            if (++currentReplication >= getReplicationsPerIteration()) {
                currentIteration++;
                currentReplication = 0;
                onAfterIteration();
            }
            // A halt is seen only between replications, never during one.
            if (isHalted()) {
                return;
            }
        }
    }

    // false if the replication ended in an error: the engine keeps its ERROR state, which ends the experiment
    private boolean runReplication() {
        Engine engine = getEngine();

        // an exception in an earlier replication may have left the engine with its old root
        engine.stop();

        ROOT root = createRootObject(engine);
        // Parameters are set before onBeforeSimulationRun() and before the engine starts.
        setupRootParameters(root, isLoadRootFromSnapshot());
        onBeforeSimulationRun(root);
        // Starts the engine only from IDLE. In any other state it is left as createRootObject left
        // it.
        if (engine.getState() == Engine.IDLE) {
            engine.start(root);
        }
        engine.checkRuntimeAccess();
        engine.runFast();
        // No stop() here, so the engine stays in ERROR and the experiment ends.
        if (engine.getState() == Engine.ERROR) {
            return false;
        }
        // Stopping after each replication lets the next one begin from a stopped engine.
        engine.stop();
        return true;
    }
}
