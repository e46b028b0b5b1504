package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.EngineSerializer;
import com.xj.anylogic.engine.internal.support.ErrorReporter;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Дополняет класс {@link com.xj.anylogic.engine.Experiment эксперимента} функциями высокоуровневого
 * управления процессом вычислений — запуск, остановка, шаг и т.п.
 * <p>
 * Реализует {@link #run()}, {@link #step()} и т.п. и перенаправляет
 * их процедуре выполнения модели {@link #runModel(boolean)}, обеспечивая вспомогательный
 * функционал: например, запуск рабочего потока и учет времени работы.
 * </p>
 */
abstract class ExperimentRunner<ROOT extends ActiveObject> extends Experiment<ROOT> {

	private static final long serialVersionUID = -4736019522965827625L;

	/**
	 * Рабочий поток, запущенный в методе {@link #run()}.
	 * Присваивается перед исполнением кода модели
	 * и обнуляется по выходе.
	 */
	transient Thread workerThread = null;
	
	private transient Engine engine;
	
	/**
	 * Состояние модели: 0 — готова к запуску, 1 — стоит на паузе, 2 — работает,
	 * 4 — отработала до конца, 5 — встретила ошибку, 6 — переходит из одного
	 * состояния в другое. 
	 */
	int state = IDLE;
	
	/**
	 * Запрошена ли остановка модели (пауза или шаг).
	 */
	boolean halted = false;
	
	/**
	 * Момент времени, когда запущена модель.
	 */
	long startTimeMillis;

	/**
	 * Полное время исполнения модели, полученное суммированием временных отрезков,
	 * проведенных моделью в работе.
	 */
	long accumulatedRunTimeMillis;
	
	/**
	 * Создает здесь движок для моделирования и присоединяет его к модели.
	 */
	public ExperimentRunner() {
		// The engine is linked to this experiment before the random generator and setup are
		// applied to it.
		engine = new Engine();
		engine.setExperiment(this);
		initDefaultRandomNumberGenerator(engine);
		setupEngine(engine);
	}
	
	@Override
	public final Engine getEngine() {
		return engine;
	}

	@Override
	public double getProgress() {
		// готова к запуску
		if (getState() == IDLE)
			return 0;
		
		// завершена или остановлена ошибкой
		if (getState() == FINISHED || getState() == ERROR)
			return 1;
		
		// Any state other than ready, finished or error reports a fixed 0.1.
		return 0.1;
	}
	
	@Override
	public final int getState() {
		return state;
	}
	
	@Override
	public final double getRunTimeSeconds() {
		double runTimeMillis = accumulatedRunTimeMillis;
		// While running, the current unfinished segment is added to the accumulated
		// time.
		if (state == RUNNING)
			runTimeMillis += System.currentTimeMillis() - startTimeMillis;
		return runTimeMillis / 1000;
	}

	/**
	 * Сбрасывает эксперимент и обнуляет накопленное время работы модели.
	 */
	void resetRun() {
		reset();

		accumulatedRunTimeMillis = 0;
	}

	/**
	 * Команда запуска модели <code>run</code>.
	 * Если модель еще не запускалась, инициализирует ее; затем запускает
	 * рабочий поток и дожидается его старта.
	 */
	@Override
	public final void run() {
		// 4 — команда запуска
		if (!isCommandEnabled(RUN))
			return;
		final boolean firstRun;
		// Initialization happens only from the ready state. A paused model resumes without reset,
		// and PLEASE_WAIT marks the transition meanwhile.
		if (state == IDLE) {
			state = PLEASE_WAIT;
			resetRun();
			firstRun = true;
		} else {
			firstRun = false;
		}
		prepareForRun();
		halted = false;
		startTimeMillis = System.currentTimeMillis();
		// State becomes RUNNING before the worker starts, so run time and progress already count it
		// as running.
		state = RUNNING;
        
		ExecutionThread executionThread = new ExecutionThread(!firstRun, getThreadName());
		executionThread.start();
        // The worker sets workerThread before signalling under startLock. Once this returns, a
        // following pause or stop sees the worker and can join it.
        executionThread.awaitStart();
	}
	
	/**
	 * Имя вычислительного потока, на котором работает модель.
	 * 
	 * @return имя вычислительного потока
	 */
	abstract String getThreadName();
	
	final boolean isHalted() {
		return halted;
	}
	
	/**
	 * Команда работы в режиме единичных шагов <code>step</code>.
	 * Если модель еще не начала свое исполнение, то инициализирует
	 * ее, после чего выполняет один шаг в текущем потоке и
	 * переходит в состояние паузы.
	 */
	@Override
	public final void step() {
		// 5 — команда шага
		if (!isCommandEnabled(STEP))
			return;
		boolean firstRun = false;
		if (state == IDLE)
			firstRun = true;
		state = PLEASE_WAIT;
		if (firstRun)
			resetRun();
		
		// The model runs on the calling thread, with halted raised beforehand as for a pause.
		halted = true;
		startTimeMillis = System.currentTimeMillis();

		Throwable exception = null;

		try {
			runModel(firstRun);
			state = PAUSED;
		} catch (Throwable t) {
			ErrorReporter.rethrowThreadDeath(t);
			state = ERROR;
			exception = t;
		}
	
		// Time is recorded before the error dialog so the failed step still counts.
		accumulatedRunTimeMillis += System.currentTimeMillis() - startTimeMillis;
		if (exception != null) {
			getExperiment().getPresentation().showErrorDialog(ErrorReporter.describeChain(exception), Messages.errorTitle);
		}
	}
	
	/**
	 * Вспомогательный класс, используемый в {@link ExperimentRunner#run()} для запуска потока
	 */
	private final class ExecutionThread extends Thread {
		private boolean started = false;
		private final Object startLock = new Object();
		private final boolean resumed;

		public ExecutionThread(boolean resumed, String name) {
			super();
			this.resumed = resumed;
			setName(name);
			// Daemon, so a running model does not keep the JVM alive.
			setDaemon(true);
			setPriority(Thread.MIN_PRIORITY);
		}

		@Override
		public final void run() {
			workerThread = Thread.currentThread();
			
			// сообщаем главному потоку, что старт состоялся, освобождаем в
			// нем run()
			synchronized (startLock) {
				started = true;
				startLock.notify();
			}
			
			prepareForRun();

			Throwable exception = null;

			try {
				// resumed is true after a pause, so the model continues instead of starting over.
				runModel(!resumed);
			} catch (Throwable t) {
				ErrorReporter.rethrowThreadDeath(t);
				exception = t;
			}
			
			accumulatedRunTimeMillis += System.currentTimeMillis() - startTimeMillis;
			
			if (exception == null) {
				// When halted, pause or stop sets the final state after joining this thread.
				if (!halted)
					state = getFinishedState();
			} else {
				state = ERROR;
			}
			
			getExperiment().getPresentation().refresh();
			workerThread = null;
			
			if (exception != null) {
				getExperiment().getPresentation().showErrorDialog(ErrorReporter.describeChain(exception), Messages.errorTitle);
			}
		}
		
		public final synchronized void awaitStart() {
			synchronized (startLock) {
				// The loop covers a notify that came before wait, when started is already true,
				// and spurious wakeups. An interrupt is printed and waiting continues.
				while (!started) {
					try {
						startLock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
	
	/**
	 * Команда паузы <code>pause</code>.
	 * Если вызвана под блокировкой модели, откладывается в очередь команд;
	 * иначе запрашивает остановку и ждет завершения рабочего потока.
	 */
	@Override
	public final void pause() {
		// 6 — команда паузы
		if (!isCommandEnabled(PAUSE))
			return;
		// Joining the worker while holding a model lock could block if the worker needs that lock.
		// The command is queued and re-runs, with its checks, later.
		if (Thread.holdsLock(getEngine().mutexModelRead) || Thread.holdsLock(getEngine().mutexModelWrite)) {
			getEngine().modelExecutionCommandQueue.execute(new Runnable() {
				@Override
				public void run() {
					pause();
				}
			});
			return;
		}

		// Between the request and the join, PLEASE_WAIT shows the model is changing state.
		state = PLEASE_WAIT;
		halted = true;
		waitForWorkerThread();
		state = PAUSED;
	}

	/**
	 * Команда остановки <code>stop</code>.
	 * Если вызвана под блокировкой модели, откладывается в очередь команд;
	 * иначе останавливает рабочий поток, переводит модель в состояние
	 * готовности и запускает сборку мусора.
	 */
	@Override
    public final void stop() {
		// 7 — команда остановки
		if (!isCommandEnabled(STOP))
			return;
		if (Thread.holdsLock(getEngine().mutexModelRead) || Thread.holdsLock(getEngine().mutexModelWrite)) {
			getEngine().modelExecutionCommandQueue.execute(new Runnable() {
				@Override
				public void run() {
					stop();
				}
			});
			return;
		}

		state = PLEASE_WAIT;
		halted = true;
		waitForWorkerThread();
		state = IDLE;
		// после остановки модели запускаем сборщик мусора
		System.gc();
	}

	/**
	 * Вызывает процедуру выполнения модели.
	 * 
     * @param firstRun если <code>true</code>, то исполнение модели начинается с нуля,
     * если <code>false</code>, то продолжается работа с приостановки
	 */
	abstract void runModel(boolean firstRun);

    /**
     * Finished state code 4, used when the worker ends without error or halt request; 5 when the
     * engine ended in error.
     */
    int getFinishedState() {
        return getEngine().getState() == Engine.ERROR ? ERROR : FINISHED;
    }
    
	/**
	 * Ожидает завершения работы потока, выполняющего модель.
	 * Если вызван из этого же потока, то не делает ничего.
	 */
	private void waitForWorkerThread() {
		// Copied to a local because the worker clears the field when it exits. Joining from the
		// worker itself would never return, so that case is skipped.
		Thread worker = workerThread;
		if (worker != null && Thread.currentThread() != worker)
			try {
				worker.join();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
    }

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// engine is transient: the engine restored earlier from the same snapshot stream, which
		// is written before the experiment, is taken.
		engine = EngineSerializer.readEngine(in);
		// the engine's link back to its experiment is transient
		engine.setExperiment(this);
	}
}
