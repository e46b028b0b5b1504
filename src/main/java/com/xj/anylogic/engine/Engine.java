/*
 * Drives a simulation run: it keeps the model clock and a pooled event queue, and advances time
 * either by executing the earliest due event or by integrating the registered equation objects in
 * small steps up to the next event or the stop time. A state field guards the control calls.
 * start() creates and starts the root object and leaves the engine PAUSED; step(), run() (on a
 * separate daemon thread) or runFast() (in the caller) then advance it; pause(), finish() and
 * stop() end it, and stop() tears everything down back to IDLE. Model work is serialized through
 * two lock objects, always taken write-then-read. Calls that could block against a lock holder are
 * handed to a serial executor. The engine can also save itself with its root object to a gzip
 * snapshot file, and copy a loaded snapshot's state into the engine doing the loading.
 */
package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.ErrorReporter;
import com.xj.anylogic.engine.internal.support.Flags;
import com.xj.anylogic.engine.internal.support.Lifecycle;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.SerialExecutor;
import com.xj.anylogic.engine.internal.support.SnapshotInputStream;
import com.xj.anylogic.engine.internal.support.SnapshotVersion;
import com.xj.anylogic.engine.internal.support.StringDecoder;
import com.xj.anylogic.engine.internal.support.Translator;
import com.xj.anylogic.engine.presentation.Presentation;
import lombok.SneakyThrows;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Random;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Serialization goes through custom writeObject/readObject/readResolve hooks. The transient locks,
 * executors and flags are rebuilt by initTransientState(); the thread reference, presentation,
 * experiment and node pool are not saved at all.
 */
public final class Engine implements Serializable {
  private static final long serialVersionUID = -5099727135555259531L;

  // MODEL TYPE CONSTANTS:
  public static final int MODEL_TYPE_UNKNOWN = 0;
  /**
   * These are bit flags combined with OR: scheduleEvent() adds DISCRETE and equation stepping adds
   * CONTINUOUS, so a model doing both ends up as 1|2 = 3, which is HYBRID.
   */
  public static final int MODEL_TYPE_DISCRETE = 1;
  public static final int MODEL_TYPE_CONTINUOUS = 2;
  public static final int MODEL_TYPE_HYBRID = 3;

  // SIMULTANEOUS EVENTS SELECTION MODES:
  public static final int EVENT_SELECTION_DETERMINISTIC = 0;
  /**
   * Passed on as eventQueue.setRandomOrder(true); DETERMINISTIC passes false.
   */
  public static final int EVENT_SELECTION_RANDOM = 1;

  private static final int PI_DIGITS_0 = 0;
  private static final int PI_DIGITS_1 = 1415;
  private static final int PI_DIGITS_2 = 9265;
  private static final int PI_DIGITS_3 = 3589;
  private static final int PI_DIGITS_4 = 7932;
  private static final int PI_DIGITS_5 = 3846;

  // Model time advance per step in real-time mode, multiplied by the real-time scale:
  private static final double REAL_TIME_STEP = 0.05;

  /**
   * Bit flags consulted by the header and popup texts and by snapshot support, which needs (flags
   * & 0xc) != 0. initTransientState() sets the default, and setVMethods() replaces it.
   */
  private transient Flags vMethods;

  // REAL-TIME MODIFICATION:
  private boolean realTimeMode = false;
  /**
   * Model time units per wall-clock second. runLoop() waits 1000 * (model time advanced) / scale
   * ms, so with scale 2 an advance of 1.0 takes 500 ms.
   */
  private double realTimeScale = 1.0;
  /**
   * Milliseconds the run loop has fallen behind real time since the last isRealTimeMaintained()
   * call. It is volatile because the engine thread adds to it while another thread reads and
   * resets it.
   */
  private transient volatile long busyMillis = 0;
  /**
   * Wall-clock millis of the previous isRealTimeMaintained() call; 0 means no call has been made
   * yet.
   */
  private transient long lastRealTimeCheck = 0;

  // MISCELLANEOUS PARAMETERS:
  private double startTime = 0.0;
  private double stopTime = Double.POSITIVE_INFINITY;
  /**
   * Calendar date of startTime. Model time t maps to startDate plus (t - startTime) * timeUnit
   * milliseconds.
   */
  private Date startDate = new Date();
  /**
   * Milliseconds per model time unit. The default 1000 makes one unit a second.
   */
  private int timeUnit = 1000;

  // TOLERANCES:
  private double absoluteTolerance = 1e-6;
  private double relativeTolerance = 1e-6;
  /**
   * Together with stepTolerance, sets how close the integration loop must come to its target time
   * before it stops stepping.
   */
  private double timeTolerance = 1e-3;
  /**
   * Largest single integration step. executeNextStep() also caps one call at 100 such steps when
   * not in real-time mode.
   */
  private double stepTolerance = 1e-2;

  // SOLVER SETTINGS:
  public static final int SOLVER_ODE_EULER = 0;
  public static final int SOLVER_ODE_RK4 = 1;

  public static final int SOLVER_NAE_MODIFIED_NEWTON = 50;
  public static final int SOLVER_NAE_FAST_NEWTON = 51;
  public static final int SOLVER_NAE_CLASSIC_NEWTON = 52;

  public static final int SOLVER_DAE_RK45_NEWTON = 100;
  public static final int SOLVER_DAE_EULER_NEWTON = 101;

  private int solverODE = SOLVER_ODE_EULER;
  private int solverNAE = SOLVER_NAE_MODIFIED_NEWTON;
  private int solverDAE = SOLVER_DAE_RK45_NEWTON;

  // ENGINE STATE CONSTANTS:
  public static final int IDLE = 0;
  public static final int PAUSED = 1;
  public static final int RUNNING = 2;
  public static final int FINISHED = 4;
  public static final int ERROR = 5;
  public static final int PLEASE_WAIT = 6;

  // ENGINE STATE:
  private int state = IDLE;

  // THREADING:
  private transient Thread engineThread;
  /**
   * Polled by the run loops at the top of each iteration, so a request takes effect only after the
   * step in progress finishes.
   */
  private boolean pauseRequested;
  private boolean finishRequested;
  /**
   * Set by suppressOnChange() and consumed by the next event, whose active object then skips
   * onChange() exactly once.
   */
  private boolean onChangeSuppressed;

  /**
   * Declared as Object so it can hold either an Experiment or an ExperimentCustom; the typed
   * getters use instanceof and return null for the other kind.
   */
  private transient Object experiment;

  private ActiveObject root;
  private transient Presentation presentation;

  // number of complete runs:
  private int runCount = 0;

  /**
   * Counts executed events only. Integration sub-steps do not increment it, and start() resets it
   * to 0.
   */
  private long step;
  private int modelType; // see MODEL TYPE CONSTANTS.
  private long startTimeMillis;
  private long runStartMillis;
  /**
   * Wall time accumulated over finished running stretches. getRunTimeMillis() adds the current
   * stretch while RUNNING.
   */
  private long runTimeMillis;

  private double currentTime;
  /**
   * Anchor pair for real-time pacing: model time realTimeSyncTime should be reached at wall-clock
   * realTimeSyncMillis.
   */
  private double realTimeSyncTime;
  private long realTimeSyncMillis;

  /**
   * Originator of the event being executed, exposed to model code through getCurrentOriginator().
   */
  private EventOriginator currentOriginator;

  // Event nodes are pooled: removed nodes are kept in freeNodes
  // and reused by scheduleEvent() before new ones are created.

  EventQueue eventQueue = new EventQueue(this);
  /**
   * Singly linked list of recycled nodes joined through node.next. It is transient, so a restored
   * engine starts with an empty pool.
   */
  private transient EventNode freeNodes;

