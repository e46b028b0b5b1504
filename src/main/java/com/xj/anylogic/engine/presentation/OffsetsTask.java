package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.support.ErrorReporter;
import com.xj.anylogic.engine.internal.support.Messages;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Queued by {@link Presentation#scheduleOffsets} for a mouse click on the panel: under the model
 * locks, the click at the given model coordinates is offered to the shapes held in the fields of
 * the shown object, until one of them takes it; then the presentation is refreshed.
 */
final class OffsetsTask implements Runnable {

	private final Presentation presentation;
	private final double x;
	private final double y;

	/**
	 * The click count of the mouse event is not needed: every click of a series is offered.
	 */
	OffsetsTask(Presentation presentation, double x, double y, int clickCount) {
		this.presentation = presentation;
		this.x = x;
		this.y = y;
	}

	public final void run() {
		final Presentable presentable = presentation.getPanel().getPresentable();
		final Engine engine = presentation.getExperiment().getEngine();
		String message = null;
		try {
			// write lock before read lock, as everywhere else
			synchronized (engine.mutexModelWrite) {
				synchronized (engine.mutexModelRead) {
					clickShapes(presentable);
				}
			}
		} catch (Throwable ex) {
			// This runs before the error is printed or shown.
			ErrorReporter.rethrowThreadDeath(ex);
			ex.printStackTrace();
			message = ErrorReporter.describeChain(ex);
		}
		if (message != null) {
			presentation.showErrorDialog(message, Messages.ACTION_ERROR_TITLE);
		}
		// The refresh runs whether or not the click failed.
		presentation.refresh();
	}

	// offers the click to the shapes of the object's fields, from its own class up to Presentable
	private boolean clickShapes(Presentable presentable) throws IllegalAccessException {
		if (presentable == null) {
			return false;
		}
		// The search stops below Presentable, so fields declared there or above are never
		// searched. Fields of the most derived class are offered the click before inherited ones.
		for (Class<?> cls = presentable.getClass(); cls != null && cls != Presentable.class; cls = cls.getSuperclass()) {
			for (Field field : cls.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) || !Shape.class.isAssignableFrom(field.getType())) {
					continue;
				}
				// This is needed for private fields. Any exception it or get throws is reported by
				// run as an action error.
				field.setAccessible(true);
				final Shape shape = (Shape) field.get(presentable);
				// false: the panel's mode, as for drawing
				if (shape != null && shape.onClickAt(x, y, false)) {
					// The first shape that consumes the click ends the search. Within one class
					// the order is that of getDeclaredFields, which is not specified.
					return true;
				}
			}
		}
		return false;
	}
}
