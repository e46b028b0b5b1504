package com.xj.anylogic.engine;

/**
 * Дополняет {@link ExperimentRunner запускальщик эксперимента} возможностью выполнять модель по нескольку
 * раз, с настройкой числа реплицируемых итераций.
 */
abstract class IteratedExperiment<ROOT extends ActiveObject> extends ExperimentRunner<ROOT> {

	private static final long serialVersionUID = -3060513198050170620L;

	@Override
	public double getProgress() {
		// готов к запуску
		if (getState() == IDLE)
			return 0;
		
		// завершен или остановлен ошибкой
		if (getState() == FINISHED || getState() == ERROR)
			return 1;
		
		// A negative maximum or current iteration yields -1 instead of a fraction. Example:
		// iteration 3 of 12 gives 0.25.
		int maxIterations = getMaximumIterations();
		if (maxIterations < 0)
			return -1;
		int curIteration = getCurrentIteration();
		if (curIteration < 0)
			return -1;
		
		// Double division: a zero maximum gives NaN or infinity rather than an exception.
		return (double) curIteration / maxIterations;
	}
	
	/**
	 * Номер текущего запуска.
	 */
	public abstract int getCurrentIteration();

	/**
	 * Максимальный номер запуска.
	 */
	public abstract int getMaximumIterations();

	/**
	 * Устанавливает переменное число повторов: минимальное число повторов,
	 * максимальное число повторов и шаг приращения.
	 * 
	 * @param minimumIterations минимальное число повторений
	 * @param maximumIterations максимальное число повторений
	 * @param incrementStep на сколько итераций расширяется испытание каждый раз
	 * 
	 * @deprecated вместо него используйте
	 * {@link #setVariableReplicationsNumber(int, int, int, double)},
	 * этот метод передает в него значение 0.5
	 */
	@Deprecated
	public void setVariableReplicationsNumber(int minimumIterations, int maximumIterations, int incrementStep) {
		// Keeps the older three-argument form by passing 0.5 as the extra parameter.
		setVariableReplicationsNumber(minimumIterations, maximumIterations, incrementStep, 0.5);
	}

	/**
	 * Устанавливает переменное число повторов: минимальное число повторов,
	 * максимальное число повторов, шаг приращения и дополнительный параметр.
	 * 
	 * @param minimumIterations минимальное число повторений
	 * @param maximumIterations максимальное число повторений
	 * @param incrementStep на сколько итераций расширяется испытание каждый раз
	 * @param percentileKept дополнительный параметр повторов
	 */
	public abstract void setVariableReplicationsNumber(int minimumIterations, int maximumIterations, int incrementStep, double percentileKept);

	/**
	 * Устанавливает фиксированное число повторений эксперимента.
	 * 
	 * @param replicationsNumber число повторений
	 */
	public abstract void setFixedReplicationsNumber(int replicationsNumber);

	/**
	 * Говорит о том, проводить ли реплицирование эксперимента.
	 * 
	 * @return <code>true</code>, если используются повторы
	 */
	public abstract boolean isUseReplications();

	/**
	 * Разрешает или запрещает реплицирование эксперимента.
	 * 
	 * @param useReplications <code>true</code>, если нужно использовать повторы
	 */
	public abstract void setUseReplications(boolean useReplications);
	
	/**
	 * Текущий номер повтора модели.
	 * 
	 * @return номер текущего повтора модели.
	 */
	public abstract int getCurrentReplication();
	
	/**
	 * Говорит о том, является ли текущий повтор модели последним в своей
	 * серии.
	 * 
	 * @return является ли текущий повтор модели последним
	 */
	public abstract boolean isLastReplication();

	/**
	 * Функция, вызываемая после завершения очередной итерации.
	 * По умолчанию ничего не делает, но можно переопределить.
	 */
	public void onAfterIteration() {}

	/**
	 * Confidence level codes run from 1 to 6 in increasing level order.
	 */
	public static final int CONFIDENCE_LEVEL_80 = 1;

	public static final int CONFIDENCE_LEVEL_90 = 2;

	public static final int CONFIDENCE_LEVEL_95 = 3;
	
	public static final int CONFIDENCE_LEVEL_98 = 4;
	
	public static final int CONFIDENCE_LEVEL_99 = 5;
	
	public static final int CONFIDENCE_LEVEL_99_9 = 6;
}
