package com.xj.anylogic.engine.internal.support;

import com.xj.anylogic.engine.presentation.Presentation;

import javax.swing.Action;

/**
 * Supplies the extra actions of the toolbar menu. The installed factory is the default one, which
 * adds no item.
 */
public class ActionFactory {
	/**
	 * Created once when the class loads; getInstance always returns this same object.
	 */
	private static final ActionFactory instance = new ActionFactory();

	/**
	 * @return the installed factory
	 */
	public static ActionFactory getInstance() {
		return instance;
	}

	/**
	 * @return the first extra action for the given presentation, or {@code null} for no item
	 */
	public Action primaryAction(Presentation presentation) {
		// Null tells the caller to add no menu item; a subclass may override this to return an
		// action.
		return null;
	}

	/**
	 * @return the second extra action for the given presentation, or {@code null} for no item
	 */
	public Action secondaryAction(Presentation presentation) {
		return null;
	}
}
