/*
 * Stand-in for the Eclipse help base plug-in (org.eclipse.help.base), which no registry serves:
 * starts the help web application on the help application server once.
 */
package org.eclipse.help.internal.base;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.help.internal.appserver.WebappManager;

public final class BaseHelpSystem {

	public static final String HELP_WEBAPP_PLUGIN_ID = "org.eclipse.help.webapp"; //$NON-NLS-1$

	private static boolean webappStarted = false;
	private static boolean webappRunning = false;

	private BaseHelpSystem() {
	}

	/**
	 * Starts the "help" web application if that was not tried yet; true if it runs.
	 */
	public static synchronized boolean ensureWebappRunning() {
		if (!webappStarted) {
			webappStarted = true;
			try {
				WebappManager.start("help", HELP_WEBAPP_PLUGIN_ID, Path.EMPTY); //$NON-NLS-1$
			} catch (CoreException e) {
				Platform.getLog(Platform.getBundle("org.eclipse.help.appserver")).log(e.getStatus()); //$NON-NLS-1$
				return false;
			}
			webappRunning = true;
		}
		return webappRunning;
	}
}
