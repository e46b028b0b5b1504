package com.xj.anylogic.engine.internal.support;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens a web address in the system browser.
 */
public final class BrowserLauncher {
	private BrowserLauncher() {
	}

	/**
	 * @param url the address to open
	 * @throws Exception if the address is malformed or no browser can be started
	 */
	public static void open(String url) throws Exception {
		// getDesktop throws when the platform has no desktop support, including in headless mode.
		Desktop.getDesktop().browse(new URI(url));
	}
}
