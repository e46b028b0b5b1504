/*
 * Gives user-written experiments a run mode and builds engines set up for that mode. The
 * constructor fixes the mode once: it copies it from a parent experiment, or, with no parent, gets
 * it from Experiment.detectRunMode and rejects disallowed results. createEngine then uses the mode
 * to decide whether to rewrite the new engine's flags and whether to activate Protection.
 * Command-line arguments are kept separately, and reading them never gives null.
 */
package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.Flags;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.StringDecoder;
import com.xj.anylogic.engine.internal.support.ErrorReporter;
import com.xj.anylogic.engine.internal.support.Protection;

import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * Base class for user written custom experiments.
 *
 */
public abstract class ExperimentCustom implements Serializable {

    private static final long serialVersionUID = -311925110659092145L;
    private String[] commandLineArguments = null;
    /**
     * Run mode, either copied from the parent or returned by Experiment.detectRunMode;
     * createEngine branches on the values 1 and 4.
     */
    final int kind;

    /**
     * Constructor for experiment
     *
     * @param parent the parent experiment, or null
     *
     */
    public ExperimentCustom(Object parent) {
        // A parent of either experiment type passes its mode on, so nested experiments share one
        // mode without examining the stack again.
        if (parent instanceof ExperimentCustom) {
            ExperimentCustom pExperimentCustom = (ExperimentCustom)parent;
            kind = pExperimentCustom.kind;
        } else if (parent instanceof Experiment) {
            Experiment pExperiment = (Experiment)parent;
            kind = pExperiment.kind;
        }
        else if (parent == null) {
            kind = Experiment.detectRunMode(getClass());

            // Construction continues only for a detected mode other than 0 or 8; either of those
            // throws, keeping only the bottom stack frame.
            if (kind != 0 && kind != 8) {
            } else {
                throw ErrorReporter.keepBottomFrame(new RuntimeException(Messages.INVALID_LAUNCH));
            }

            if (kind == 8) {
                Protection.getInstance().verify();

                if (!ErrorReporter.checkFlagList()) {
                    throw ErrorReporter.keepBottomFrame(new RuntimeException(Messages.INVALID_LAUNCH));
                }
            }
        }
        else {
            // Any non-null parent that is not an experiment is rejected.
            throw new IllegalArgumentException(Messages.INVALID_PARENT);
        }
    }

    /**
     * Create engine
     *
     * @return the engine

     */
    public final Engine createEngine() {
        Engine engine = new Engine();
        engine.setExperimentCustom(this);
        // The subclass hook runs after the engine knows this experiment and before the flag and
        // protection steps.
        setupEngine_xjal(engine);

        // For every mode except 1, the flag word is read through reflection; when bit 0x100 is
        // set, a new Flags value is built from it and written back to the engine.
        if (kind != 1) {
            try {
                Class engineClass = Class.forName(new StringDecoder(new long[]{-5498472829899749133L, -4217854663307261152L,
                        -6959764751642496369L, 4094482395953436896L, -3244199934056525639L}).toString());
                Method getFlagsMethod = engineClass.getMethod(new StringDecoder(new long[]{2722925655962636183L, -602473661453675927L, 5937411269849974277L}).toString());

                Flags flagsObject = (Flags)getFlagsMethod.invoke(engine);

                if ((flagsObject.flags & 0x100) == 256) {
                    flagsObject = new Flags(((flagsObject.flags & ~0x100)
                        ^ 0x31a2));
                    Method setFlagsMethod = Class.forName(new StringDecoder(new long[]{-8230805042916357481L, 3763413736825957237L, -1309964399444535587L,
                            756243985928189808L, 5950127366640839950L}).toString()).getMethod(new StringDecoder(new long[]{7803863237218204316L, 8512542222212731790L,
                            -7209286573757948563L}).toString(),
                            Class.forName(new StringDecoder(new long[]{-5351196704306494978L, 970083405454981900L,
                            -2464614139724161534L}).toString()));
                    setFlagsMethod.invoke(engine, new Object[]{flagsObject});
                }
            } catch (Exception error) {
                // flags are left unchanged on failure
            }
        }

        // Protection is activated for every mode except 4.
        if (kind != 4) {
            Protection.getInstance().setActive(true);
        }

        return engine;
    }

    /**
     * Method allows to initialize engine settings.
     */
    public void setupEngine_xjal(Engine engine) {
    }

    /**
     * Starts experiment.
     */
    public abstract void run();


    public void onError(Throwable exception) {
    }

    /**
     * Set the command line arguments
     *
     */
    public void setCommandLineArguments_xjal(String[] s) {
        // The array is stored as given; passing null makes the next read return an empty array.
        commandLineArguments = s;
    }

    public final String[] getCommandLineArguments() {
        // Lazily replaced by an empty array so callers never get null; later reads return that
        // same array until the setter replaces it.
        if (commandLineArguments == null) {
            commandLineArguments = new String[0];
        }
        return commandLineArguments;
    }

}
