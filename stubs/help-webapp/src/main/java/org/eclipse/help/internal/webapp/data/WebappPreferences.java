/*
 * Stand-in for the Eclipse help web application plug-in (org.eclipse.help.webapp), which no
 * registry serves: the look of the help pages, from the help preferences (plug-in org.eclipse.help.base).
 */
package org.eclipse.help.internal.webapp.data;

import org.eclipse.core.runtime.Platform;

public class WebappPreferences {

	private static final String QUALIFIER = "org.eclipse.help.base"; //$NON-NLS-1$

	public String getViewFont() {
		return get("advanced.viewFont", "icon"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String getToolbarBackground() {
		return get("advanced.toolbarBackground", "ButtonFace"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String getViewBackground() {
		return get("advanced.viewBackground", "Window"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static String get(String key, String defaultValue) {
		return Platform.getPreferencesService().getString(QUALIFIER, key, defaultValue, null);
	}
}
