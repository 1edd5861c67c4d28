/*
 * Stand-in for the Eclipse help base plug-in's browser API (org.eclipse.help.base), which no
 * registry serves: a browser the help system shows URLs in.
 */
package org.eclipse.help.browser;

public interface IBrowser {

	void close();

	boolean isCloseSupported();

	void displayURL(String url) throws Exception;
}
