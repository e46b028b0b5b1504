/*
 * Runs a Job on a worker thread while the Swing UI shows that it is busy. runWithDialog blocks the
 * event dispatch thread inside a modal ProgressDialog, while runWithOverlay returns at once after
 * registering the job with the window's BusyOverlay glass pane. After compute, JobTask makes the
 * worker wait on a shared token until release is called, so the UI can be set up first. WorkerTask
 * then posts onComplete, which hides the dialog and removes the overlay entry. Progress and
 * messages from the job reach the dialog or overlay through invokeLater.
 */
package com.xj.anylogic.engine.internal.job;

import com.xj.anylogic.engine.internal.support.ErrorReporter;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * Runs a job on a separate thread while a modal progress dialog or a busy
 * overlay is shown on the event dispatch thread. Errors of the job are
 * reported and rethrown to the caller.
 */
public class JobRunner {
	public static <JOB_RESULT_TYPE> JOB_RESULT_TYPE runWithDialog(java.awt.Component modal, String message, String title, boolean indeterminateOnlyMode, long progressVisibilityThreshold,
			Job<JOB_RESULT_TYPE> job) throws Exception {
		assert SwingUtilities.isEventDispatchThread();
                BusyOverlay overlay = null;
                
                // The overlay is used only when the window's glass pane is a BusyOverlay;
                // otherwise only the dialog shows the job.
                if(modal instanceof RootPaneContainer){
                    Component c = ((RootPaneContainer)modal).getGlassPane();
                    if(c instanceof BusyOverlay)
                        overlay = (BusyOverlay)c;
                }
                
		ProgressDialog dlg = ProgressDialog.create(modal, message, title, indeterminateOnlyMode, progressVisibilityThreshold);
		final JobTask<JOB_RESULT_TYPE> task = new JobTask<JOB_RESULT_TYPE>(dlg, overlay, job);
		task.start();
		// tryHold returns true when the job has already finished, so no dialog is shown; otherwise
		// the worker now waits after compute until release.
		if (!task.tryHold(true)) {
			if (overlay != null) {
				overlay.addTask(task);
			}
			// Releasing only after the dialog window has opened means onComplete, which hides the
			// dialog, is posted while it is visible. Hiding it is what lets the blocking
			// setVisible(true) call below return.
			dlg.addWindowListener(new WindowAdapter() {
				public final void windowOpened(WindowEvent e) {
					task.release();
				}
			});
			dlg.setVisible(true);
		}
		// A non-null fallback from a cancelled job wins over a failure; if neither is set,
		// awaitResult returns the result stored by the worker.
		if (task.fallbackResult != null) {
			return task.fallbackResult;
		}
		if (task.failure != null) {
			throw task.failure;
		}
		return task.awaitResult();
	}

	public static <JOB_RESULT_TYPE> void runWithOverlay(java.awt.Component component, String message, String cancelButtonText, Job<JOB_RESULT_TYPE> job) {
        assert SwingUtilities.isEventDispatchThread();

        BusyOverlay overlay = null;

        if(component instanceof RootPaneContainer){
            if (((RootPaneContainer) component).getGlassPane() instanceof BusyOverlay) {
                overlay = (BusyOverlay) ((RootPaneContainer) component).getGlassPane();
            }
        }
                // With no dialog, progress values are dropped and messages go to the overlay; this
                // method does not wait for the result.
                final JobTask<JOB_RESULT_TYPE> task = new JobTask<JOB_RESULT_TYPE>(null, overlay, job);
		task.start();
                // Without an overlay, or when the job has already finished, nothing is registered
                // and the job simply runs.
                if (overlay != null && !task.tryHold(true)) {
			
                        if(cancelButtonText !=null){
                            // The cancel button interrupts the worker and records the job's
                            // fallback result.
                            overlay.addTaskWithAction(task, cancelButtonText, new Runnable() {
                                public void run() {
                                    task.cancel();
                                }
                            });
                        }
                        else{
                            overlay.addTask(task);
                        }
			// Show the message as the task's text
			overlay.renameTask(task, message);
			
                        // Only now may the worker finish, so the removal in onComplete follows
                        // this addition.
                        task.release();
		}
	}

	/**
	 * A job running on its own thread that reports its progress and messages
	 * to a progress dialog or a busy overlay.
	 * @param <JOB_RESULT_TYPE> the result type of the job
	 */
	public static final class JobTask<JOB_RESULT_TYPE> extends WorkerTask<JOB_RESULT_TYPE> implements ProgressListener {
		final ProgressDialog dialog;
        	final BusyOverlay overlay;
            
