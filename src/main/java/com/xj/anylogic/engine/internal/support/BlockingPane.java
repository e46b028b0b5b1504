package com.xj.anylogic.engine.internal.support;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Glass pane that, while active, is shown over the window with a wait cursor and swallows the
 * mouse and key input meant for the components below it.
 */
public abstract class BlockingPane extends javax.swing.JComponent {
	private static final long serialVersionUID = -3208317815405237011L;

	/**
	 * The component that had the focus before activation; it gets it back on deactivation.
	 */
	private transient Component previousFocusOwner;

	public BlockingPane() {
		MouseAdapter mouseBlocker = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				e.consume();
			}

			@Override
			public void mousePressed(MouseEvent e) {
				e.consume();
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				e.consume();
			}
		};
		// A glass pane with mouse listeners receives the mouse events instead of the components
		// below it.
		addMouseListener(mouseBlocker);
		// Motion and wheel events are taken by the same do-nothing adapter, so moves, drags and
		// scrolls are captured as well.
		addMouseMotionListener(mouseBlocker);
		addMouseWheelListener(mouseBlocker);
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				e.consume();
			}

			@Override
			public void keyReleased(KeyEvent e) {
				e.consume();
			}

			@Override
			public void keyTyped(KeyEvent e) {
				e.consume();
			}
		});
		// Without this, Tab and Shift+Tab would go to focus traversal before the key listener
		// could consume them.
		setFocusTraversalKeysEnabled(false);
		setVisible(false);
	}

	/**
	 * Shows the pane and takes the keyboard focus.
	 */
	protected void activate() {
		// Saved before the pane takes the focus; afterwards the focus owner would be the pane
		// itself.
		previousFocusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		setVisible(true);
		// The pane is focusable only while active, and it needs the focus for its key listener to
		// receive keys.
		setFocusable(true);
		requestFocusInWindow();
	}

	/**
	 * Hides the pane and gives the focus back.
	 */
	protected void deactivate() {
		setVisible(false);
		setFocusable(false);
		setCursor(null);
		// Null when nothing had the focus at activation. It is cleared after use, so a second
		// deactivate does not move the focus again.
		if (previousFocusOwner != null) {
			previousFocusOwner.requestFocusInWindow();
			previousFocusOwner = null;
		}
	}
}
