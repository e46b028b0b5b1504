package com.xj.anylogic.engine.internal.job;

public interface ProgressListener {
	/**
	 * Allows to update progress UI from another thread.
	 * @param progress - numbers from 0 to 100 represent percentage progress. 
	 *                   Any negative number sets indeterminate progress  
         * 
	 */
	void setProgress(int progress);
	
	/**
	 * Allows to update progress UI from another thread.
	 * @param message
	 */ 
	void setMessage(String message);
}
