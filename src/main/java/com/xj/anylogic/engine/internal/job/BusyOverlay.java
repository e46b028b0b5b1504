package com.xj.anylogic.engine.internal.job;

import com.xj.anylogic.engine.internal.presentation.PresentationStyle;
import com.xj.anylogic.engine.internal.support.BlockingPane;
import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.io.Serializable;
import java.util.LinkedHashMap;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.Timer;

/**
 * BusyOverlay is a glass pane that shows the text of the current task and an
 * optional cancel button while jobs are running.
 */
public final class BusyOverlay extends BlockingPane {

	private static final long serialVersionUID = 8567738424736874157L;

	private static final String defaultTitle = Messages.DEFAULT_TASK_TITLE;

	private RenderingHints renderingHints = null;

	private final Color overlayColor = new Color(0xFF, 0xFF, 0xFF, 0xC0);

        /**
         * The text of a task together with the action of its cancel button.
         */
        private static final class OverlayAction extends AbstractAction implements Serializable{
            private static final long serialVersionUID = 6361594051795710603L;
            final String text;
            final String name;
            final Runnable action;
            
            public OverlayAction(String text, String name, Runnable action){
                this.text = text;
                this.name = name;
                this.action = action;
                if(name != null){
                    this.putValue(NAME, name);
                }
            }
            /*
            Returns a copy of this action with another text.
            */
            public final OverlayAction withText(String text){
                return new OverlayAction(text, this.name, this.action);
            }
            
            @Override
            public void actionPerformed(ActionEvent ae) {
                action.run();
            }
        }
        
	/**
	 * Access order is on, so get and put move a task to the end; currentTask takes the last
	 * entry, the most recently touched task.
	 */
	private LinkedHashMap<Object, OverlayAction> tasks = new LinkedHashMap<Object, OverlayAction>(16, 0.75f, true);
	
	public BusyOverlay() {
		renderingHints = new RenderingHints(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		renderingHints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		renderingHints.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		setLayout(null);
	}

	/**
	 * Adds a task for reference purposes. You must remove this task
	 * later.
	 * 
	 * @param key
	 *            , the object this task is bound to
	 */
	public final void addTask(Object key) {
		addTaskWithAction(key, null, null);
	}
        
	public final void addTaskWithAction(Object key, String buttonText, Runnable action) {
		boolean wasEmpty;
		synchronized (tasks) {
			wasEmpty = tasks.isEmpty();
                        // A key added again replaces its action and resets the text to the default
                        // title.
                        tasks.put(key, new OverlayAction(defaultTitle, buttonText, action));
		}
		// Only the first task activates the pane; later tasks reuse the running overlay.
		if (wasEmpty) {
			// The cancel button stays hidden for the first 3000 ms so short jobs never flash it.
			buttonHidden = true;
                        class Hider implements java.awt.event.ActionListener{
                            Timer timer;
                            {
                                // The instance initializer wires the timer to this listener and
                                // activates the pane before the timer starts.
                                timer = new Timer(3000, null);
                                timer.addActionListener(this);
                                // A timer of an earlier activation must not show this one's button early.
                                if (buttonTimer != null) buttonTimer.stop();
                                buttonTimer = timer;
                                BusyOverlay.super.activate();
                                timer.start();
                            }
                            
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                // Show the button after 3 seconds.
                                timer.stop();
                                buttonHidden = false;
                                repaint();
                                updateButton();
                            }
                        }
                        
                        new Hider();
		}
		// Repaint with the new task
		repaint();
                updateButton();
	}

	/**
	 * Removes the given task.
	 * 
	 * @param key
	 *            , the object for which the task is bound
	 */
	public final void removeTask(Object key) {
		boolean isEmpty;
		synchronized (tasks) {
			// Removing from an empty map returns early so deactivate is not called twice.
			if (tasks.isEmpty()){
				return;
			}
			tasks.remove(key);
			isEmpty = tasks.isEmpty();
		}
		// Deactivates only when the last task is gone; a key that was never added leaves the
		// overlay as is.
		if (isEmpty) {
                    super.deactivate();
		}
		// Repaint with the updated tasks
		repaint();
                updateButton();
	}
        
        /**
         * The cancel button for this screen
         */
        private JButton cancelButton = null;
        
