/*
 * Stand-in for the Eclipse help web application plug-in (org.eclipse.help.webapp), which no
 * registry serves: the search word of a search page and the preferences it is shown with.
 */
package org.eclipse.help.internal.webapp.data;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SearchData extends RequestData {

	public SearchData(ServletContext context, HttpServletRequest request, HttpServletResponse response) {
		super(context, request, response);
	}

	public WebappPreferences getPrefs() {
		return new WebappPreferences();
	}

	/** The searchWord parameter, "" when none. */
	public String getSearchWord() {
		String word = request.getParameter("searchWord"); //$NON-NLS-1$
		return word == null ? "" : word; //$NON-NLS-1$
	}
}
