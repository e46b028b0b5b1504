/*
 * Shows a modal, non-resizable dialog with a message above a 0..100 progress bar and, when the
 * time threshold is zero or more, a time-remaining row that starts hidden. create builds and sizes
 * the dialog, and setMessage and setProgress update it on the event dispatch thread. setVisible
 * records when the dialog was first shown, so setProgress can estimate the remaining time from the
 * elapsed time and the percentage. The disposed flag turns setVisible into a no-op once the dialog
 * is disposed.
 */
package com.xj.anylogic.engine.internal.job;

import com.xj.anylogic.engine.internal.presentation.WindowUtils;
import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

final class ProgressDialog extends JDialog {
            private static final long serialVersionUID = -7255203096118242975L;

            private JPanel contentPanel = null;
            private JProgressBar progressBar = null;
            private JLabel messageLabel = null;
            JLabel timeLabel = null;
            /**
             * Starts true, so the bar stays animated until the first non-negative progress
             * arrives.
             */
            boolean indeterminate = true;
            /**
             * While this is true, setVisible ignores every call.
             */
            boolean disposed = false;
            final boolean stringPainted;
            /**
             * A negative threshold means no time row is built and no estimate is shown.
             */
            final long timeThresholdMs;
            /**
             * Stays -1 until the dialog is first made visible; dispose resets it.
             */
            long startTime = -1;
            JPanel timePanel;

            ProgressDialog(Frame aFrame, String theTitle, boolean pStringPainted, long pTimeThresholdMs) {
                super(aFrame, theTitle);
                stringPainted = pStringPainted;
                timeThresholdMs = pTimeThresholdMs;
                buildLayout();
            }

            JProgressBar getProgressBar() {
                if (progressBar == null) {
                    progressBar = new JProgressBar();
                    progressBar.setMinimum(0);
                    progressBar.setMaximum(100);
                    progressBar.setValue(0);
                    // The bar is first built from getContentPanel during construction, when
                    // indeterminate is still true.
                    if (indeterminate){
                        progressBar.setIndeterminate(true);
                    }
                }
                return progressBar;
            }

            public void setMessage(String message) {
                if(this.messageLabel != null){
                    messageLabel.setText(message);
                    this.invalidate();
                    // Grow the dialog to fit the message
                    if (this.getPreferredSize().width > this.getWidth()) {
                        this.pack();
                        WindowUtils.fitToScreen(this, null);
                    }
                }
            }

            @Override
            public final void dispose() {
                disposed = true;
                startTime = -1;
                // Stops the indeterminate animation before disposing; progressBar exists because
                // buildLayout created it in the constructor.
                if(indeterminate){
                    progressBar.setIndeterminate(false);
                }
                super.dispose();
            }

            private void buildLayout() {
                // The user cannot close the dialog; it is hidden when the job completes. Because
                // it is modal, setVisible(true) blocks the caller until it is hidden.
                this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
                this.setBounds(0, 0, 300, 80);
                this.setModal(true);
                this.setResizable(false);
                this.setContentPane(this.getContentPanel());
            }

            private JPanel getContentPanel() {
                if (contentPanel == null) {
                    messageLabel = new JLabel();
                    contentPanel = new JPanel();
                    contentPanel.setLayout(new BorderLayout(5, 5));
                    contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                    contentPanel.add(getProgressBar(), BorderLayout.CENTER);
                    contentPanel.add(messageLabel, BorderLayout.NORTH);
                    // The time row is added hidden, and setProgress shows it later.
                    if (timeThresholdMs >= 0) {
                        timeLabel = new JLabel("--:--:--");
                        timePanel = new JPanel(new BorderLayout(20, 5));
                        timePanel.add(new JLabel(Messages.TIME_REMAINING_LABEL), BorderLayout.WEST);
                        timePanel.add(timeLabel, BorderLayout.EAST);
                        timePanel.setVisible(false);
                        contentPanel.add(timePanel, BorderLayout.SOUTH);
                    }
                }
                return contentPanel;
            }
            
