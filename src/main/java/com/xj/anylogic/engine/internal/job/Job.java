package com.xj.anylogic.engine.internal.job;

abstract public class Job<RESULT_VALUE_TYPE> {
	/**
	 * Run a job event
	 * 
	 * @param initiator: the task running this job. 
	 *             This object allows to communicate with job 'user', and is thread safe.
                   *             This is invoked on a separate thread. 
	 * @return job result
         * 
	 */ 
	public abstract RESULT_VALUE_TYPE run(final JobRunner.JobTask initiator);

	/**
	 * @return the result used when the job is cancelled
	 */
	public RESULT_VALUE_TYPE fallbackResult(){
		return null;
	}
}
