package com.xj.anylogic.engine.internal.support;

/**
 * Protection of a model run. The installed protection is always the {@link Default} one, and its
 * verification refuses: a protected launch never passes.
 */
public abstract class Protection {
	/**
	 * Created once, and there is no setter, so getInstance always returns this Default.
	 */
	private static final Protection instance = new Default();

	private volatile boolean active;

	/**
	 * @return the installed protection, the {@link Default} one
	 */
	public static Protection getInstance() {
		return instance;
	}

	/**
	 * Verifies a protected launch; it is refused.
	 *
	 * @throws RuntimeException always
	 */
	public void verify() {
		// Default does not override verify, so every call to it throws.
		throw ErrorReporter.keepBottomFrame(new RuntimeException(Messages.INVALID_LAUNCH));
	}

	/**
	 * Marks the protection active for the engine being created.
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * The default protection.
	 */
	public static class Default extends Protection {
	}
}
