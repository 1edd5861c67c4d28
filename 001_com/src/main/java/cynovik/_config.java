/*
 * Renders an HTML form for editing the order entry server settings, which posts to
 * OrderEntryConfig with action ConfigureSubmit. _jspService writes the fixed markup arrays in
 * order and fills the gaps with localized text from Messages and with values from a Dictionary in
 * request attribute oe_currentconfig: server address, port and a clear-database checkbox. When
 * request attribute validation_error is present, a red invalid-server message appears above the
 * fields. A failure other than a skip-page exception discards buffered output and goes to
 * handlePageException. The finally block releases the page context on every path that obtained a
 * factory.
 */
package cynovik;

import com.ibm.pvc.samples.orderentry.common.Messages;
import com.ibm.ws.jsp.runtime.HttpJspBase;
import com.ibm.ws.jsp.runtime.JspClassInformation;
import com.ibm.ws.jsp.runtime.WsSkipPageException;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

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

public final class _config extends HttpJspBase implements JspClassInformation {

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

	/**
	 * The markup blocks below are written verbatim, and each one ends where a dynamic value is
	 * inserted, so their order in _jspService must match the page layout.
	 */
	private static final char _jsp_string1[] = "<!-- \r\n /*****************************************************************************\r\n * Licensed Materials - Property of Acme Works \r\n *\r\n * 5724-D48\r\n *\r\n * (C) Copyright Acme Works 2003, 2004   All Rights Reserved.\r\n *\r\n * US Government Users Restricted Rights - Use, duplication or disclosure\r\n * restricted by GSA ADP Schedule Contract with Acme Works. \r\n ****************************************************************************/-->"
			.toCharArray();

	private static final char _jsp_string2[] = "\r\n<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\r\n<HTML>\r\n<HEAD>\r\n"
			.toCharArray();

	/**
	 * A bare line break, written four times in a row after the head opener.
	 */
	private static final char _jsp_string3[] = "\r\n"
			.toCharArray();

	private static final char _jsp_string4[] = "\r\n\r\n<META http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\r\n<meta http-equiv=\"Expires\" content=\"Wed, 01-Jan-2003 12:00:01 GMT\">\r\n<META name=\"GENERATOR\" content=\"IBM WebSphere Studio\">\r\n<META http-equiv=\"Content-Style-Type\" content=\"text/css\">\r\n<LINK href=\"theme/Master.css\" rel=\"stylesheet\"\r\n\ttype=\"text/css\">\r\n<TITLE>"
			.toCharArray();

	private static final char _jsp_string5[] = "</TITLE>\r\n</HEAD>\r\n<BODY>\r\n\r\n<CENTER>\r\n<FONT SIZE=+1><B>"
			.toCharArray();

	private static final char _jsp_string6[] = "</B></FONT><BR />\r\n<BR />\r\n<FORM ACTION=\"OrderEntryConfig\" METHOD=\"post\">\r\n<INPUT TYPE=hidden NAME=action VALUE=ConfigureSubmit />\r\n"
			.toCharArray();

	private static final char _jsp_string7[] = "\r\n\t<I><FONT color=\"red\">"
			.toCharArray();

	private static final char _jsp_string8[] = "</FONT></I>\r\n"
			.toCharArray();

	private static final char _jsp_string9[] = "\r\n<BR/>\t\r\n<FONT>"
			.toCharArray();

	private static final char _jsp_string10[] = "</FONT>\r\n\r\n<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>\r\n<TR><TD ALIGN=right>"
			.toCharArray();

	private static final char _jsp_string11[] = ":&nbsp;</TD><TD><INPUT TYPE=text NAME=server VALUE="
			.toCharArray();

	private static final char _jsp_string12[] = " /></TD></TR>\r\n<TR><TD ALIGN=right>"
			.toCharArray();

	private static final char _jsp_string13[] = ":&nbsp;</TD><TD><INPUT TYPE=text NAME=port VALUE="
			.toCharArray();

	private static final char _jsp_string14[] = " /></TD></TR>\r\n</TABLE>\r\n<BR/>\r\n\r\n<FONT>OrderEntry Client Parameters</FONT>\r\n<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>\r\n<TR><TD ALIGN=right>\r\n<input type=hidden name=width value=235 />\r\n<input type=hidden name=height value=265 />\r\n"
			.toCharArray();

