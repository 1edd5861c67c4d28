/*
 * Stand-in for the Eclipse help web application plug-in (org.eclipse.help.webapp), which no
 * registry serves: what a help page knows of its request and of the browser that sent it.
 */
package org.eclipse.help.internal.webapp.data;

import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RequestData {

	protected ServletContext context;
	protected HttpServletRequest request;
	protected HttpServletResponse response;
	/** the User-Agent header in lower case, "" when none */
	protected String agent;

	public RequestData(ServletContext context, HttpServletRequest request, HttpServletResponse response) {
		this.context = context;
		this.request = request;
		this.response = response;
		String header = request.getHeader("User-Agent"); //$NON-NLS-1$
		agent = header == null ? "" : header.toLowerCase(Locale.ENGLISH); //$NON-NLS-1$
	}

	/** A search engine's robot: it gets plain pages of links. */
	public boolean isBot() {
		return agent.indexOf("bot") >= 0 || agent.indexOf("crawler") >= 0 //$NON-NLS-1$ //$NON-NLS-2$
				|| agent.indexOf("spider") >= 0 || agent.indexOf("slurp") >= 0; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** A Gecko browser (Firefox, Mozilla); WebKit browsers only say "like Gecko". */
	public boolean isMozilla() {
		return agent.indexOf("gecko") >= 0 && agent.indexOf("like gecko") < 0; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** A browser that runs the advanced (frames and scripts) pages: IE 5.5 and later, Gecko, WebKit, Opera. */
	public boolean isAdvancedUI() {
		int ie = agent.indexOf("msie "); //$NON-NLS-1$
		if (ie >= 0) {
			String version = agent.substring(ie + 5);
			return !(version.startsWith("4") || version.startsWith("5.0") || version.startsWith("5.01")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					&& version.length() > 0 && Character.isDigit(version.charAt(0));
		}
		return agent.indexOf("trident/") >= 0 || isMozilla() || agent.indexOf("applewebkit") >= 0 //$NON-NLS-1$ //$NON-NLS-2$
				|| agent.indexOf("opera") >= 0; //$NON-NLS-1$
	}
}
