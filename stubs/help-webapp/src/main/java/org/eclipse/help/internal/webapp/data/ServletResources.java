/*
 * Stand-in for the Eclipse help web application plug-in (org.eclipse.help.webapp), which no
 * registry serves: the texts of the help pages in the request's language.
 */
package org.eclipse.help.internal.webapp.data;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

public class ServletResources {

	private ServletResources() {
	}

	/** The text of a name; the name itself when there is none. */
	public static String getString(String name, HttpServletRequest request) {
		try {
			return ResourceBundle.getBundle("org.eclipse.help.internal.webapp.data.webapp", request.getLocale(), //$NON-NLS-1$
					ServletResources.class.getClassLoader()).getString(name);
		} catch (MissingResourceException e) {
			return name;
		}
	}
}
