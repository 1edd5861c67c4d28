/*
 * Stand-in for the Eclipse help base plug-in's browser manager (org.eclipse.help.base), which no
 * registry serves: creates browsers that show a URL in the system's web browser.
 */
package org.eclipse.help.internal.browser;

import org.eclipse.help.browser.IBrowser;
import org.eclipse.swt.program.Program;

public class BrowserManager {

	private static final BrowserManager instance = new BrowserManager();

	private BrowserManager() {
	}

	public static BrowserManager getInstance() {
		return instance;
	}

	public IBrowser createBrowser() {
		return new IBrowser() {
			public void displayURL(String url) throws Exception {
				if (!Program.launch(url))
					throw new Exception("No system browser could open " + url); //$NON-NLS-1$
			}

			public boolean isCloseSupported() {
				return false;
			}

			public void close() {
			}
		};
	}
}