  /**
   * Objects queued by queueForDestroy(). Their onDestroy() runs after the current event finishes
   * rather than during it.
   */
  private ArrayList<ActiveObject> destroyedObjects = new ArrayList<ActiveObject>();
  private ArrayList<ActiveObject> equationObjects = new ArrayList<ActiveObject>();
  private ArrayList<VariableDelay> delays = new ArrayList<VariableDelay>();

  /**
   * A LinkedHashSet keeps insertion order for updatePredicates() and ignores a second submission
   * of the same predicate.
   */
  Set<EventOriginator> predicates = new LinkedHashSet<EventOriginator>();

  /**
   * The constructor seeds it with 0, so runs on a fresh engine repeat the same random sequence
   * unless the generator is replaced.
   */
  private Random defaultRandom = new Random();

  /**
   * Lock order is always mutexModelWrite before mutexModelRead. The engine holds write across a
   * whole step and takes read only around model code.
   */
  public transient Object mutexModelWrite;
  public transient Object mutexModelRead;

  /**
   * Runs deferred joins and terminations on another thread when the calling thread holds a model
   * lock the engine thread may need.
   */
  public transient SerialExecutor modelExecutionCommandQueue;
  public transient SerialExecutor mutexModelActionQueue;

  /**
   * Name and bytes of the last snapshot loaded with caching on, so loading the same file again
   * skips re-reading it.
   */
  private transient String cachedSnapshotName;
  private transient byte[] cachedSnapshotBytes;

  /**
   * Set under the Engine.class lock only while loadRootObjectFromSnapshot() reads a stream. It
   * redirects readObject() and readResolve() into the engine doing the loading.
   */
  private static Engine deserializingEngine = null;

  public Engine() {
    initTransientState();

    cachedSnapshotName = null;
    cachedSnapshotBytes = null;

    // Fixed seed, so a new engine's default random sequence is reproducible.
    defaultRandom.setSeed(0L);
  }

  public final ActiveObject getRoot() {
    return root;
  }

  public final void error(String msg) {
    throw new RuntimeException(msg);
  }

  public final double time() {
    return currentTime;
  }

  @Deprecated
  public final double getTime() {
    return time();
  }

  public final double getProgress() {
    // Returns -1 when IDLE, in ERROR, or when no stop time is set. Otherwise it is the fraction
    // elapsed: start 0, stop 100, now 25 gives 0.25.
    return (state == IDLE || state == ERROR || stopTime == Double.POSITIVE_INFINITY) ? -1.0 : ((currentTime - startTime) / (stopTime - startTime));
  }

  public final void setStartTime(double time) {
    startTime = time;
  }

  public final double getStartTime() {
    return startTime;
  }

  public final void setStopTime(double time) {
    stopTime = time;
  }

  public final double getStopTime() {
    return stopTime;
  }

  public final Date date() {
    return ErrorReporter.dateAt(currentTime, startDate, startTime, timeUnit);
  }

  @Deprecated
  public final Date getDate() {
    return date();
  }

  final long getCurrentMillis() {
    // Example: startTime 0, currentTime 90 and timeUnit 1000 give startDate plus 90000 ms.
    return startDate.getTime() + (long) ((currentTime - startTime) * timeUnit);
  }

  public final int getMillisecond() {
    return Utilities.millisecondOf(getCurrentMillis());
  }

  public final int getSecond() {
    return Utilities.secondOf(getCurrentMillis());
  }

  public final int getMinute() {
    return Utilities.minuteOf(getCurrentMillis());
  }

  public final int getHour() {
    return Utilities.hourOf(getCurrentMillis());
  }

  public final int getAmPm() {
    return Utilities.amPmOf(getCurrentMillis());
  }

  public final int getHourOfDay() {
    return Utilities.hourOfDayOf(getCurrentMillis());
  }

  public final int getDayOfWeek() {
    return Utilities.dayOfWeekOf(getCurrentMillis());
  }

  public final int getDayOfMonth() {
    return Utilities.dayOfMonthOf(getCurrentMillis());
  }

  public final int getMonth() {
    return Utilities.monthOf(getCurrentMillis());
  }

  public final int getYear() {
    return Utilities.yearOf(getCurrentMillis());
  }

  // Converts a date to time:
  public final double dateToTime(Date date) {
    return ErrorReporter.offsetByElapsed(date, startDate, startTime, timeUnit);
  }

  // Converts a time to date:
  public final Date timeToDate(double t) {
    // An infinite time has no calendar date, so null is returned instead.
    if (t == Double.POSITIVE_INFINITY) {
      return null;
    } else {
      return ErrorReporter.dateAt(t, startDate, startTime, timeUnit);
    }
  }

  public final void setStartDate(Date date) {
    startDate = date;
  }

  public final Date getStartDate() {
    return startDate;
  }

  public final void setStopDate(Date date) {
    // Stored as model time, so a later change of startDate or timeUnit moves the stop date.
    stopTime = dateToTime(date);
  }

  public final Date getStopDate() {
    if (stopTime == Double.POSITIVE_INFINITY) {
      return null;
    } else {
      return timeToDate(stopTime);
    }
  }

  public final void setTimeUnit(int value) {
    timeUnit = value;
  }

  public final int getTimeUnit() {
    return timeUnit;
  }

  public final int getRunCount() {
    return runCount;
  }

  public final long getStep() {
    return step;
  }

  public final long getEventCount() {
    return eventQueue.getEventCount();
  }

  public final long getStartTimeMillis() {
    return startTimeMillis;
  }

  public final long getRunTimeMillis() {
    // While RUNNING, the current stretch since runStartMillis is added to the stored total.
    return state == RUNNING ? (runTimeMillis + System.currentTimeMillis() - runStartMillis) : runTimeMillis;
  }

  public final void setVMethods(Number m) {
    vMethods = new Flags(m);
  }

  public final Number getVMethods() {
    return vMethods;
  }

  public final int getModelType() {
    return modelType;
  }

  public final void setRealTimeMode(boolean mode) {
    // Re-anchors only on a false-to-true switch. Wall time spent outside real-time mode is then
    // neither slept off nor counted as lateness.
    if (!realTimeMode && mode) {
      realTimeSyncTime = currentTime;
      realTimeSyncMillis = System.currentTimeMillis();
    }
    realTimeMode = mode;
  }

  public final boolean getRealTimeMode() {
    return realTimeMode;
  }

  public final void setRealTimeScale(double scale) {
    realTimeScale = scale;
  }

  public final double getRealTimeScale() {
    return realTimeScale;
  }

  /**
   * Real time counts as kept when lateness accumulated since the previous call is under 10% of the
   * elapsed wall time: 30 ms behind over 1000 ms gives 0.03, so true. The first call, or a repeat
   * within the same millisecond, records the time and throws an exception instead of answering.
   */
  public final boolean isRealTimeMaintained() throws Exception {
    long now = System.currentTimeMillis();
    if (lastRealTimeCheck != 0 && now != lastRealTimeCheck) {
      // Both the check time and the lateness counter are reset, so each call judges only the
      // interval since the previous one.
      boolean ok = (double) busyMillis / (now - lastRealTimeCheck) < 0.1;
      lastRealTimeCheck = now;
      busyMillis = 0;
      return ok;
    } else {
      if (lastRealTimeCheck == 0) {
        lastRealTimeCheck = now;
      }
      throw new Exception(new StringDecoder(new long[]{7803389293115458663L, 5723570458169175612L, 9193086748655250503L,
          -7475929939756591405L, 6676006663643484574L, 5550778399922218112L, -1678765659453590628L,
          4410401455726945848L}).toString());
    }
  }

  public final void setPresentation(Presentation pres) {
    presentation = pres;
  }

