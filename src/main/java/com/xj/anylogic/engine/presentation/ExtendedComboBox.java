/*
 * Replaces the Swing popup's layout with a border layout that puts the original popup content in
 * the center and resize grip strips along the east and south edges. initPopup runs at construction
 * and after each UI change. It finds the BasicComboPopup among the UI's accessible children and
 * skips a popup that already carries PopupLayout. Each Grip handles its own mouse events: a press
 * records the screen start point, the popup size and the pointer's offset from the popup corner.
 * Drags and the release then recompute the popup's preferred size and repack it. The pointer is
 * clamped so the dragged corner stays inside the inner area of the component held in wrapped.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.support.StringDecoder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.accessibility.Accessible;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicComboPopup;

/**
 * A combo box whose dropdown popup has resize grips.
 */
class ExtendedComboBox extends JComboBox {
	private static final long serialVersionUID = 2852623550780275969L;

	/**
	 * Marks a popup whose layout has already been replaced.
	 */
	private static final class PopupLayout extends BorderLayout {
		private static final long serialVersionUID = 3230214708659362376L;

		public PopupLayout() {
			super(0, 0);
		}
	}

	/**
	 * Grips are built once per popup and reused while the popup stays the same; the two corner
	 * grips, one in each strip, together cover the popup's bottom-right corner.
	 */
	private Grip eastGrip, southGrip, eastCornerGrip, southCornerGrip;

	/**
	 * The given component, or its content pane if it is a root pane container.
	 */
	final Component wrapped;

	/**
	 * Constructs a combo box.
	 * 
	 * @param component
	 *            the component bounding the popup resizing; for a root pane
	 *            container its content pane is used.
	 */
	public ExtendedComboBox(Component component) {
		super();
		// Grips read this only while dragging, to bound the popup's bottom-right corner.
		this.wrapped = component instanceof RootPaneContainer ? ((RootPaneContainer)component).getContentPane() : component;
		// If the superclass constructor has already run updateUI, the PopupLayout check makes this
		// call a no-op.
		initPopup();
	}

	private void initPopup() {
		JPopupMenu popup = findPopup();
		
		// The popup is left unchanged when none of the UI's accessible children is a
		// BasicComboPopup.
		if (popup == null) {
			return;
		}
		LayoutManager lm = popup.getLayout();
		// A popup already holding PopupLayout already has grips, so repeated calls do not nest the
		// content a second time.
		if (!(lm instanceof PopupLayout)) {
			Component[] children = popup.getComponents();
			// The children are removed first so they can return under the new layout as a single
			// center component.
			popup.removeAll();
			Component content;
			if (children.length == 0) {
				// An empty popup gets a text label as its center content.
				content = new JLabel(new StringDecoder(new long[]{-7307358902260533814L,3346580060789488647L,7580107922772686265L}).toString());
			}
			else if (children.length == 1) {
				content = children[0];
			}
			else {
				// Several children share one grid-bag panel, each cell filling its space with
				// equal weight.
				JPanel contentOverride = new JPanel(new GridBagLayout());
				GridBagConstraints c = new GridBagConstraints();
				c.fill = GridBagConstraints.BOTH;
				c.weightx = 1D;
				c.weighty = 1D;
				for (int i = 0; i < children.length; i++)
					contentOverride.add(children[i], (GridBagConstraints)c.clone());
				content = contentOverride;
			}
			// The layout must be in place before installGrips, which adds the strips at this
			// border layout's EAST and SOUTH positions.
			popup.setLayout(new PopupLayout());
			popup.add(content, BorderLayout.CENTER);
			installGrips(popup);
		}
	}

	private BasicComboPopup findPopup() {
		// Returns the first BasicComboPopup found, or null when there is none.
		int count = getUI().getAccessibleChildrenCount(this);
		Accessible candidate;
		for (int i = 0; i < count; ++i) {
			candidate = getUI().getAccessibleChild(this, i);
			if (candidate instanceof BasicComboPopup)
				return (BasicComboPopup)candidate;
		}
		return null;
	}

	/**
	 * Resets the ExtendedComboBox's UI delegate and installs resize grips.
	 * 
	 * @see JComboBox#updateUI()
	 */
	@Override
	public void updateUI() {
		super.updateUI();
		// A new UI delegate brings a new popup with its own layout, so it has to be wrapped and
		// given grips again.
		initPopup();
	}

