package com.xj.anylogic.engine.internal.job;

import javax.swing.SwingUtilities;

/**
 * Runs {@link #compute()} on its own thread and afterwards calls
 * {@link #onComplete()} on the event dispatch thread.
 * @param <T> the result type
 */
abstract class WorkerTask<T>{
    /**
     * Holds the worker thread until it has finished or was cancelled.
     */
    private static final class ThreadHolder {
        private Thread thread;

        ThreadHolder(Thread thread) {
            this.thread = thread;
        }

        final synchronized Thread getThread() {
            return thread;
        }

        final synchronized void clear() {
            thread = null;
        }
    }

    public abstract T compute();

    public void onComplete() {
    }
    
    private T result;
    
    private synchronized T getResult(){
        return this.result;
    }
    synchronized void setResult(T result){
        this.result = result;
    }

    ThreadHolder threadHolder;

    /**
     * Cancels this thread.
     */
    public void cancel() {
        Thread t = threadHolder.getThread();
        if (t != null) {
            t.interrupt();
        }

        threadHolder.clear();
    }
    
    /**
     * Waits till the job completes and its result can be obtained
     * @return the result, or null if the waiting thread was interrupted
     */
    public final T awaitResult(){
    
        Thread t;
        // Loops because join can return while the holder still names a thread, and the result is
        // read only after the worker has cleared the holder.
        while((t = threadHolder.getThread()) != null){
            try{
                t.join();
            }
            catch(java.lang.InterruptedException e){
                // Restores the interrupt flag so the caller still sees the interruption after the
                // null return.
                Thread.currentThread().interrupt();
                
                return null;
            }
        }
        return getResult();
    }

    public WorkerTask() {
        Runnable finish = new Runnable() {

            @Override
            public void run() {
                onComplete();
            }
        };

        final Runnable simpleThread = new Runnable() {

            @Override
            public void run() {
                try {
                    // The holder is cleared in finally, so waiters are released even when compute
                    // throws.
                    setResult(compute());
                } finally{
                    threadHolder.clear();
                }
                // onComplete runs only after a normal return of compute; if compute throws, the
                // dispatch thread is never called.
                SwingUtilities.invokeLater(finish);
            }
        };
        
        // The thread is created here but started only by start, so subclass fields set in the
        // constructor are in place before compute runs.
        final Thread runner = new Thread(simpleThread);
        this.threadHolder = new ThreadHolder(runner);
    }

    public final void start() {
        // After cancel or completion the holder is empty and start does nothing.
        Thread runner = threadHolder.getThread();
        if (runner != null) {
            runner.start();
        }
    }
}