  public final Presentation getPresentation() {
    return presentation;
  }

  public final void setExperiment(Experiment<?> exp) {
    experiment = exp;
  }

  final void setExperimentCustom(ExperimentCustom exp) {
    experiment = exp;
  }

  public final Experiment<?> getExperiment() {
    // Null when no experiment is set or it is an ExperimentCustom.
    return experiment instanceof Experiment ? (Experiment<?>) experiment : null;
  }

  final ExperimentCustom getExperimentCustom() {
    return experiment instanceof ExperimentCustom ? (ExperimentCustom) experiment : null;
  }

  public final void setATOL(double d) {
    absoluteTolerance = d;
  }

  public final double getATOL() {
    return absoluteTolerance;
  }

  public final void setRTOL(double d) {
    relativeTolerance = d;
  }

  public final double getRTOL() {
    return relativeTolerance;
  }

  public final void setTTOL(double d) {
    timeTolerance = d;
  }

  public final double getTTOL() {
    return timeTolerance;
  }

  public final void setHTOL(double d) {
    stepTolerance = d;
  }

  public final double getHTOL() {
    return stepTolerance;
  }

  public final int getSolverODE() {
    return solverODE;
  }

  public final void setSolverODE(int solverODE) {
    // Any value other than the two ODE constants is rejected, leaving the previous solver in
    // place.
    if (solverODE == SOLVER_ODE_EULER || solverODE == SOLVER_ODE_RK4) {
      this.solverODE = solverODE;
    } else {
      throw new IllegalArgumentException(Messages.ILLEGAL_SOLVER_ODE);
    }
  }

  public final int getSolverNAE() {
    return solverNAE;
  }

  public final void setSolverNAE(int solverNAE) {
    if (solverNAE == SOLVER_NAE_MODIFIED_NEWTON || solverNAE == SOLVER_NAE_FAST_NEWTON || solverNAE == SOLVER_NAE_CLASSIC_NEWTON) {
      this.solverNAE = solverNAE;
    } else {
      throw new IllegalArgumentException(Messages.ILLEGAL_SOLVER_NAE);
    }
  }

  public final int getSolverDAE() {
    return solverDAE;
  }

  public final void setSolverDAE(int solverDAE) {
    if (solverDAE == SOLVER_DAE_RK45_NEWTON || solverDAE == SOLVER_DAE_EULER_NEWTON) {
      this.solverDAE = solverDAE;
    } else {
      throw new IllegalArgumentException(Messages.ILLEGAL_SOLVER_DAE);
    }
  }

  // The supported rules are EVENT_SELECTION_DETERMINISTIC and EVENT_SELECTION_RANDOM:
  public final void setSimultaneousEventsSelectionMode(int rule) {
    // Both valid modes fall through to one call; anything else throws without changing the queue's
    // order.
    switch (rule) {
      case EVENT_SELECTION_DETERMINISTIC:
      case EVENT_SELECTION_RANDOM:
        eventQueue.setRandomOrder(rule == EVENT_SELECTION_RANDOM);
        break;
      default:
        throw new IllegalArgumentException(Messages.ILLEGAL_SELECTION_MODE);
    }
  }

  public final String getHeaderText() {
    // The base text depends on bits 1-3 of the flags (mask 0xe) equalling 4 or 8; the suffix
    // depends on getMaskedHigh() being 1, 512 or 4096, and other values add nothing.
    String res = Messages.HEADER_TEXT_DEFAULT;
    if ((vMethods.flags & 0xe) == 4) {
      res = Messages.HEADER_TEXT_4;
    } else if ((vMethods.flags & 0xe) == 8) {
      res = Messages.HEADER_TEXT_8;
    }
    if (vMethods.getMaskedHigh() == 1) {
      res += Messages.HEADER_SUFFIX_1;
    } else if (vMethods.getMaskedHigh() == 512) {
      res += Messages.HEADER_SUFFIX_512;
    } else if (vMethods.getMaskedHigh() == 4096) {
      res += Messages.HEADER_SUFFIX_4096;
    }
    // getExperiment() must return a non-null Experiment here, because its name is read without a
    // check.
    Experiment<?> exp = getExperiment();
    String name = exp.getName();
    // The name is translated unless the experiment's presentation is in mode 1.
    if (exp.getPresentation() == null || exp.getPresentation().getMode() != 1) {
      Translator t = Translator.getInstance();
      // A custom translator must declare the expected method:
      if (!t.getClass().equals(Translator.Default.class)) {
        boolean m = true;
        // Any one declared method whose return type name and single parameter type name match the
        // decoded strings satisfies the check.
        for (Method method : t.getClass().getDeclaredMethods()) {
          if (new StringDecoder(new long[]{8932503106015087843L, 2054935587874374953L, -164987511591535436L,
              4788752838262980454L, -175429901625886026L, -5669694956879406210L, 3968698020001437134L})
              .toString().equals(method.getReturnType().getName())
              && method.getParameterTypes().length == 1
              && new StringDecoder(new long[]{-6352011657127104870L, -4018992506348135644L}).toString()
              .equals(method.getParameterTypes()[0].getName())) {
            m = false;
            break;
          }
        }
        if (m) {
          // keepBottomFrame trims the reported stack before the error is thrown.
          throw ErrorReporter.keepBottomFrame(new RuntimeException(Messages.INVALID_TRANSLATOR));
        }
      }
      name = t.translate(name);
    }
    // HEADER_FORMAT receives the possibly translated experiment name followed by the flag text.
    return String.format(Messages.HEADER_FORMAT, name, res);
  }

  public final String getPopUpText() {
    String res;
    // Same masked value as in getHeaderText(). Any value other than 1, 512 or 4096 yields null.
    switch (vMethods.getMaskedHigh()) {
      case 1:
        res = Messages.POPUP_TEXT_1;
        break;
      case 512:
        res = Messages.POPUP_TEXT_512;
        break;
      case 4096:
        res = Messages.POPUP_TEXT_4096;
        break;
      default:
        res = null;
    }
    return res;
  }

  public final int getState() {
    return state;
  }

  // Returns true if start operations have been carried out:
  public final synchronized boolean start(ActiveObject root) {
    synchronized (mutexModelWrite) {
      synchronized (mutexModelRead) {
        if (state != IDLE) {
          return false;
        }

        state = PLEASE_WAIT;

        this.root = root;
        step = 0;
        eventQueue.eventCount = 0;
        // The clock restarts at startTime, while runCount and the queue carry over from the
        // previous run; terminate() empties the queue.
        currentTime = startTime;
        startTimeMillis = System.currentTimeMillis();
        modelType = MODEL_TYPE_UNKNOWN;
        runTimeMillis = 0;

        // A failure in create() leaves the state ERROR and propagates to the caller, unlike a
        // failure in start(), which is reported and returns true.
        try {
          root.create();
        } catch (Throwable e) {
          // the exception reaches the caller; the engine is left in ERROR until it is stopped
          state = ERROR;
          throw e;
        }

        // Anchored after create(), so real-time pacing does not count the time spent building the
        // model.
        realTimeSyncTime = currentTime;
        realTimeSyncMillis = startTimeMillis;

        // Cleared here so a pause or finish request left from an earlier run cannot end this one
        // immediately.
        pauseRequested = false;
        finishRequested = false;
        onChangeSuppressed = false;

        try {
          root.start();
        } catch (Throwable e) {
          ErrorReporter.report(e);

          // create() succeeded but start() failed:
          reportError(e, Messages.ERROR_IN_START);
          state = ERROR;
          return true;
        }

        // A successful start leaves the model PAUSED; step(), run() or runFast() must follow to
        // advance it.
        state = PAUSED;
        return true;
      }
    }
  }