	/**
	 * The checkbox tag is left open here so that CHECKED or an empty string can be printed before
	 * string16 closes it.
	 */
	private static final char _jsp_string15[] = "&nbsp;</TD><TD><INPUT TYPE=checkbox NAME=cleardb VALUE=true "
			.toCharArray();

	private static final char _jsp_string16[] = " /></TD></TR>\r\n</TABLE>\r\n\r\n<BR />\r\n<INPUT TYPE=submit NAME=Submit VALUE=\""
			.toCharArray();

	private static final char _jsp_string17[] = "\" />\r\n</FORM>\r\n</CENTER>\r\n\r\n</BODY>\r\n</HTML>"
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
			// Content type and charset are set before the page context and its writer are
			// obtained, so the output is encoded as UTF-8.
			response
					.setContentType("text/html;charset=UTF-8");
			// Arguments: no error page URL, a session is required, an 8192-character buffer and
			// auto-flush on.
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
			out.write(_jsp_string4);
			out.print(Messages.getString("CONFIG_TITLE"));
			out.write(_jsp_string5);
			out.print(Messages.getString("CONFIG_TITLE"));
			out.write(_jsp_string6);

	// check whether validation error has occured
	if ((Boolean) request.getAttribute("validation_error") != null) {

			// The test above only checks for a non-null attribute, so even Boolean.FALSE shows
			// this message, while a value of another type fails the Boolean cast and ends in the
			// catch block.
			out.write(_jsp_string7);
			out.print(Messages.getString("CONFIG_INVALID_SERVER"));
			out.write(_jsp_string8);

	}
	// retrive current configuration
	Dictionary current = (Dictionary) request.getAttribute("oe_currentconfig");
	// A missing configuration becomes an empty Hashtable, so the lookups below return null instead
	// of throwing NullPointerException.
	if (current == null) {
		current = new Hashtable();
	}

			out.write(_jsp_string9);
			out.print(Messages.getString("CONFIG_SERVER_LOCATION"));
			out.write(_jsp_string10);
			out.print(Messages.getString("CONFIG_SERVER"));
			out.write(_jsp_string11);
			// The value is printed right after VALUE= from string11, so it becomes the initial
			// text of the server input; oe.svr.port fills the port input the same way.
			out.print(current.get("oe.svr.addr"));
			out.write(_jsp_string12);
			out.print(Messages.getString("CONFIG_PORT"));
			out.write(_jsp_string13);
			out.print(current.get("oe.svr.port"));
			out.write(_jsp_string14);
			out.print(Messages.getString("CONFIG_CLEAR_DB"));
			out.write(_jsp_string15);
			// String.valueOf turns a missing entry into the text null, so the box stays unchecked;
			// Boolean.TRUE or the string TRUE both compare equal to true and print CHECKED, and
			// any other value prints nothing.
			out.print("true".equalsIgnoreCase(String.valueOf(current.get("oe.db.clear"))) ? "CHECKED" : "");
			out.write(_jsp_string16);
			out.print(Messages.getString("COMMON_SUBMIT"));
			out.write(_jsp_string17);
		} catch (Throwable t) {

			// Skip-page exceptions end the page quietly: nothing is cleared or rethrown, and only
			// the WsSkipPageException subtype prints a trace, and only when tracing is enabled.
			if (t instanceof SkipPageException) {
				if (t instanceof WsSkipPageException) {
					((WsSkipPageException) t).printStackTraceIfTraceEnabled();
				}
				;
			} else {

				// Buffered output is discarded first so that a partly written form does not come
				// before the error handling output; with a zero-size buffer there is nothing to
				// clear.
				if (out != null && out.getBufferSize() != 0)
					out.clearBuffer();
				if (pageContext != null)
					pageContext.handlePageException(t);
			}

		} finally {

			// Runs on every path, including the skip-page and error paths, so the page context
			// taken from the factory is always handed back to it.
			if (_jspxFactory != null)
				_jspxFactory.releasePageContext(pageContext);
		}
	}
}
