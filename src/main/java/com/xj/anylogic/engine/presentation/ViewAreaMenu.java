/*
 * Builds a navigation menu from the ViewArea fields of a Presentable, found by reflection. The
 * constructor collects each such field along the class chain into a map sorted by item text.
 * addMenuItems adds as many items as fit the screen height, plus a "..." item for the rest.
 * actionPerformed either navigates directly or lists all areas in a dialog. Navigation reads the
 * field reflectively and moves the presentation panel to that area, but only while the panel still
 * shows the same presentable.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.support.ErrorReporter;
import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

final class ViewAreaMenu implements ActionListener {

	static final class ViewAreaMenuItem extends JMenuItem implements Comparable {

		private static final long serialVersionUID = 2328685964799872763L;

		public ViewAreaMenuItem(String name) {
			super(name);
		}

		/**
		 * Orders case-insensitively, then case-sensitively, then by identity hash, so two items
		 * with the same title still count as different TreeMap keys.
		 */
		private int compareByText(ViewAreaMenuItem another) {
			int res = this.getText().compareToIgnoreCase(another.getText());
			if (res == 0) {
				res = this.getText().compareTo(another.getText());
			}
			if (res == 0) {
				res = Double.compare(System.identityHashCode(this),
						System.identityHashCode(another));
			}
			return res;
		}

		@Override
		public final String toString() {
			return getText();
		}

		public final int compareTo(Object o) {
			return this.compareByText((ViewAreaMenuItem) o);
		}
	}

	private final Presentation presentation;
	private Presentable presentable = null;
	private final SortedMap<ViewAreaMenuItem, Field> itemFields = new TreeMap<ViewAreaMenuItem, Field>();

	ViewAreaMenu(Presentation presentation, Presentable presentable) {
		this.presentation = presentation;
		this.presentable = presentable;
		itemFields.clear();
		Class cls = presentable.getClass();
		String text;
		String classSuffix = "";
		// Walks from the runtime class up to Presentable. Fields declared in a superclass get its
		// simple name appended, e.g. a field titled Map in a parent class Base becomes "Map
		// (Base)".
		while (!cls.equals(Presentable.class)) {
			for (Field f : cls.getDeclaredFields()) {
				if (f.getType().equals(ViewArea.class)) {
					text = null;
					try {
						// Accessibility is restored in finally, so reading a private field leaves
						// its flag as it was found. A failure is reported and the field name is
						// used instead.
						boolean isAccessible = f.isAccessible();
						f.setAccessible(true);
						try {
							ViewArea viewArea = (ViewArea) f.get(presentable);
							text = viewArea.title;
						} finally {
							f.setAccessible(isAccessible);
						}
					} catch (Throwable th) {
						ErrorReporter.report(th);
					}
					// Blank or missing titles fall back to the field name.
					if ((text == null) || (text.trim().length() == 0)) {
						text = f.getName();
					}
					text += classSuffix;
					ViewAreaMenuItem menuItem = new ViewAreaMenuItem(text);
					itemFields.put(menuItem, f);
					menuItem.addActionListener(this);
				}
			}
			cls = cls.getSuperclass();
			classSuffix = " (" + cls.getSimpleName() + ")";
		}
	}

	/**
	 * Adds menu items to Swing component menu.
	 * @param menu JComponent instance on which the method is to add menu items.
	 */
	final void addMenuItems(JComponent menu) {
		if (presentable == null)
			return;
		// Height budget used when headless or when screen metrics cannot be read.
		int maxHeight = 736;
		if (!GraphicsEnvironment.isHeadless()) {
			try {
				Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
				Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(
						presentation.getContainer().getGraphicsConfiguration());
				maxHeight = screenDim.height - insets.top - insets.bottom;
			} catch (Exception ex) {
			}
		}
		// Each item's height is taken from the budget before the item is added; once what is left
		// is below that height, a "..." item replaces the rest. Example: a budget of 100 with
		// 20-pixel items adds four items, then "..." when the fifth leaves 0.
		for (ViewAreaMenuItem item : itemFields.keySet()) {
			int height = item.getPreferredSize().height;
			maxHeight -= height;
			if (maxHeight < height) {
				JMenuItem moreItem = new JMenuItem("...");
				moreItem.addActionListener(this);
				menu.add(moreItem);
				break;
			}
			menu.add(item);
		}
	}

	public final void actionPerformed(ActionEvent e) {
		// Any other source is the "..." item, which opens a dialog listing every area with the
		// first one preselected.
		if (e.getSource() instanceof ViewAreaMenuItem) {
			ViewAreaMenuItem item = (ViewAreaMenuItem) e.getSource();
			navigateToField(itemFields.get(item));
			return;
		}
		JList menuList = new JList(new Vector<ViewAreaMenuItem>(itemFields.keySet()));
		menuList.setVisibleRowCount(16);
		menuList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		menuList.setSelectedIndex(0);
		int result = JOptionPane.showConfirmDialog(presentation.getContainer(), new Object[] {
				Messages.VIEW_AREA_DIALOG_MESSAGE, new JScrollPane(menuList) }, Messages.VIEW_AREA_DIALOG_TITLE,
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (result == JOptionPane.OK_OPTION) {
			// Nothing is selected when the user cleared the selection or the list is empty; TreeMap.get
			// would throw on the null that the list then gives.
			Field field = menuList.isSelectionEmpty() ? null : itemFields.get(menuList.getSelectedValue());
			if (field != null) {
				navigateToField(field);
			}
		}
	}

	private void navigateToField(Field field) {
		// Skips navigation if the panel has since switched to another presentable, so a stale menu
		// does nothing.
		if (presentable != presentation.getPanel().getPresentable())
			return;
		if (field != null) {
			try {
				// Access is opened only if needed and closed again only if this call opened it. If
				// opening fails, the read is still attempted and its exception is printed below.
				boolean accessChanged = !field.isAccessible();
				if (accessChanged) {
					try {
						field.setAccessible(true);
					} catch (Exception ex) {
						accessChanged = false;
					}
				}
				try {
					ViewArea viewArea = (ViewArea) field.get(presentable);
					// Moves the panel to the area first, then lets the area run its own
					// navigation.
					presentation.getPanel().navigateTo(viewArea);
					viewArea.navigateTo();
				} finally {
					if (accessChanged) {
						field.setAccessible(false);
					}
				}
			} catch (Exception ex) {
				System.err.println(String.format(Messages.VIEW_AREA_ERROR_FORMAT, field.getName(), presentable));
				ex.printStackTrace();
			}
		}
	}

	private static String skipClassName = "";
	private static boolean enabled;

	/**
	 * Returns true as soon as any class in the chain up to Presentable declares a ViewArea field.
	 * A class whose name equals skipClassName is treated as having none, and lookup errors are
	 * printed and yield false.
	 */
	static boolean hasViewAreas(Presentable presentable) {
		if (presentable == null)
			return false;

		try {
			Class cls = presentable.getClass();
			if (skipClassName.equals(cls.getName()))
				return false;
			while (!cls.equals(Presentable.class)) {
				for (Field f : cls.getDeclaredFields()) {
					if (f.getType().equals(ViewArea.class))
						return true;
				}
				cls = cls.getSuperclass();
			}
		} catch (Exception ex) {
			System.err
					.println(String.format(
							"Couldn't get view areas list for presentable %s (%s).\n%s: %s",
							presentable, presentable.getClass().getCanonicalName(), ex.getMessage(),
							ex.getClass().getCanonicalName()));
		}
		return false;
	}

}
