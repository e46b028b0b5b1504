package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.presentation.PresentationDefaults;
import com.xj.anylogic.engine.internal.support.ErrorReporter;
import com.xj.anylogic.engine.internal.support.Flags;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.Protection;
import com.xj.anylogic.engine.internal.support.StringDecoder;

import java.util.Random;

import javax.swing.JApplet;
import javax.swing.UIManager;

/**
 * Base for experiments built around a root object of type ROOT. The field kind is fixed at
 * construction by detectRunMode and is inherited by any ExperimentCustom created with this
 * experiment as its parent.
 */
public abstract class Experiment<ROOT extends ActiveObject> extends Utilities {

    private String name;
    private boolean destroyed = false;
    private String snapshotFileName = null;
    private String[] commandLineArguments = null;
    /**
     * State codes returned by getState. No constant here has the value 3, so always compare
     * against these names.
     */
    public static final int IDLE = 0;
    public static final int PAUSED = 1;
    public static final int RUNNING = 2;
    public static final int FINISHED = 4;
    public static final int ERROR = 5;
    public static final int PLEASE_WAIT = 6;
    /**
     * Command codes for isCommandEnabled. They overlap numerically with the state codes (RUN
     * equals FINISHED, PAUSE equals PLEASE_WAIT), so a state must never be passed where a command
     * is expected.
     */
    public static final int OPEN_RESULTS = 0;
    public static final int SAVE_RESULTS = 1;
    public static final int OPEN_SNAPSHOT = 2;
    public static final int SAVE_SNAPSHOT = 3;
    public static final int RUN = 4;
    public static final int STEP = 5;
    public static final int PAUSE = 6;
    public static final int STOP = 7;
    private static final long serialVersionUID = -2331371218900966711L;
    final int kind;
    /**
     * detectRunMode returns these values as literals (0, 1, 2, 4, 8), so they must stay in step
     * with it.
     */
    private static int NONE = 0;
    private static int PRODUCTION = 1;
    private static int PREVIEW = 2;
    private static int EXE_GEN = 4;
    private static int PROTECTED = 8;

    static {
        // The static block applies the look and feel once, when the class loads. The constructor
        // applies it again for each instance.
        initLookAndFeel();
    }

    Experiment() {
        initLookAndFeel();

        kind = detectRunMode(getClass());

        // experiments must not be declared in the engine package
        Class cls = getClass();

        // Package names are compared, so any subclass declared in Engine's package fails at
        // construction with a RuntimeException that names its canonical class.
        if (cls.getPackage().getName().equals(Engine.class.getPackage().getName())) {
            throw ErrorReporter.keepBottomFrame(new RuntimeException(String.format(new StringDecoder(new long[]{6370314848326493843L, 6155585140794102918L,
                    7205626232876837705L, -377035900361378979L, 174790958935750592L, 6118339528422259929L,
                    -8636750989196673430L, -8300495128059540276L}).toString(), cls.getCanonicalName())));
        }
    }