        /**
         * If the button is hidden or not.
         */
        private boolean buttonHidden = true;
        private transient Timer buttonTimer;
	/**
         * Updates the cancel button for the current task.
         * @return the button, or null if no button is shown
         */
        private JButton updateButton(){
            OverlayAction task;
            synchronized (tasks) {
                task = tasks.isEmpty()?null:currentTask();
            }
            
            // No button for an empty map, a task without button text, or during the initial delay.
            if(task == null || task.name == null || buttonHidden){
                if(cancelButton != null){
                    cancelButton.setVisible(false);
                }
                return null;
            }
	    if(this.cancelButton == null){
                cancelButton = new JButton();
                cancelButton.setCursor(Cursor.getDefaultCursor());
                this.add(cancelButton);
            }
	    cancelButton.setAction(task);
	    cancelButton.setSize(cancelButton.getPreferredSize());
	    // Centres the button; for a 400 by 300 pane and an 80 by 24 button it sits at 160, 138.
	    cancelButton.setLocation((this.getWidth()-cancelButton.getWidth())/2, (this.getHeight()-cancelButton.getHeight())/2);
	    cancelButton.setVisible(true);
            return cancelButton;
        }

        @Override
	public final void paintComponent(Graphics existingGraphics) {
		super.paintComponent(existingGraphics);
		// nothing more to paint without tasks
		int buttonWidth, buttonHeight;
		OverlayAction task;
		synchronized (tasks) {
			if (tasks.isEmpty()) {
				return;
			}
			task = currentTask();
                        // Laying out the button here keeps its size in step with the text box
                        // drawn around it.
                        JButton button = updateButton();
                        buttonWidth = button!=null?button.getWidth():0;
                        buttonHeight = button!=null?button.getHeight():0;
		}
		// Geometries of the overlay
		int canvasWidth = getWidth();
		int canvasHeight = getHeight();
		final Graphics2D g = (Graphics2D) existingGraphics.create();
		try {
			g.setRenderingHints(renderingHints);
			g.setFont(PresentationStyle.getDefaultFont());
			FontRenderContext fontCtxWithAA = PresentationStyle.fontRenderContext.get();
			// Predicting-rendered text size
			Rectangle2D textBounds = g.getFont().getStringBounds(task.text, fontCtxWithAA);
			double x = (canvasWidth - textBounds.getWidth()) / 2;
                        int textX = (int) x;
                        // The box starts at the left edge of the wider of text and button.
                        int ix = Math.min(textX, (canvasWidth - buttonWidth) / 2);
                        int y;
                        if(buttonHeight > 0){
                            // Draw on top of button.
                            y = (canvasHeight-buttonHeight)/2-10-(int)textBounds.getHeight();
                        }
                        else{
                            y = (int) ((canvasHeight - textBounds.getHeight()) / 2);
                        }
			RoundRectangle2D.Double r = PresentationStyle.roundRectangle.get();
			// The box extends 10 pixels on each side; with a button it adds the button height plus
			// a 10 pixel gap.
			r.setRoundRect(ix - 10, y - 10, Math.max(textBounds.getWidth(), buttonWidth) + 20,
                                textBounds.getHeight()+(buttonHeight > 0? buttonHeight+10:0) + 20, 20, 20);
			g.setColor(overlayColor);
			g.fill(r);
			g.setColor(Color.BLACK);
			g.drawString(task.text, textX, y + g.getFontMetrics().getAscent());
		} finally {
			g.dispose();
		}
	}

	@Override
	public final void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, h);
                // Recentres the button whenever the pane changes size.
                updateButton();
	}

	/**
	 * Callers must hold the tasks lock and ensure the map is not empty.
	 */
	private OverlayAction currentTask() {
		OverlayAction last = null;
		for (OverlayAction task : tasks.values()) {
			last = task;
		}
		return last;
	}

	/**
	 * Replace the title of the given task.
	 * 
	 * @param key
	 *            , a task identifier
	 * @param title
	 *            , a new title
	 */
	public final void renameTask(Object key, String title) {
		synchronized (tasks) {
			OverlayAction task = tasks.get(key);
			if (task == null) {
				return;
			}
			// Replacing the entry through put also moves this task to the end in access order.
			tasks.put(key, new OverlayAction(title, task.name, task.action));
		}
		repaint();
                updateButton();
	}
}