  // Returns true if step has actually been carried out:
  public final synchronized boolean step() {
    // On the engine thread this throws through error() instead of stepping.
    if (isEngineThread()) {
      error(Messages.STEP_FROM_ENGINE_THREAD);
    }

    checkRuntimeAccess();

    synchronized (mutexModelWrite) {
      synchronized (mutexModelRead) {
        if (state != PAUSED) {
          return false;
        }

        // executeNextStep() may end the run through completeRun(), which sets FINISHED or ERROR;
        // the check below keeps that result.
        state = PLEASE_WAIT;

        runStartMillis = System.currentTimeMillis();
        executeNextStep();
        runTimeMillis += System.currentTimeMillis() - runStartMillis;

        if (state == PLEASE_WAIT) {
          // change the state only if it hasn't been explicitly changed
          state = PAUSED;
        }

        return true;
      }
    }
  }

  final boolean isEngineThread() {
    return Thread.currentThread() == engineThread;
  }

  // Returns true if run operations have been carried out.
  // Does not wait for the model to pause or finish.
  public final boolean run() {
    synchronized (this) {
      synchronized (mutexModelWrite) {
        synchronized (mutexModelRead) {
          if (state != PAUSED) {
            return false;
          }
          runStartMillis = System.currentTimeMillis();
          pauseRequested = false;
          state = RUNNING;

          EngineThread thread = new EngineThread();
          thread.start();
          // After this returns, isEngineThread() and joinEngineThread() already see the new
          // thread.
          thread.awaitStarted();

          return true;
        }
      }
    }
  }

  // Returns true if run operations have been carried out.
  // Executes the model in the calling thread.
  public final synchronized boolean runFast() {
    synchronized (mutexModelWrite) {
      synchronized (mutexModelRead) {
        if (state != PAUSED) {
          return false;
        }

        state = RUNNING;

        checkRuntimeAccess();

        runStartMillis = System.currentTimeMillis();
        pauseRequested = false;
        // With the caller as engineThread, a pause() or finish() issued from model code sees
        // isEngineThread() as true and skips joining itself.
        engineThread = Thread.currentThread();

        EventOriginator nextOrigin = null;
        EventNode node;
        double nextTime;

        mainLoop:
        for (; ; ) {
          if (pauseRequested) {
            state = PAUSED;
            return true;
          }

          if (finishRequested) {
            completeRun(true);
            return true;
          }

          if (eventQueue.isEmpty()) {
            nextTime = Double.POSITIVE_INFINITY;
          } else {
            nextTime = eventQueue.getNextTime();
          }

          assert nextTime >= currentTime;

          // A run ends once the clock has reached stopTime and no event is still due at it. With
          // stop 100, current time 100 and an event at 100, that event still runs first. With no
          // stop time and an empty queue, time jumps to infinity and the next pass ends the run.
          if (currentTime >= stopTime && (stopTime == Double.POSITIVE_INFINITY || stopTime < nextTime)) {
            completeRun(true);
            return true;
          }

          // Clamping lets integration run exactly up to the stop time when the next event is
          // later.
          if (nextTime > stopTime) {
            nextTime = stopTime;
          }

          // This is an event step: the earliest event is due now.
          if (nextTime == currentTime) {
            node = eventQueue.poll();
            nextOrigin = node.originator;

            // The node goes back to the pool before execute(), so the originator rescheduling
            // itself can get this very node back from scheduleEvent().
            node.next = freeNodes;
            node.originator = null;
            freeNodes = node;

            currentOriginator = nextOrigin;

            try {
              nextOrigin.execute();
            } catch (Throwable e) {
              ErrorReporter.report(e);
              notifyExperimentError(e);
              reportError(e, Messages.ERROR_IN_EVENT);
              completeRun(false);
              return true;
            }

            // FORMULAS:
            try {
              // Formulas are recomputed after every event so dependent values reflect its changes.
              for (ActiveObject equationObject : equationObjects) {
                equationObject.formulasExecute();
              }
            } catch (Throwable e) {
              ErrorReporter.report(e);
              notifyExperimentError(e);
              reportError(e, Messages.ERROR_IN_FORMULAS);
              completeRun(false);
              return true;
            }

            if (!onChangeSuppressed) {
              nextOrigin.getActiveObject().onChange();
            } else {
              onChangeSuppressed = false;
            }

            // Queued objects are destroyed in order. If the root is among them, the run ends at
            // once as finished, and the remaining queued objects are dropped without onDestroy().
            if (destroyedObjects.size() > 0) {
              try {
                for (ActiveObject destroyed : destroyedObjects) {
                  destroyed.onDestroy();
                  if (destroyed == root) {
                    root = null;
                    // destroyed already: completeRun() must not destroy them again
                    destroyedObjects.clear();
                    completeRun(true);
                    return true;
                  }
                }
              } catch (Throwable e) {
                ErrorReporter.report(e);
                notifyExperimentError(e);
                reportError(e, Messages.ERROR_IN_DESTROY);
                completeRun(false);
                return true;
              }
              destroyedObjects.clear();
            }

            step++;
          } else {
            // Process equations:

            if (equationObjects.size() > 0) {
              // This is a time-advance step: no event is due yet. It integrates when equation
              // objects exist and otherwise jumps the clock to the next time.
              modelType |= MODEL_TYPE_CONTINUOUS;

              do {
                // Each sub-step is at most stepTolerance long. With current time 0, next time 0.05
                // and stepTolerance 0.01, that means five sub-steps.
                double t1 = Math.min(nextTime, currentTime + stepTolerance);

                try {
                  for (ActiveObject equationObject : equationObjects) {
                    ActiveObjectIntegrationManager manager = equationObject.getIntegrationManager();
                    assert manager != null;
                    manager.doStep(equationObject, currentTime, t1, false);
                  }
                } catch (Throwable e) {
                  ErrorReporter.report(e);
                  notifyExperimentError(e);
                  reportError(e, Messages.ERROR_IN_EQUATIONS);
                  completeRun(false);
                  return true;
                }

                currentTime = t1;

                try {
                  for (ActiveObject equationObject : equationObjects) {
                    equationObject.formulasExecute();
                  }
                } catch (Throwable e) {
                  ErrorReporter.report(e);
                  notifyExperimentError(e);
                  reportError(e, Messages.ERROR_IN_FORMULAS);
                  completeRun(false);
                  return true;
                }

                // Each registered delay records its sample at the new time after formulas are
                // updated.
                for (VariableDelay delay : delays) {
                  delay.storeSample(currentTime);
                }

                try {
                  // Conditions are re-evaluated after every sub-step, so a condition that becomes
                  // true can schedule an event at the current time.
                  updatePredicates();
                } catch (Throwable e) {
                  ErrorReporter.report(e);
                  notifyExperimentError(e);
                  reportError(e, Messages.ERROR_IN_CONDITIONS);
                  completeRun(false);
                  return true;
                }

                // Such an event cuts the integration short, and the outer loop returns to execute
                // it.
                if (eventQueue.getNextTime() == currentTime) {
                  continue mainLoop;
                }
              } while (!(Math.abs(currentTime - nextTime) < Math.min(stepTolerance, timeTolerance)));
              // Snapping to nextTime removes drift accumulated by the floating-point steps.
              currentTime = nextTime;
            } else {
              // No equations:
              currentTime = nextTime;
            }
          }
        }
      }
    }
  }

