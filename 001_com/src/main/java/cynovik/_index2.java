/*
 * Renders the start page: a localized title, an image and a single-button form that posts action
 * SelectCustomer to OrderEntryServlet. _jspService first sets the Messages locale from the request
 * through Util.getLocale and only then looks up any text. It prints the INDEX_TITLE string twice
 * and INDEX_START as the button label between the fixed markup arrays. Error handling matches the
 * configuration page: there is no error page, skip-page exceptions are swallowed, other failures
 * clear the buffer and go to handlePageException, and the page context is released in finally.
 */
package cynovik;

import com.ibm.pvc.samples.orderentry.common.Messages;
import com.ibm.pvc.samples.orderentry.webapp.Util;
import com.ibm.ws.jsp.runtime.HttpJspBase;
import com.ibm.ws.jsp.runtime.JspClassInformation;
import com.ibm.ws.jsp.runtime.WsSkipPageException;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;

import org.apache.jasper.runtime.ProtectedFunctionMapper;

public final class _index2 extends HttpJspBase implements JspClassInformation {

	/**
	 * Accessor method to return an array of Strings representing the jsp
	 * dependants.
	 */
	public String[] getDependants() {
		return _jspx_dependants;
	}


	/**
	 * The list of jsp dependants.
	 */
	static private String[] _jspx_dependants;


	/**
			 * The version information of the JSP compiler
			 */
	static private String _jspx_classVersion = new String("unknown");

	/**
 * The debug flag
 */
	private static boolean _jspx_isDebugClassFile = false;

	/**
 * Accessor method to return the jsp implementation class version information
 */
	public String getVersionInformation() {
		return _jspx_classVersion;
	}


	/**
 * Accessor method to return the debug flag
 */
	public boolean isDebugClassFile() {
		return _jspx_isDebugClassFile;
	}

	private static final char _jsp_string1[] = "<!-- \r\n/*****************************************************************************\r\n * Licensed Materials - Property of Acme Works \r\n *\r\n * 5724-D48\r\n *\r\n * (C) Copyright Acme Works 2003, 2004   All Rights Reserved.\r\n *\r\n * US Government Users Restricted Rights - Use, duplication or disclosure\r\n * restricted by GSA ADP Schedule Contract with Acme Works. \r\n ****************************************************************************/ -->"
			.toCharArray();

	private static final char _jsp_string2[] = "\r\n<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\r\n\r\n"
			.toCharArray();

	/**
	 * A bare line break, written four times before the locale is set.
	 */
	private static final char _jsp_string3[] = "\r\n"
			.toCharArray();

	private static final char _jsp_string4[] = "\r\n\r\n<HTML>\r\n<HEAD>\r\n\r\n\r\n<META http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\r\n<meta http-equiv=\"Expires\" content=\"Wed, 01-Jan-2003 12:00:01 GMT\">\r\n<META name=\"GENERATOR\" content=\"IBM WebSphere Studio\">\r\n<META http-equiv=\"Content-Style-Type\" content=\"text/css\">\r\n<LINK href=\"theme/Master.css\" rel=\"stylesheet\"\r\n\ttype=\"text/css\">\r\n<TITLE>"
			.toCharArray();

	private static final char _jsp_string5[] = "</TITLE>\r\n</HEAD>\r\n<BODY>\r\n\r\n<center>\r\n<font size=+1><b>"
			.toCharArray();

	/**
	 * Ends inside the value attribute of the submit button; the localized INDEX_START label
	 * printed next is padded with two spaces on each side, from this array and from string7.
	 */
	private static final char _jsp_string6[] = "</b></font><br>\r\n<table border=0 cellpadding=0 cellspacing=0>\r\n<tr><td align=center><img src=\"images/wes.gif\" alt=\"wes.gif\"></td></tr>\r\n<tr><td align=center>\r\n<form action=\"OrderEntryServlet\" method=\"post\">\r\n<input type=\"submit\" name=\"Submit\" id=\"Submit\" value=\"  "
			.toCharArray();

	/**
	 * Sends action=SelectCustomer along with the Submit field when the button is pressed.
	 */
	private static final char _jsp_string7[] = "  \"/>\r\n<input type=\"hidden\" name=\"action\" value=\"SelectCustomer\" />\r\n</form>\r\n</td>\r\n</table>\r\n</center>\r\n\r\n</BODY>\r\n</HTML>"
			.toCharArray();
	
	
	private static ProtectedFunctionMapper _jspx_fnmap = null;

	public void _jspService(HttpServletRequest request,
			HttpServletResponse response) throws IOException,
			ServletException {
		JspFactory _jspxFactory = null;
		PageContext pageContext = null;
		HttpSession session = null;
		ServletContext application = null;
		ServletConfig config = null;
		JspWriter out = null;
		Object page = this;
		JspWriter _jspx_out = null;

		try {

			_jspxFactory = JspFactory.getDefaultFactory();
			response
					.setContentType("text/html;charset=UTF-8");
			// No error page URL, a session is required, an 8192-character buffer and auto-flush
			// on.
			pageContext = _jspxFactory
					.getPageContext(
							this,
							request,
							response,
							null,
							true,
							8192,
							true);

			application = pageContext.getServletContext();
			config = pageContext.getServletConfig();
			session = pageContext.getSession();
			out = pageContext.getOut();
			_jspx_out = out;

			out.write(_jsp_string1);
			out.write(_jsp_string2);
			out.write(_jsp_string3);
			out.write(_jsp_string3);
			out.write(_jsp_string3);
			out.write(_jsp_string3);
			
	// Set before the first Messages.getString call below, so all three lookups run after the
	// locale has been chosen.
	Messages.setLocale(Util.getLocale(request));

			out.write(_jsp_string4);
			// The same title text fills both the TITLE element and the bold heading.
			out.print(Messages.getString("INDEX_TITLE"));
			out.write(_jsp_string5);
			out.print(Messages.getString("INDEX_TITLE"));
			out.write(_jsp_string6);
			out.print(Messages.getString("INDEX_START"));
			out.write(_jsp_string7);
		} catch (Throwable t) {

			// Skip-page exceptions end the page without clearing output, and only the
			// WsSkipPageException subtype may print a trace.
			if (t instanceof SkipPageException) {
				if (t instanceof WsSkipPageException) {
					((WsSkipPageException) t).printStackTraceIfTraceEnabled();
				}
				;
			} else {

				// Discards what was already buffered before handlePageException deals with the
				// failure.
				if (out != null && out.getBufferSize() != 0)
					out.clearBuffer();
				if (pageContext != null)
					pageContext.handlePageException(t);
			}

		} finally {

			// Releases the page context on every path that got the factory, including exceptions
			// thrown before any output was written.
			if (_jspxFactory != null)
				_jspxFactory.releasePageContext(pageContext);
		}
	}
}
