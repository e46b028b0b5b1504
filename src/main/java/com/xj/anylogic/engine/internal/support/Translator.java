package com.xj.anylogic.engine.internal.support;

/**
 * Translates the model name shown in the window title. Only the default translator, which leaves
 * the text as it is, is ever installed; a replaced one must pass the engine's own signature check.
 */
public abstract class Translator {
	/**
	 * Created once when the class loads, so getInstance always returns this same object.
	 */
	private static final Translator instance = new Default();

	private volatile boolean enabled;

	/**
	 * @return the installed translator, the {@link Default} one
	 */
	public static Translator getInstance() {
		return instance;
	}

	/**
	 * @param text the text to translate
	 * @return the translated text
	 */
	public abstract String translate(String text);

	/**
	 * Switches the translator on when a run starts.
	 */
	public void setEnabled(boolean enabled) {
		// The field is volatile, so a change made on one thread is seen by the others without
		// locking.
		this.enabled = enabled;
	}

	/**
	 * The default translator: the text stays as it is.
	 */
	public static class Default extends Translator {
		@Override
		public String translate(String text) {
			return text;
		}
	}
}