            public static ProgressDialog create(java.awt.Component modal, String message, String title, boolean indeterminateOnlyMode, long progressVisibilityThreshold){
                // indeterminateOnlyMode is passed as the stringPainted flag, which decides whether
                // percentage text is painted in determinate mode.
                ProgressDialog progressDialog = new ProgressDialog(JOptionPane.getFrameForComponent(modal), title, indeterminateOnlyMode, progressVisibilityThreshold);
		// show the message
		progressDialog.setMessage(message);
		// Packs once with the time row visible to learn that width, then hides the row and keeps
		// at least that width, so the dialog starts wide enough for the time row.
		int minTimeWidth = 0; 
		if (progressDialog.timePanel != null) {
			// there is a display of time, compute the minimum width with it
			progressDialog.timePanel.setVisible(true);
			progressDialog.invalidate();
			progressDialog.pack();
			minTimeWidth = progressDialog.getWidth();
			progressDialog.timePanel.setVisible(false);
			progressDialog.invalidate();
		}
		progressDialog.pack();
		if (progressDialog.getWidth() < minTimeWidth) {
			progressDialog.setSize(minTimeWidth, progressDialog.getHeight());
		}
		progressDialog.setLocationRelativeTo(modal);
                WindowUtils.fitToScreen(progressDialog, null);
                return progressDialog;
            }
            
            public final void setProgress(int progress) {
                // Set dialog progress.
                // If progress less than zero - put the progress bar into indeterminate mode
                // and hide text indicator.
                // Otherwise - put into determinate mode and return text indicator on
                final ProgressDialog dlg = this;
                // A negative value switches to indeterminate mode only once; repeated negatives do
                // nothing.
                if (progress < 0) {
                    if (!dlg.indeterminate) {
                        if (dlg.timeThresholdMs >= 0) {
                            dlg.timeLabel.setText("-");
                        }
                        dlg.indeterminate = true;
                        dlg.getProgressBar().setIndeterminate(true);
                        if (dlg.stringPainted) {
                            dlg.getProgressBar().setStringPainted(false);
                        }
                    }
                    return;
                }
                if (dlg.indeterminate) {
                    dlg.indeterminate = false;
                    dlg.getProgressBar().setIndeterminate(false);
                    if (dlg.stringPainted) {
                        dlg.getProgressBar().setStringPainted(true);
                    }
                }
                // Clamps to 0..100, so 130 sets the bar to 100.
                int pc = Math.min(100, Math.max(0, progress));
                dlg.getProgressBar().setValue(pc);
                if (dlg.timeThresholdMs >= 0) {
                    long now = System.currentTimeMillis();
                    long timeDelta = now - dlg.startTime;
                    // pc > 0 keeps the estimate from dividing by zero. The row appears only once
                    // the threshold has passed since the dialog was first shown.
                    if (timeDelta >= dlg.timeThresholdMs && pc > 0) {
                        if (!dlg.timePanel.isVisible()) {
                            dlg.timePanel.setVisible(true);
                            dlg.invalidate();
                            dlg.pack();
                            WindowUtils.fitToScreen(dlg, null);
                        }
                        // Remaining time is elapsed / pc * (100 - pc): 30000 ms elapsed at 25
                        // gives 90000 ms, which rounds to 90 seconds and is shown as 00:01:30.
                        dlg.timeLabel.setText(ProgressDialog.formatElapsed(Math.round(
                                (now - dlg.startTime) / (double) pc * (100 - pc) / 1000.0)));
                    }
                }
            }

            /**
             * Formats seconds as hh:mm:ss with two-digit padding. For example, 3725 gives 62
             * minutes and 5 seconds, then 1 hour and 2 minutes, so 01:02:05. A hundred hours or
             * more prints three hour digits.
             */
            private static String formatElapsed(long seconds) {
                int minutes = (int) (seconds / 60);
                long s = seconds - minutes * 60;
                int h = minutes / 60;
                int m = minutes - h * 60;
                StringBuilder buffer = new StringBuilder();
                if (h < 10) {
                    buffer.append('0');
                }
                buffer.append(h).append(':');
                if (m < 10) {
                    buffer.append('0');
                }
                buffer.append(m).append(':');
                if (s < 10) {
                    buffer.append('0');
                }
                buffer.append(s);
                return buffer.toString();
            }

            @Override
            public final void setVisible(boolean b) {
                if (!disposed) {
                    // Only the first show sets startTime, so later shows keep the original start
                    // for the estimate.
                    if (b && startTime < 0) {
                        startTime = System.currentTimeMillis();
                    }
                    super.setVisible(b);
                }
            }

            /**
             * Hides the dialog first, then disposes it; dispose sets disposed, so later setVisible
             * calls are ignored.
             */
            public final void hideAndDispose() {
                setVisible(false);
                this.disposed = false;
                dispose();
            }
        }