        	private final Job<JOB_RESULT_TYPE> job;
        
        	/**
        	 * Set by compute on the worker thread when the job throws, and read by callers after
        	 * the job ends.
        	 */
        	Exception failure = null;
        	/**
        	 * Last clamped value sent to the dialog; -1 means indeterminate.
        	 */
        	private int progress = -1;
        
        	/**
        	 * done and held are read and written only while synchronized on token.
        	 */
        	private boolean done = false;
        	private final Object token = new Object();
        
        	private boolean held = false;
        
        	public JobTask(ProgressDialog dlg, BusyOverlay busy, Job<JOB_RESULT_TYPE> job) {
                    this.dialog = dlg;
                    this.overlay = busy;
                    this.job = job;
        	}

        //-------------------------------------------------------------------------        
        
            JOB_RESULT_TYPE fallbackResult = null;
            @Override
            public final JOB_RESULT_TYPE compute() {
                // Any Throwable becomes the failure: a non-Exception throwable is wrapped in an
                // Exception, it is reported, and the result is null.
                try {
                    return job.run(this);
                } catch (Throwable ex) {
                    this.failure = ex instanceof Exception?(Exception)ex:new Exception(ex);

                    ErrorReporter.report(ex);
                    return null;
                } finally {
                    // wait until the job is no longer held, then mark it done
                    synchronized (token) {
                        // An interrupt, such as one from cancel, does not end this wait; the
                        // worker keeps blocking until release clears held.
                        for(;;) {
                            if(!held) {
                                done = true;
                                token.notifyAll();
                                break;
                            }

                            try {
                                token.wait();
                            } catch(InterruptedException e) {
                            }
                        }
                    }
                }
            }

            @Override
            public void cancel() {
                super.cancel();
                // If this fallback is null, callers go on to check failure and then awaitResult.
                // Because cancel has cleared the thread holder, awaitResult no longer joins the
                // worker.
                fallbackResult = this.job.fallbackResult();
            }

        //-------------------------------------------------------------------------

        /**
         * Holds the finishing job back until {@link #release()} is called,
         * unless it is already done.
         * @return whether the job was already done
         */
        public final boolean tryHold(boolean releaseOnFailure) {
                synchronized (this.token) {
                    if(!done)held = true;
                    return done;
                }
        }

        public final void release(){
                synchronized (token) {
                    this.held = false;
                    this.token.notifyAll();
                }

        }



        public final void setProgress(int progress) {
        	if (dialog == null) {
        		// skip progress
        		return;
        	}
        	// Clamps into -1..100, so 150 becomes 100 and -7 becomes -1; every negative input
        	// means indeterminate.
        	final int clamped = Math.min(Math.max(progress, -1), 100);
        	// Fire PC only when clamped value changes
        	if (this.progress == clamped) {
        		return;
        	}
        	this.progress = clamped;
        	// Runs on the job thread, so the dialog update is posted to the event dispatch thread.
        	SwingUtilities.invokeLater(new Runnable() {
        		public void run() {
    		          dialog.setProgress(clamped);
        		}
        	});
        }

        public final void setMessage(final String message) {
        	if (dialog == null && overlay == null) {
        		// skip progress
        		return;
        	}
        	SwingUtilities.invokeLater(new Runnable() {
        		public void run() {
        			// When both exist, only the dialog receives the message.
        			if (dialog != null) {
        				dialog.setMessage(message);
        			} else if (overlay != null) {
        				overlay.renameTask(JobTask.this, message);
        			}
        		}
        	});
        }

        @Override
        public final void onComplete() {
        	if (dialog != null) {
    		    // Hiding the modal dialog ends the blocking setVisible(true) call in
    		    // runWithDialog.
    		    dialog.setVisible(false);
                    dialog.disposed = false;
                    dialog.dispose();
        	}
        	if (overlay != null) {
        		overlay.removeTask(this);
        	}
        }

        /**
         * Checks in the same order as runWithDialog: fallback first, then failure, then the stored
         * result.
         */
        public final JOB_RESULT_TYPE getOrThrow() throws Exception {
        	if (fallbackResult != null) {
        		return fallbackResult;
        	}
        	if (failure != null) {
        		throw failure;
        	}
        	return awaitResult();
        }


    }

	}