    /**
     * Derives the run mode from the current thread's call stack. Checks run in order and the first
     * match wins; 0 is returned when none matches. The first two checks look only at
     * ste[ste.length - 1], the outermost frame, so the result depends on which thread constructs
     * the experiment.
     */
    static int detectRunMode(Class<?> cls) {
        // detect run launcher
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();

        if (new StringDecoder(new long[]{2630376011827666459L, 6615018942279074079L, -6809246392406092892L, 916361645074650345L}).toString().equals(ste[ste.length - 1].getClassName())
                && new StringDecoder(new long[]{1155955779445536596L, 3164541796541974641L}).toString().equals(ste[ste.length - 1].getMethodName())) {
            if (ErrorReporter.isWithinWindow()) {
                return 1;
            }
        }

        if (new StringDecoder(new long[]{-4486015618613715641L, 7037290375329387254L, 8697744795235444059L, 1189493847338552849L,
                7922025817275774162L}).toString().equals(ste[ste.length - 1].getClassName())
                && new StringDecoder(new long[]{1475604278132806539L, 1385378928670522333L}).toString().equals(ste[ste.length - 1].getMethodName())) {
            return 2;
        }

        // Finds the first frame of cls with the expected method name, then checks only the frame
        // directly after it. The scan stops at that first match whether or not the following frame
        // matches.
        for (int i = 0; i < ste.length; ++i) {
            StackTraceElement se = ste[i];
            if (se.getClassName().equals(cls.getCanonicalName())
                    && new StringDecoder(new long[]{-494787531462748492L, 8880837026880843824L}).toString().equals(se.getMethodName())) {
                if (i + 1 < ste.length
                        && new StringDecoder(new long[]{8353499180602445631L, -2866408868596884146L}).toString().equals(ste[i + 1].getMethodName())) {
                    return 4;
                }
                break;
            }
        }

        // detect protection
        Class protection = Protection.getInstance().getClass();
        // Mode 8 requires all of these: the Protection instance is neither Protection.Default nor
        // Protection itself, the flag list check passes, and the reflective call succeeds. A
        // failure falls through to 0, unless ErrorReporter.rethrowThreadDeath rethrows it.
        if (!protection.equals(Protection.Default.class)) {
            if (!protection.equals(Protection.class)) {
                if (ErrorReporter.checkFlagList()) {
                    try {
                        Class c = Class.forName(new StringDecoder(new long[]{3660998556134367775L, -6986695453589622404L, 1913351230715712284L,
                                2393400640938738933L, -7746777838907772450L}).toString());
                        c.getMethod(new StringDecoder(new long[]{5255932511783060295L, -7525181349836820639L}).toString(), new Class[]{(new char[0]).getClass()}).invoke(c, new Object[]{Protection.class.getCanonicalName().toCharArray()});
                        return 8;
                    } catch (Throwable error) {
                        ErrorReporter.rethrowThreadDeath(error);
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Set the name of the simulation
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns name of the simulation.
     */
    public String getName() {
        return name;
    }

    /**
     * Reports an error through the engine error mechanism, adding the
     * simulation name in front of error message.
     */
    public void error(String message) {
        // If no name was set, the prefix reads "null: ".
        getEngine().error(getName() + ": " + message);
    }

    /**
     * Returns the current state of simulation
     */
    public abstract int getState();

    /**
     * Returns the progress done for simulation in interval [0.0..1.0]
     */
    public abstract double getProgress();

    /**
     * Returns then the time in seconds that spent so far to run the
     * experiment.
     *
     */
    public abstract double getRunTimeSeconds();

    /**
     * Returns the preferred window width for simulation
     */
    public int getWindowWidth() {
        return 800;
    }

    /**
     * Returns the preferred window height for simulation
     */
    public int getWindowHeight() {
        return 600;
    }

    /**
     * Used to run simulation.
     */
    public abstract void run();

    /**
     * Used to do a step of simulation.
     *
     */
    public abstract void step();

    /**
     * Used to pause or continue simulation.
     */
    public abstract void pause();

    /**
     * Used to stop simulation
     *
     */
    public abstract void stop();

    /**
     * Used to close simulation windows.
     */
    public void close() {
        getPresentation().close();
    }

    /**
     * Used to check whether open, save, run, etc. admitted in current state
     */
    public boolean isCommandEnabled(int command) {
        // State is read once, so every case judges the same value even if the state changes
        // meanwhile.
        int state = getState();

        switch (command) {
            case OPEN_RESULTS:
            case SAVE_RESULTS:
                if (state == IDLE) {
                    return true;
                } else {
                    return false;
                }

            case OPEN_SNAPSHOT:
            case SAVE_SNAPSHOT:
                if (state == IDLE || state == PAUSED) {
                    return true;
                } else {
                    return false;
                }

            case RUN:
            case STEP:
                if (state == IDLE || state == PAUSED) {
                    return true;
                } else {
                    return false;
                }

            case PAUSE:
                if (state == RUNNING) {
                    return true;
                } else {
                    return false;
                }

            case STOP:
                // STOP is enabled in every state except IDLE and PLEASE_WAIT, including FINISHED
                // and ERROR.
                if (state == IDLE || state == PLEASE_WAIT) {
                    return false;
                } else {
                    return true;
                }

            default:
                // Unknown command codes throw instead of returning false.
                throw new RuntimeException(String.format(Messages.UNKNOWN_COMMAND, command));
        }
    }

    /**
     * Sets the snapshot file the root object is loaded from.
     */
    public final void setLoadRootFromSnapshot(String snapshotFileName) {
        Flags flags = getEngine().getFlags();
        // Loading from a snapshot needs bit 0x4 or 0x8 in the engine flags. Otherwise the stored
        // file name stays unchanged.
        if ((flags.flags & 0xc) == 0) {
            // only the outermost caller frame is kept in the reported stack trace
            RuntimeException exception = new RuntimeException(Messages.SNAPSHOT_LOAD_NOT_ALLOWED);
            StackTraceElement[] stackTrace = exception.getStackTrace();
            // Only the outermost frame is kept; an empty trace is kept as is.
            exception.setStackTrace(stackTrace.length > 0 ? new StackTraceElement[]{stackTrace[stackTrace.length - 1]}
                    : stackTrace);
            throw exception;
        }
        this.snapshotFileName = snapshotFileName;
    }

    /**
     * Checks is the experiment will start simulation from initial state or from
     * snapshot.
     *
     */
    public final boolean isLoadRootFromSnapshot() {
        if (snapshotFileName != null) {
            return true;
        }
        return false;
    }

    /**
     * Retrieves snapshot file name
     *
     */
    public final String getSnapshotFileName() {
        return snapshotFileName;
    }

    public final String[] getCommandLineArguments() {
        // Null is lazily replaced by an empty array, so callers never get null. The stored array
        // itself is returned.
        if (commandLineArguments == null) {
            commandLineArguments = new String[0];
        }
        return commandLineArguments;
    }

    /**
     * Creates the root object, loading it from the snapshot file if one is set
     */
    final protected ROOT createRootObject(Engine engine) {
        ROOT root;
        // The snapshot path skips both the random generator reset and prepareRun; the fresh path
        // runs both before createRoot.
        if (snapshotFileName != null) {
            root = (ROOT) engine.loadRootObjectFromSnapshot(snapshotFileName);
        } else {
            //if the model is created from scratch, the default random generator is reinitialized
            initDefaultRandomNumberGenerator(engine);
            prepareRun();
            root = createRoot(engine);
        }
        return root;
    }

    /**
     * This method is required to create a new root object.
     *
     */
    public abstract ROOT createRoot(Engine engine);

    /**
     * Called after the root object is created and before the actual
     * simulation run.
     */
    public void onBeforeSimulationRun(ROOT root) {
    }

    /**
     * Called when simulation engine have finished simulation run.
     */
    public void onEngineFinished() {
    }

    /**
     * Restores internal Experiment state to the state before first simulation
     * run.
     *
     */
    public void reset() {
    }

    /**
     * Called before a fresh root object is created. Does nothing by default; may run twice
     * for one run, so an override must allow repeated calls.
     */
    public void prepareRun() {
    }

    /**
     * Called before each run command starts the model (also when it resumes), on the calling
     * thread and again on the worker thread. Does nothing by default; an override must allow
     * repeated calls.
     */
    public void prepareForRun() {
    }

    public void setup(JApplet applet) {
    }

    public void setupEngine(Engine engine) {
    }

    public void onDestroy() {
        destroyed = true;
    }

    public void initDefaultRandomNumberGenerator(Engine engine) {
        // An unseeded Random makes fresh runs differ from each other unless this is overridden.
        engine.setDefaultRandomGenerator(new Random());
    }

    public void onError(Throwable exception) {
    }

    @Override
    protected void finalize() throws Throwable {
        // onDestroy runs here only if the base onDestroy has not already set destroyed. Overrides
        // that skip super.onDestroy() are therefore called again here.
        if (!destroyed) {
            onDestroy();
        }
        super.finalize();
    }

    private static void initLookAndFeel() {
        try {
            String currentLookAndFeelClassName = UIManager.getLookAndFeel().getClass().getName();
            String systemLookAndFeelClassName = UIManager.getSystemLookAndFeelClassName();

            currentLookAndFeelClassName.equals(systemLookAndFeelClassName);
            // A failure is printed to stderr and does not stop class loading.
            // PresentationDefaults.init runs in either case.
            UIManager.setLookAndFeel(systemLookAndFeelClassName);
        } catch (Throwable error) {
            ErrorReporter.rethrowThreadDeath(error);

            System.err.println(Messages.LOOK_AND_FEEL_FAILED);
        }

        // initialize presentation defaults
        PresentationDefaults.init();
    }

    /**
     * Set the command line arguments
     *
     */
    public void setCommandLineArguments_xjal(String[] s) {
        // The array is stored as given. Null is turned into an empty array by
        // getCommandLineArguments.
        commandLineArguments = s;
    }

}
