/*
 * Stand-in for the Eclipse help web application plug-in (org.eclipse.help.webapp), which no
 * registry serves: text and URL helpers of the help pages.
 */
package org.eclipse.help.internal.webapp.data;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UrlUtil {

	private static final String RTL_LANGUAGES = " ar fa he iw ur "; //$NON-NLS-1$

	private UrlUtil() {
	}

	/** The request's language is written right to left. */
	public static boolean isRTL(HttpServletRequest request, HttpServletResponse response) {
		return RTL_LANGUAGES.indexOf(" " + request.getLocale().getLanguage() + " ") >= 0; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The text with the characters HTML gives a meaning escaped; "" for null. */
	public static String htmlEncode(String text) {
		if (text == null)
			return ""; //$NON-NLS-1$
		StringBuffer b = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '<' : b.append("&lt;"); break; //$NON-NLS-1$
				case '>' : b.append("&gt;"); break; //$NON-NLS-1$
				case '&' : b.append("&amp;"); break; //$NON-NLS-1$
				case '"' : b.append("&quot;"); break; //$NON-NLS-1$
				case '\'' : b.append("&#39;"); break; //$NON-NLS-1$
				default : b.append(c);
			}
		}
		return b.toString();
	}
}