  /**
   * Only a RUNNING engine can be paused. It books the running time and raises pauseRequested.
   */
  public final boolean pause() {
    synchronized (this) {
      if (state != RUNNING) {
        return false;
      }
      state = PLEASE_WAIT;
      runTimeMillis += System.currentTimeMillis() - runStartMillis;
      pauseRequested = true;

      // The join is done inline unless another thread calls while holding a model lock. That
      // thread could block the engine before the engine reaches its pause check, so the wait goes
      // to the executor and pause() returns before the engine has actually paused.
      if (engineThread == null || isEngineThread() || (!Thread.holdsLock(mutexModelRead) && !Thread.holdsLock(mutexModelWrite))) {
        awaitPause();
      } else {
        modelExecutionCommandQueue.execute(new Runnable() {
          public final void run() {
            awaitPause();
          }
        });
      }

      return true;
    }
  }

  private synchronized void awaitPause() {
    joinEngineThread();
  }

  /**
   * Only raises finishRequested. When PAUSED no engine thread is running, so the run completes at
   * the next step(), run() or runFast().
   */
  public final boolean finish() {
    if (state != RUNNING && state != PAUSED) {
      return false;
    }
    finishRequested = true;

    // Same choice as in pause(): the join goes to the executor when a non-engine thread holding a
    // model lock calls.
    if (engineThread == null || isEngineThread() || (!Thread.holdsLock(mutexModelRead) && !Thread.holdsLock(mutexModelWrite))) {
      joinEngineThread();
    } else {
      modelExecutionCommandQueue.execute(new Runnable() {
        public final void run() {
          joinEngineThread();
        }
      });
    }

    return true;
  }

  // Returns true if stop operations have been carried out or will be carried out soon:
  public final boolean stop() {
    synchronized (this) {
      if (state == IDLE) {
        return false;
      }

      // Remember the previous state to decide whether
      // the experiment.onEngineFinished() method should be called from terminate():
      final int previous = state;
      state = PLEASE_WAIT;

      // Termination is deferred when called from the engine thread, which cannot join itself, or
      // while running with a model lock held, which the engine thread may need in order to stop.
      if (isEngineThread() || (previous == RUNNING && (Thread.holdsLock(mutexModelRead) || Thread.holdsLock(mutexModelWrite)))) {
        modelExecutionCommandQueue.execute(new Runnable() {
          public final void run() {
            terminate(previous);
          }
        });
      } else {
        terminate(previous);
      }

      return true;
    }
  }

  /**
   * If RUNNING, it makes the engine thread finish and waits for it; completeRun() there notifies
   * the experiment. If PAUSED, it notifies the experiment here. Other previous states have already
   * notified. It then destroys the root, reports leftovers and returns the engine to IDLE.
   */
  private synchronized boolean terminate(int previous) {
    assert !isEngineThread();

    if (previous == RUNNING) {
      assert !Thread.holdsLock(mutexModelRead) && !Thread.holdsLock(mutexModelWrite);
      finishRequested = true;
      joinEngineThread();
      runTimeMillis += System.currentTimeMillis() - runStartMillis;
    } else if (previous == PAUSED) {
      Experiment<?> exp = getExperiment();
      if (exp != null) {
        exp.onEngineFinished();
      }
    }

    // Reset because completeRun() on the engine thread has set FINISHED in the meantime.
    state = PLEASE_WAIT;

    synchronized (mutexModelWrite) {
      synchronized (mutexModelRead) {
        if (root != null) {
          try {
            root.onDestroy();
          } catch (Throwable e) {
            ErrorReporter.report(e);
            reportError(e, Messages.ERROR_IN_STOP);
          }
          // Cleared even when onDestroy() fails, so a new start() can follow.
          root = null;
        }

        currentOriginator = null;
        engineThread = null;
        freeNodes = null;

        // Once the root is destroyed, nothing should remain registered. Each kind of leftover is
        // counted into one message, cleared, and reported as a single error.
        boolean ok = true;
        String message = Messages.STOP_LEFTOVERS;

        if (destroyedObjects.size() > 0) {
          message += String.format(Messages.LEFTOVER_DESTROYED_OBJECTS, destroyedObjects.size());
          destroyedObjects.clear();
          ok = false;
        }

        if (!eventQueue.isEmpty()) {
          // The first leftover event is polled only to show it in the message; the queue is then
          // cleared.
          message += String.format(Messages.LEFTOVER_EVENTS, eventQueue.size(), String.valueOf(eventQueue.poll()));
          eventQueue.clear();
          ok = false;
        }

        if (equationObjects.size() > 0) {
          message += String.format(Messages.LEFTOVER_EQUATION_OBJECTS, equationObjects.size());
          equationObjects.clear();
          ok = false;
        }

        if (predicates.size() > 0) {
          message += String.format(Messages.LEFTOVER_PREDICATES, predicates.size());
          predicates.clear();
          ok = false;
        }

        if (delays.size() > 0) {
          message += String.format(Messages.LEFTOVER_DELAYS, delays.size());
          delays.clear();
          ok = false;
        }

        if (!ok) {
          reportError(new RuntimeException(message), Messages.ERROR_IN_TERMINATE);
        }

        // Counts every terminated run, including runs that ended in ERROR.
        runCount++;
        state = IDLE;

        return true;
      }
    }
  }

  public final Flags getFlags() {
    return vMethods;
  }

  final void reportError(Throwable e, String title) {
    // The error chain is written to the trace log and standard error, and also shown in a dialog
    // when a presentation is attached.
    String msg = ErrorReporter.describeChain(e);
    Utilities.traceln(title + ":\n" + msg);
    e.printStackTrace();
    if (presentation != null) {
      presentation.showErrorDialog(msg, title);
    }
  }