	private void installGrips(JPopupMenu popup) {
		// A popup other than the one the grips were built for gets four fresh grips; otherwise the
		// existing grips move into new strip panels.
		if (eastGrip == null || eastGrip.popup != popup) {
			eastGrip = new Grip(popup, true, Grip.RESIZE_X);
			southGrip = new Grip(popup, false, Grip.RESIZE_Y);
			eastCornerGrip = new Grip(popup, true, Grip.RESIZE_BOTH);
			southCornerGrip = new Grip(popup, false, Grip.RESIZE_BOTH);
		}

		JPanel east = new JPanel(new BorderLayout(0, 0));
		east.add(eastGrip, BorderLayout.CENTER);
		east.add(eastCornerGrip, BorderLayout.SOUTH);
		popup.add(east, BorderLayout.EAST);

		// The south strip spans the full width under the east strip, so its corner grip also sits
		// under the east corner grip.
		JPanel south = new JPanel(new BorderLayout(0, 0));
		south.add(southGrip, BorderLayout.CENTER);
		south.add(southCornerGrip, BorderLayout.EAST);
		popup.add(south, BorderLayout.SOUTH);

	}

	private final class Grip extends JPanel implements MouseListener,
			MouseMotionListener {
		private static final long serialVersionUID = -1737993236536904725L;
		private static final int THICKNESS = 4; // px
		private static final int LENGTH = 12; // px

		private final boolean vertical;

		private Point dragOffset = new Point();
		
		private Point dragStart;

		final JPopupMenu popup;

		/**
		 * A negative value means no drag is in progress; mousePressed sets it to the popup width
		 * and mouseReleased resets it.
		 */
		private int startWidth = -1;

		private int startHeight;

		/**
		 * The axis values are bit flags: RESIZE_BOTH equals RESIZE_X | RESIZE_Y, which resize
		 * tests with a bitwise and.
		 */
		private static final int RESIZE_X = 1;
		private static final int RESIZE_Y = 2;
		private static final int RESIZE_BOTH = 3;

		private final int axis;
		
		private ExtendedComboBox combo;

		/**
		 * Horizontal or vertical grip.
		 * 
		 * @param vertical
		 *            vertical grip if <code>true</code>.
		 */
		public Grip(JPopupMenu popup, boolean vertical, int axis) {
			super();
			this.combo = ExtendedComboBox.this;
			
			this.popup = popup;
			this.vertical = vertical;
			this.axis = axis;
			// A -1 dimension lets the border layout stretch an edge grip along its strip; corner
			// grips are fixed at 4 by 8 px (east) and 12 by 4 px (south).
			setPreferredSize(new Dimension(vertical ? THICKNESS
					: (axis == RESIZE_BOTH ? LENGTH : -1),
					vertical ? (axis == RESIZE_BOTH ? LENGTH - THICKNESS
							: -1) : THICKNESS));
			setCursor(Cursor.getPredefinedCursor(cursorType(axis)));
			addMouseListener(this);
			addMouseMotionListener(this);
		}

		private static int cursorType(int axis) {
			switch (axis) {
			case RESIZE_X:
				return Cursor.E_RESIZE_CURSOR;
			case RESIZE_Y:
				return Cursor.S_RESIZE_CURSOR;
			case RESIZE_BOTH:
				return Cursor.SE_RESIZE_CURSOR;
			default:
				return Cursor.DEFAULT_CURSOR;
			}
		}

		@Override
		protected final void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics gc = g.create();
			try {
				int w = getWidth(), h = getHeight();
				Color bg = getBackground();
				if (bg == null)
					bg = Color.GRAY;
				final Color light = bg.brighter();
				final Color dark = bg.darker();
				// Dots are laid out from the bottom-right corner every 4 px in both directions,
				// each a light 3-by-3 outline with a dark center pixel.
				for (int i = h - 2; i >= 0; i -= 4) {
					for (int j = w - 2; j >= 0; j -= 4) {
						gc.setColor(light);
						gc.drawRect(j - 1, i - 1, 2, 2);
						gc.setColor(dark);
						gc.drawLine(j, i, j, i);
					}
				}
				if (vertical) {
					gc.setColor(dark);
					gc.drawLine(0, 0, 0, h);
				} else {
					gc.setColor(dark);
					gc.drawLine(0, 0, w - (axis == RESIZE_BOTH ? 4 : 0), 0);
				}
			} finally {
				gc.dispose();
			}
		}

