/*
 * Stand-in for the Eclipse help web application plug-in (org.eclipse.help.webapp), which no
 * registry serves: the books (tables of contents) of the help system.
 */
package org.eclipse.help.internal.webapp.data;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.help.HelpSystem;
import org.eclipse.help.IToc;
import org.eclipse.help.ITopic;

public class TocData extends RequestData {

	private final IToc[] tocs;

	public TocData(ServletContext context, HttpServletRequest request, HttpServletResponse response) {
		super(context, request, response);
		tocs = HelpSystem.getTocs();
	}

	public int getTocCount() {
		return tocs.length;
	}

	public String getTocLabel(int i) {
		return UrlUtil.htmlEncode(tocs[i].getLabel());
	}

	public String getTocHref(int i) {
		return tocs[i].getHref();
	}

	/** Writes a link to each book and to each of its topics, nested as the books are. */
	public void generateLinks(Writer out) throws IOException {
		for (int i = 0; i < tocs.length; i++) {
			out.write("<ul>\n"); //$NON-NLS-1$
			ITopic book = tocs[i].getTopic(null); // the book's own page
			link(out, book == null ? null : book.getHref(), tocs[i].getLabel(), tocs[i].getTopics());
			out.write("</ul>\n"); //$NON-NLS-1$
		}
	}

	private void link(Writer out, String href, String label, ITopic[] topics) throws IOException {
		out.write("<li>"); //$NON-NLS-1$
		if (href != null && href.length() > 0)
			out.write("<a href=\"topic" + UrlUtil.htmlEncode(href) + "\">" + UrlUtil.htmlEncode(label) + "</a>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		else
			out.write(UrlUtil.htmlEncode(label));
		if (topics.length > 0) {
			out.write("\n<ul>\n"); //$NON-NLS-1$
			for (int i = 0; i < topics.length; i++)
				link(out, topics[i].getHref(), topics[i].getLabel(), topics[i].getSubtopics());
			out.write("</ul>"); //$NON-NLS-1$
		}
		out.write("</li>\n"); //$NON-NLS-1$
	}
}