  private void joinEngineThread() {
    // The field is read once, because the engine thread sets it to null when it exits. Joining
    // from the engine thread itself would never return, so that case returns at once.
    Thread thread = engineThread;
    if (thread == null || isEngineThread()) {
      return;
    }

    try {
      thread.join();
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns at once when the experiment's presentation is in mode 1 or an ExperimentCustom has
   * kind 4. Otherwise it requires any non-default translator to declare the expected method,
   * throwing if it does not, and then enables the translator.
   */
  final void checkRuntimeAccess() {
    if (experiment instanceof Experiment) {
      Experiment<?> exp = (Experiment<?>) experiment;
      if (exp.getPresentation() != null && exp.getPresentation().getMode() == 1) {
        return;
      }
    } else if (experiment instanceof ExperimentCustom && ((ExperimentCustom) experiment).kind == 4) {
      return;
    }
    Translator t = Translator.getInstance();
    // A custom translator must declare the expected method:
    if (!t.getClass().equals(Translator.Default.class)) {
      boolean m = true;
      for (Method method : t.getClass().getDeclaredMethods()) {
        if (new StringDecoder(new long[]{6165805810671186299L, -5376523879650696500L, 271027055574790327L,
            -5072888793892778154L, 1620124294843050570L, 4725656075854048191L, -2689566163347794633L})
            .toString().equals(method.getReturnType().getName())
            && method.getParameterTypes().length == 1
            && new StringDecoder(new long[]{-5093366974195968293L, -382710041367908288L}).toString()
            .equals(method.getParameterTypes()[0].getName())) {
          m = false;
          break;
        }
      }
      if (m) {
        throw ErrorReporter.keepBottomFrame(new RuntimeException(Messages.INVALID_TRANSLATOR));
      }
    }
    t.setEnabled(true);
  }

  private void runLoop() {
    // Checked once per run() on the engine thread before any step executes.
    checkRuntimeAccess();

    for (; ; ) {
      if (pauseRequested) {
        state = PAUSED;
        return;
      }

      // False means completeRun() has already set FINISHED or ERROR.
      if (!executeNextStep()) {
        return;
      }

      if (realTimeMode) {
        // Wall time due for the current model time. Synced at model time 10 and now at 12 with
        // scale 1, the target is realTimeSyncMillis + 2000.
        long dPhys = (long) (1000 * (currentTime - realTimeSyncTime) / realTimeScale);
        long nextMillis = realTimeSyncMillis + dPhys;
        long sleepMillis = nextMillis - System.currentTimeMillis();

        // A negative wait means the loop is late; the lateness is added to busyMillis for
        // isRealTimeMaintained().
        if (sleepMillis < 0) {
          busyMillis -= sleepMillis;
        }

        if (sleepMillis > 0) {
          try {
            Thread.sleep(sleepMillis);
          } catch (InterruptedException e) {
            throw new RuntimeException(e);
          }
          // Re-anchoring after each sleep keeps rounding from the long conversion from
          // accumulating.
          realTimeSyncTime = currentTime;
          realTimeSyncMillis = System.currentTimeMillis();
        } else if (sleepMillis < -50) {
          // Too far behind real time => resynchronize:
          realTimeSyncTime = currentTime;
          realTimeSyncMillis = System.currentTimeMillis();
        }
      }
    }
  }

  // Returns true if a step has been executed:
  private boolean executeNextStep() {
    if (finishRequested) {
      completeRun(true);
      return false;
    }

    // The write lock covers the whole step. The read lock is taken only around model code, so a
    // thread needing just mutexModelRead can get in between integration sub-steps.
    synchronized (mutexModelWrite) {
      // ACQUIRE THE LOCK AND DO THE STEP:

      double nextTime;
      EventNode node;
      if (eventQueue.isEmpty()) {
        nextTime = Double.POSITIVE_INFINITY;
      } else {
        nextTime = eventQueue.getNextTime();
      }

      assert nextTime >= currentTime;

      if (currentTime >= stopTime && (stopTime == Double.POSITIVE_INFINITY || stopTime < nextTime)) {
        completeRun(true);
        return false;
      }

      if (nextTime > stopTime) {
        nextTime = stopTime;
      }

      if (nextTime == currentTime) {
        node = eventQueue.poll();
        EventOriginator nextOrigin = node.originator;

        node.next = freeNodes;
        node.originator = null;
        freeNodes = node;

        // Set before execute() so model code can ask which originator is running.
        currentOriginator = nextOrigin;

        try {
          synchronized (mutexModelRead) {
            nextOrigin.execute();
          }
        } catch (Throwable e) {
          ErrorReporter.report(e);
          notifyExperimentError(e);
          reportError(e, Messages.ERROR_IN_EVENT);
          completeRun(false);
          return false;
        }

        // FORMULAS:
        try {
          for (ActiveObject equationObject : equationObjects) {
            equationObject.formulasExecute();
          }
        } catch (Throwable e) {
          ErrorReporter.report(e);
          notifyExperimentError(e);
          reportError(e, Messages.ERROR_IN_FORMULAS);
          completeRun(false);
          return false;
        }

        if (!onChangeSuppressed) {
          nextOrigin.getActiveObject().onChange();
        } else {
          onChangeSuppressed = false;
        }

        if (destroyedObjects.size() > 0) {
          try {
            synchronized (mutexModelRead) {
              for (ActiveObject destroyed : destroyedObjects) {
                destroyed.onDestroy();
                if (destroyed == root) {
                  root = null;
                  // destroyed already: completeRun() must not destroy them again
                  destroyedObjects.clear();
                  completeRun(true);
                  return false;
                }
              }
            }
          } catch (Throwable e) {
            ErrorReporter.report(e);
            notifyExperimentError(e);
            reportError(e, Messages.ERROR_IN_DESTROY);
            completeRun(false);
            return false;
          }
          destroyedObjects.clear();
        }

        step++;
        return true;
      } else {
        // Process equations:

        if (equationObjects.size() > 0) {
          // Bounds how far one call integrates, so runLoop() can pace and check pause requests. In
          // real-time mode the bound is 0.05 * scale; otherwise it is 100 * stepTolerance, which
          // is 1.0 with the default 0.01.
          double nextTimeAugmented;
          if (realTimeMode) {
            nextTimeAugmented = Math.min(nextTime, currentTime + REAL_TIME_STEP * realTimeScale);
          } else {
            nextTimeAugmented = Math.min(nextTime, currentTime + 100 * stepTolerance);
          }
          modelType |= MODEL_TYPE_CONTINUOUS;

          double t1;

          do {
            synchronized (mutexModelRead) {
              // The same stepTolerance sub-step as in runFast(), capped by the bounded horizon
              // rather than the next event time.
              t1 = Math.min(nextTimeAugmented, currentTime + stepTolerance);

              try {
                for (ActiveObject equationObject : equationObjects) {
                  ActiveObjectIntegrationManager manager = equationObject.getIntegrationManager();
                  assert manager != null;
                  manager.doStep(equationObject, currentTime, t1, false);
                }
              } catch (Throwable e) {
                ErrorReporter.report(e);
                notifyExperimentError(e);
                reportError(e, Messages.ERROR_IN_EQUATIONS);
                completeRun(false);
                return false;
              }

              currentTime = t1;

              try {
                for (ActiveObject equationObject : equationObjects) {
                  equationObject.formulasExecute();
                }
              } catch (Throwable e) {
                ErrorReporter.report(e);
                notifyExperimentError(e);
                reportError(e, Messages.ERROR_IN_FORMULAS);
                completeRun(false);
                return false;
              }

              for (VariableDelay delay : delays) {
                delay.storeSample(currentTime);
              }

              try {
                updatePredicates();
              } catch (Throwable e) {
                ErrorReporter.report(e);
                notifyExperimentError(e);
                reportError(e, Messages.ERROR_IN_CONDITIONS);
                completeRun(false);
                return false;
              }
            }

            // An event made due by a condition ends this call so the next call executes it.
            if (eventQueue.getNextTime() == currentTime) {
              return true;
            }
          } while (!(Math.abs(currentTime - nextTimeAugmented) < Math.min(stepTolerance, timeTolerance)));

          // Snapping avoids accumulated floating-point drift, as in runFast().
          currentTime = nextTimeAugmented;

          return true;
        } else {
          // NO EQUATIONS:

          if (realTimeMode) {
            // Without equations, real-time mode still advances in small increments, so runLoop()
            // paces each one instead of sleeping through one long jump.
            currentTime = Math.min(nextTime, currentTime + REAL_TIME_STEP * realTimeScale);
          } else {
            currentTime = nextTime;
          }

          return true;
        }
      }
    }
  }

  /**
   * Notifies whichever experiment kind is set. A failure inside its onError() is only reported, so
   * the original error handling continues.
   */
  private void notifyExperimentError(Throwable e) {
    try {
      if (experiment instanceof Experiment) {
        Experiment<?> exp = (Experiment<?>) experiment;
        exp.onError(e);
      } else if (experiment instanceof ExperimentCustom) {
        ExperimentCustom exp = (ExperimentCustom) experiment;
        exp.onError(e);
      }
    } catch (Throwable e1) {
      ErrorReporter.report(e1);
    }
  }

  /**
   * Ends a run. It destroys still-queued objects, sets FINISHED or ERROR, notifies the experiment
   * and clears engineThread. A failure in onDestroy() turns a successful finish into ERROR.
   */
  private void completeRun(boolean ok) {
    if (destroyedObjects.size() > 0) {
      synchronized (mutexModelWrite) {
        synchronized (mutexModelRead) {
          // The size is checked again inside the locks because the first check ran without them.
          if (destroyedObjects.size() > 0) {
            try {
              for (ActiveObject destroyed : destroyedObjects) {
                destroyed.onDestroy();
              }
            } catch (Throwable e) {
              ErrorReporter.report(e);
              reportError(e, Messages.ERROR_IN_DESTROY);
              ok = false;
            }
            destroyedObjects.clear();
          }
        }
      }
    }

    runTimeMillis += System.currentTimeMillis() - runStartMillis;
    state = ok ? FINISHED : ERROR;
    Experiment<?> exp = getExperiment();
    if (exp != null) {
      exp.onEngineFinished();
    }
    // Cleared so a later pause(), finish() or stop() does not try to join this run's thread.
    engineThread = null;
  }

  // Package-private event management used by the model elements:

  final EventNode scheduleEvent(EventOriginator origin, double t) {
    EventNode node;
    if (freeNodes == null) {
      node = new EventNode(origin, t);
    } else {
      node = freeNodes;
      freeNodes = node.next;
      node.originator = origin;
      node.time = t;
    }
    eventQueue.add(node);
    modelType |= MODEL_TYPE_DISCRETE;
    return node;
  }

  /**
   * The node goes straight back to the pool, so the caller must drop its reference; a later
   * scheduleEvent() can reuse it.
   */
  final void cancelEvent(EventNode node) {
    eventQueue.remove(node);
    node.originator = null;
    node.next = freeNodes;
    freeNodes = node;
  }

  final void suppressOnChange() {
    onChangeSuppressed = true;
  }

  /**
   * onDestroy() is deferred until the current event and its formulas are done.
   */
  final void queueForDestroy(ActiveObject activeObject) {
    destroyedObjects.add(activeObject);
  }

  final EventOriginator getCurrentOriginator() {
    return currentOriginator;
  }

  public final void registerActiveObjectWithEquations(ActiveObject activeObject) {
    // Each registered object is integrated and has its formulas executed once per sub-step, in
    // registration order.
    assert !equationObjects.contains(activeObject);
    equationObjects.add(activeObject);
  }

  public final boolean unregisterActiveObjectWithEquations(ActiveObject activeObject) {
    return equationObjects.remove(activeObject);
  }

  public final void registerDelay(VariableDelay delay) {
    assert !delays.contains(delay);
    delays.add(delay);
    // Registering a delay also runs checkRuntimeAccess(), which can throw.
    checkRuntimeAccess();
  }

  public final void unregisterDelay(VariableDelay delay) {
    boolean removed = delays.remove(delay);
    assert removed;
  }

  public final void submitPredicate(EventOriginator predicate) {
    predicates.add(predicate);
  }

  public final boolean unsubmitPredicate(EventOriginator predicate) {
    return predicates.remove(predicate);
  }

  /**
   * Re-evaluates every submitted predicate in submission order. Event conditions get onChange()
   * and transition conditions get update(); any other type raises an error. It returns whether at
   * least one predicate is active afterwards.
   */
  private boolean updatePredicates() {
    boolean anyActive = false;
    for (EventOriginator predicate : predicates) {
      if (predicate instanceof EventCondition) {
        ((EventCondition) predicate).onChange();
      } else if (predicate instanceof TransitionCondition) {
        ((TransitionCondition) predicate).update();
      } else {
        error("INTERNAL ERROR: a predicate has been sumbitted by neither " + "EventCondition nor TransitionCondition");
      }
      anyActive = anyActive || predicate.isActive();
    }
    return anyActive;
  }

  public final Random getDefaultRandomGenerator() {
    return defaultRandom;
  }

  public final void setDefaultRandomGenerator(Random r) {
    defaultRandom = r;
  }

  ///////////////////////////////////////////////////////////////////////////

  private void writeObject(ObjectOutputStream oos) throws IOException {
    // Writes the root first and then the default fields, but only when flag bits 0xc allow
    // snapshots; otherwise the engine contributes no data to the stream.
    if ((vMethods.flags & 0xc) != 0) {
      oos.writeObject(root);
      oos.defaultWriteObject();
    }
  }

  @SneakyThrows
  private void readObject(ObjectInputStream ois) {
    // Holds the Engine.class lock while deserializingEngine is inspected. It exposes the engine
    // doing the loading on the stream, reads and discards the leading root object for versions
    // with MARKER, and restores the fields.
    synchronized (Engine.class) {
      SnapshotInputStream sis = (SnapshotInputStream) ois;
      sis.engine = deserializingEngine != null ? deserializingEngine : this;
      if (sis.version.supports(SnapshotVersion.MARKER)) {
        ois.readObject();
      }
      ois.defaultReadObject();
      initTransientState();
      if (deserializingEngine != null) {
        // When a load is in progress, the restored model state is copied into the engine doing the
        // loading, which readResolve() then returns in place of this instance.
        Engine dse = deserializingEngine;
        dse.equationObjects = equationObjects;
        dse.absoluteTolerance = absoluteTolerance;
        dse.currentOriginator = currentOriginator;
        dse.defaultRandom = defaultRandom;
        dse.delays = delays;
        dse.destroyedObjects = destroyedObjects;
        dse.onChangeSuppressed = onChangeSuppressed;
        dse.eventQueue = eventQueue;
        dse.finishRequested = finishRequested;
        dse.stepTolerance = stepTolerance;
        assert dse.engineThread == null;
        dse.modelType = modelType;
        dse.pauseRequested = pauseRequested;
        dse.predicates = predicates;
        dse.root = root;
        dse.relativeTolerance = relativeTolerance;
        dse.startDate = startDate;
        dse.startTime = startTime;
        dse.state = state;
        dse.currentTime = currentTime;
        dse.timeUnit = timeUnit;
        dse.timeTolerance = timeTolerance;
        // Real-time pacing is re-anchored to the moment of loading, so the time the snapshot was
        // stored is not treated as lateness.
        dse.realTimeSyncTime = dse.currentTime;
        dse.realTimeSyncMillis = System.currentTimeMillis();
      }
    }
  }

  /**
   * Called by the constructor and by readObject(), because transient fields come back empty from
   * deserialization.
   */
  private void initTransientState() {
    mutexModelWrite = new Object();
    mutexModelRead = new Object();

    modelExecutionCommandQueue = new SerialExecutor(Messages.MODEL_EXECUTION_QUEUE_NAME, 10, true);
    mutexModelActionQueue = new SerialExecutor(Messages.MODEL_ACTION_QUEUE_NAME, 5, true);

    // Deserialization also resets the flags to this default, replacing any value given to
    // setVMethods().
    vMethods = new Flags(12705);
  }

  // On deserialization, resolves to the engine that is loading the snapshot, if any:
  protected final Object readResolve() {
    synchronized (Engine.class) {
      return deserializingEngine != null ? deserializingEngine : this;
    }
  }

  ///////////////////////////////////////////////////////////////////////////

  // Saves the engine with its root object into a file.
  // Prohibited from the engine thread.
  public final void saveRootObjectSnapshot(String filename) {
    synchronized (this) {
      synchronized (mutexModelWrite) {
        synchronized (mutexModelRead) {
          if (Thread.currentThread() == engineThread) {
            error(Messages.SNAPSHOT_SAVE_FROM_ENGINE_THREAD);
          }
          if (state == RUNNING) {
            error(Messages.SNAPSHOT_SAVE_WHILE_RUNNING);
          }
          // Only the outermost stack frame is kept in the reported trace.
          if ((vMethods.flags & 0xc) == 0) {
            // Keep only the outermost frame in the reported stack trace:
            RuntimeException e = new RuntimeException(Messages.SNAPSHOTS_NOT_SUPPORTED);
            StackTraceElement[] trace = e.getStackTrace();
            e.setStackTrace(trace.length > 0 ? new StackTraceElement[]{trace[trace.length - 1]} : trace);
            throw e;
          }
          if (root == null) {
            error(Messages.SNAPSHOT_SAVE_NO_ROOT);
          }

          checkRuntimeAccess();

          DataOutputStream dos = null;
          ObjectOutputStream oos = null;

          try {
            try {
              FileOutputStream fos = new FileOutputStream(new File(filename));
              dos = new DataOutputStream(fos);
              dos.writeUTF(ErrorReporter.SNAPSHOT_HEADER + SnapshotVersion.CURRENT + "\n");
              dos.writeInt(SnapshotVersion.CURRENT.major());
              dos.writeInt(SnapshotVersion.CURRENT.minor());
              dos.flush();
              // dos is set to null so the finally block does not close it. Closing it would also
              // close fos, which the gzip stream below still writes to.
              dos = null;

              oos = new ObjectOutputStream(new GZIPOutputStream(new BufferedOutputStream(fos)));
              if ((vMethods.flags & 0xc) == 0) {
                RuntimeException e = new RuntimeException(Messages.SNAPSHOTS_NOT_SUPPORTED);
                StackTraceElement[] trace = e.getStackTrace();
                e.setStackTrace(trace.length > 0 ? new StackTraceElement[]{trace[trace.length - 1]} : trace);
                throw e;
              }
              // readSnapshot() reads and discards this name. experiment must be set, because its
              // class is read without a check.
              oos.writeUTF(experiment.getClass().getName());
              oos.writeObject(this);
            } finally {
              if (dos != null) {
                dos.close();
              }
              if (oos != null) {
                oos.close();
              }
              System.gc();
            }
          } catch (Exception e) {
            // Checked I/O failures are rethrown wrapped in a RuntimeException.
            throw new RuntimeException(e);
          }
        }
      }
    }
  }

  public final ActiveObject loadRootObjectFromSnapshot(String filename) {
    return loadRootObjectFromSnapshot(filename, true);
  }

  /**
   * Requires snapshot support and no current root. With cache on, the bytes of the last file name
   * are kept, and the same name is replayed from memory; with cache off, the cache is cleared and
   * the file is read directly.
   */
  public final ActiveObject loadRootObjectFromSnapshot(String filename, boolean cache) {
    synchronized (this) {
      synchronized (mutexModelWrite) {
        synchronized (mutexModelRead) {
          if ((vMethods.flags & 0xc) == 0) {
            // Keep only the outermost frame in the reported stack trace:
            RuntimeException e = new RuntimeException(Messages.SNAPSHOTS_NOT_SUPPORTED);
            StackTraceElement[] trace = e.getStackTrace();
            e.setStackTrace(trace.length > 0 ? new StackTraceElement[]{trace[trace.length - 1]} : trace);
            throw e;
          }
          if (root != null) {
            error(Messages.SNAPSHOT_LOAD_ROOT_EXISTS);
          }

          // Save the current state internally, in case restoration fails:
          int savedState = state;
          // PLEASE_WAIT blocks control calls during loading; the previous state is restored if
          // loading fails.
          state = PLEASE_WAIT;
          checkRuntimeAccess();
          try {
            InputStream inputStream = null;
            if (cache) {
              if (!filename.equals(cachedSnapshotName)) {
                cachedSnapshotName = filename;
                cachedSnapshotBytes = null;
                InputStream stream = ErrorReporter.openStream(presentation, filename);
                // available() only sizes the initial buffer; transferTo() reads the whole stream
                // regardless.
                int size = stream.available();
                try {
                  if (size <= Integer.MAX_VALUE) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream(size);
                    stream.transferTo(bytes);
                    stream.close();
                    cachedSnapshotBytes = bytes.toByteArray();
                  }
                } catch (OutOfMemoryError e) {
                  // Not a problem: reading directly from the input stream
                  System.err.println(String.format(Messages.SNAPSHOT_CACHE_OUT_OF_MEMORY, size));
                } finally {
                  if (stream != null) {
                    stream.close();
                  }
                }
              }
              if (cachedSnapshotBytes != null) {
                inputStream = new ByteArrayInputStream(cachedSnapshotBytes);
              }
            } else {
              flushSnapshotCache();
            }
            if (inputStream == null) {
              inputStream = ErrorReporter.openStream(presentation, filename);
            }
            synchronized (Engine.class) {
              // Set under the Engine.class lock, so readObject() and readResolve() redirect into
              // this engine. The finally block clears it even when reading fails.
              deserializingEngine = this;
              try {
                readSnapshot(inputStream);
              } finally {
                deserializingEngine = null;
              }
            }
            // root was filled in by readObject() copying the loaded state into this engine.
            return root;
          } catch (Exception e) {
            state = savedState;
            e.printStackTrace();
            throw new RuntimeException(e);
          }
        }
      }
    }
  }

  // Reads the snapshot header and the serialized engine from the stream:
  @SneakyThrows
  private static Engine readSnapshot(InputStream stream) {
    DataInputStream dis = null;
    ObjectInputStream ois = null;
    try {
      dis = new DataInputStream(stream);
      String header = null;
      try {
        // Any failure to read the header leaves it null and is reported as a bad header.
        header = dis.readUTF();
      } catch (Exception ignore) {
      }
      if (header == null || !header.startsWith(ErrorReporter.SNAPSHOT_HEADER)) {
        throw new RuntimeException(Messages.SNAPSHOT_BAD_HEADER);
      }
      int major = dis.readInt();
      int minor = dis.readInt();
      final SnapshotVersion version = new SnapshotVersion(major, minor);
      // Set to null so the finally block does not close the underlying stream, which the gzip
      // reader still needs.
      dis = null;

      // Incompatible versions are rejected before any object is read. The message adds an extra
      // note when isNewer() holds for the file's version.
      if (!SnapshotVersion.CURRENT.isCompatible(version)) {
        throw new RuntimeException(String.format(Messages.SNAPSHOT_INCOMPATIBLE_VERSION, version, SnapshotVersion.CURRENT, SnapshotVersion.CURRENT.isNewer(version) ? Messages.SNAPSHOT_NEWER_VERSION : ""));
      }

      ois = new SnapshotInputStream(new GZIPInputStream(new BufferedInputStream(stream)), version);
      ois.readUTF(); // class of experiment - not used here
      return (Engine) ois.readObject();
    } finally {
      if (dis != null) {
        dis.close();
      }
      if (ois != null) {
        ois.close();
      }
      if (stream != null) {
        stream.close();
      }
      System.gc();
    }
  }

  public final void flushSnapshotCache() {
    cachedSnapshotName = null;
    cachedSnapshotBytes = null;
  }

  // Instantiates a class looked up by name with this engine; returns null on failure:
  public final Lifecycle ep_xjal() {
    try {
      return (Lifecycle) Class.forName(new StringDecoder(new long[]{-860018118408990335L, 7536305049806872128L,
          8652829087349601600L, 8634630386790754228L, -1852198329192675493L}).toString())
          .getDeclaredConstructor(this.getClass()).newInstance(this);
    } catch (Throwable e) {
      ErrorReporter.report(e);
    }
    return null;
  }

  // Thread that runs the model loop for run():
  private final class EngineThread extends Thread {
    private boolean started = false;
    private final Object startLock = new Object();

    EngineThread() {
      setName(Messages.ENGINE_THREAD_NAME);
      setDaemon(true);
      setPriority(Thread.MIN_PRIORITY);
    }

    @Override
    public final void run() {
      // Set before signalling, so run() returns only after isEngineThread() recognizes this
      // thread.
      engineThread = Thread.currentThread();

      synchronized (startLock) {
        started = true;
        startLock.notify();
      }

      runLoop();

      engineThread = null;
    }

    /**
     * Waits in a loop on the started flag, so a spurious wakeup or an interrupt only resumes
     * waiting.
     */
    public final synchronized void awaitStarted() {
      synchronized (startLock) {
        while (!started) {
          try {
            startLock.wait();
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }
}