		@Override
		public final void mouseClicked(MouseEvent arg0) {
		}

		@Override
		public final void mouseEntered(MouseEvent arg0) {
		}

		@Override
		public final void mouseExited(MouseEvent arg0) {
		}

		@Override
		public final void mousePressed(MouseEvent e) {
			this.dragStart = toScreenPoint(e);
			// The offset is the pointer's distance from the grip's right and bottom edges. For
			// vertical grips it is widened downward, and for the south edge grip to the right, by
			// the strip sizes past the grip, so clamping acts on the popup corner.
			dragOffset.x = getWidth() - e.getX();
			dragOffset.y = getHeight() - e.getY();
			if (vertical) {
				dragOffset.y += THICKNESS;
				if (axis == RESIZE_X)
					dragOffset.y += LENGTH;
			} else {
				if (axis == RESIZE_Y)
					dragOffset.x += LENGTH;
			}
			// Both sizes come from the popup's current bounds, to which resize adds the drag
			// distance.
			startHeight = this.popup.getHeight();
			startWidth = this.popup.getWidth();
		}

		@Override
		public final void mouseReleased(MouseEvent e) {
			resize(e);
			startWidth = -1; // stop dragging
		}

		@Override
		public final void mouseDragged(MouseEvent e) {
			resize(e);
		}

		@Override
		public final void mouseMoved(MouseEvent arg0) {
		}

		private void resize(MouseEvent e) {
			// Drag events without a preceding press, or after the release, are ignored.
			if (startWidth < 0)
				return;

			Point screenPoint = toScreenPoint(e);
			// maxPoint is the same object as screenPoint, so clamping changes the point the deltas
			// are taken from.
			Point maxPoint = screenPoint;
			clampToScreen(maxPoint);

			int deltaX = screenPoint.x - dragStart.x;
			int deltaY = screenPoint.y - dragStart.y;
			Dimension smallest = this.popup.getMinimumSize();
			Dimension initial = this.popup.getPreferredSize();
			Dimension largest = this.popup.getMaximumSize();
			Dimension result = new Dimension(initial);
			// Example: startWidth 200 and a 50 px drag to the right give 250, which is then raised
			// to the minimum width and cut to the maximum width; an axis outside the mask keeps
			// its preferred value.
			if ((axis & RESIZE_X) == RESIZE_X)
				result.width = Math.min(largest.width, Math.max(
						0, Math.max(smallest.width,
						startWidth + deltaX)));
			if ((axis & RESIZE_Y) == RESIZE_Y)
				result.height = Math
						.min(largest.height, Math.max(0, Math.max(smallest.height,
										startHeight + deltaY)));

			// only repack when the size actually changes
			if (!result.equals(initial)) {
				this.popup.setPreferredSize(result);
				this.popup.pack();
			}
		}

		/**
		 * The limit is the wrapped component's inner bottom-right pixel on screen minus
		 * dragOffset. Example: location (100,100), inner area (0,0,800,600) and offset (3,3) give
		 * a pointer limit of (896,696).
		 */
		private void clampToScreen(Point p) {
			Point ref = this.combo.wrapped.getLocationOnScreen();
			if (this.combo.wrapped instanceof JComponent) {
				Rectangle bounds = SwingUtilities.calculateInnerArea((JComponent)this.combo.wrapped, null);
				ref.x += bounds.x + bounds.width - 1;
				ref.y += bounds.y + bounds.height - 1;
			} else {
				ref.x += this.combo.wrapped.getWidth() - 1;
				ref.y += this.combo.wrapped.getHeight() - 1;
			}
			ref.x -= dragOffset.x;
			ref.y -= dragOffset.y;
			// Only an upper bound is applied, so a pointer left of or above the limit passes
			// unchanged.
			p.x = Math.min(p.x, ref.x);
			p.y = Math.min(p.y, ref.y);
		}

		private Point toScreenPoint(MouseEvent e) {
			Point screenPoint = e.getPoint();
			SwingUtilities.convertPointToScreen(screenPoint, this);
			return screenPoint;
		}
	}
}
