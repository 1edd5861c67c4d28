/*
 * Renders the new-order form for the customer held in the session. It writes fixed HTML fragments
 * kept in static char arrays in a set order, and between them it prints localized labels from
 * Messages and the customer's image name from a session attribute. The form posts to
 * OrderEntryServlet with hidden fields action=SubmitOrder and newOrder=true, plus Cans and Bottles
 * selects. Each fragment ends exactly where a dynamic value goes, so every write must stay paired
 * with the print that follows it. A failure clears buffered output and hands the error to the page
 * context, which is released in every case.
 */
package cynovik;

import com.ibm.pvc.samples.orderentry.common.Messages;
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

public final class _neworder extends HttpJspBase implements JspClassInformation {

	/**
	 * Reported to the container through getDependants.
	 */
	private static String []_jspx_dependants;

	public String[] getDependants() {
		return _jspx_dependants;
	}

//Version information
	private static String _jspx_classVersion = new String("unknown");

	/**
	 * Fixed at false, so isDebugClassFile reports false on every call.
	 */
	private static boolean _jspx_isDebugClassFile = false;

	@Override
	public String getVersionInformation() {

		return _jspx_classVersion;
	}

	@Override
	public boolean isDebugClassFile() {
		return _jspx_isDebugClassFile;
	}

	private static ProtectedFunctionMapper _jspx_fnmap;

	static {
		// No function mapper is installed, and this class never reads the field.
		_jspx_fnmap = null;
	}

	/**
	 * Each fragment is turned into a char array once, when the class loads, so each request writes
	 * the prepared characters without building strings.
	 */
	private static final char []  _jsp_string1;

	static {
		_jsp_string1 =  
"<!-- \r\n -->".toCharArray();
	}

	private static final char []  _jsp_string2;
	static {
		_jsp_string2 =  
"\r\n ".toCharArray();
	}

	private static final char []  _jsp_string3;
	static {
		// Opens the document with an XML declaration ahead of an HTML 4.01 Transitional doctype,
		// then starts the head.
		_jsp_string3 =  
"\r\n<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\r\n<HTML>\r\n<HEAD>\r\n\r\n".toCharArray();
	}

	private static final char []  _jsp_string4;
	static {
		// Ends with an open TITLE tag, which string5 closes after the NEWORDER_TITLE text is
		// printed.
		_jsp_string4 =  
"\r\n\r\n<META http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\r\n<meta http-equiv=\"Expires\" content=\"Wed, 01-Jan-2003 12:00:01 GMT\">\r\n<META name=\"GENERATOR\" content=\"IBM WebSphere Studio\">\r\n<META http-equiv=\"Content-Style-Type\" content=\"text/css\">\r\n<LINK href=\"theme/Master.css\" rel=\"stylesheet\"\r\n\ttype=\"text/css\">\r\n<TITLE>".toCharArray();
	}

	private static final char []  _jsp_string5;
	static {
		_jsp_string5 =  
"</TITLE>\r\n</HEAD>\r\n<BODY>\r\n\r\n<center>\r\n".toCharArray();
	}

	private static final char []  _jsp_string6;
	static {
		// Fragments 6 to 8 place the customer image name twice: after images/ in src, then as the
		// alt text. A bold heading opens after them.
		_jsp_string6 =  
"\t\t\r\n\t\t<img src=\"images/".toCharArray();
	}

	private static final char []  _jsp_string7;
	static {
		_jsp_string7 =  
"\" alt=\"".toCharArray();
	}

	private static final char []  _jsp_string8;
	static {
		_jsp_string8 =  
"\"><br><b>".toCharArray();
	}

	private static final char []  _jsp_string9;
	static {
		// Opens the form and the header row. The header cells are filled by NEWORDER_PRODUCT and
		// then NEWORDER_CASES, with string10 between them.
		_jsp_string9 =  
"</b><br>\r\n\r\n<form action=\"OrderEntryServlet\" method=\"post\">\r\n<input type=hidden name=action value=SubmitOrder />\r\n<input type=hidden name=newOrder value=true />\r\n\r\n<table rules=none cellpadding=2 cellspacing=1 border=0>\r\n  <tr bgcolor=#DDDDCC>\r\n    <th align=center>".toCharArray();
	}

	private static final char []  _jsp_string10;
	static {
		_jsp_string10 =  
"</th>\r\n    <th align=center>".toCharArray();
	}

	private static final char []  _jsp_string11;
	static {
		_jsp_string11 =  
"</th>\r\n  </tr>\r\n  <tr bgcolor=#EEEEDD>\r\n    <td align=left valign=top><label for=\"cans\">".toCharArray();
	}

	private static final char []  _jsp_string12;
	static {
		// The Cans select offers 0, 50, 100, 150, 200 and 250, with 0 preselected. A form
		// submitted without touching it therefore sends Cans=0.
		_jsp_string12 =  
"</label></td>\r\n    <td>\r\n      <select id=\"cans\" name=\"Cans\">\r\n \t\t\t\t<option selected=\"selected\" value=\"0\">0</option>\r\n\t\t\t\t<option value=\"50\">50</option>\r\n\t\t\t\t<option value=\"100\">100</option>\r\n\t\t\t\t<option value=\"150\">150</option>\r\n\t\t\t\t<option value=\"200\">200</option>\r\n\t\t\t\t<option value=\"250\">250</option>\r\n      </select>\r\n    </td>\r\n  </tr>\r\n  <tr bgcolor=#EEEEDD>\r\n    <td align=left valign=top><label for=\"bottles\">".toCharArray();
	}

	private static final char []  _jsp_string13;
	static {
		// The Bottles select uses the same six values and default. The fragment then closes the
		// table and stops inside the submit button's value attribute.
		_jsp_string13 =  
"</label></td>\r\n    <td>\r\n      <select id=\"bottles\" name=\"Bottles\">\r\n \t\t\t\t<option selected=\"selected\" value=\"0\">0</option>\r\n\t\t\t\t<option value=\"50\">50</option>\r\n\t\t\t\t<option value=\"100\">100</option>\r\n\t\t\t\t<option value=\"150\">150</option>\r\n\t\t\t\t<option value=\"200\">200</option>\r\n\t\t\t\t<option value=\"250\">250</option>\r\n      </select>\r\n    </td>\r\n  </tr>\r\n</table>\r\n\r\n<br>\r\n\r\n<table border=0>\r\n  <tr>\r\n    <td align=right>\r\n      <input type=\"submit\" name=\"Submit\" value=\"".toCharArray();
	}

	private static final char []  _jsp_string14;
	static {
		// Both buttons submit the same form. The receiver tells them apart by name, Submit or
		// CancelOrder, because a browser sends only the name of the button that was pressed.
		_jsp_string14 =  
"\" />\r\n    </td>\r\n    <td align=left>\r\n      <input type=\"submit\" name=\"CancelOrder\" value=\"".toCharArray();
	}

	private static final char []  _jsp_string15;
	static {
		_jsp_string15 =  
"\" />\r\n    </td>\r\n  </tr>\r\n</table>\r\n</form>\r\n\r\n\r\n</center>\r\n\r\n</BODY>\r\n</HTML>".toCharArray();
	}

	/**
	 * Builds the page context, writes the whole page through its buffered writer, and releases the
	 * context in finally.
	 */
	@Override
	public void _jspService(HttpServletRequest request, HttpServletResponse response)
				throws IOException, ServletException {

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
	        // Sets UTF-8 before any output, which matches the charset in the meta tag and the XML
	        // declaration written below.
	        response.setContentType("text/html;charset=UTF-8");
	         // The arguments mean no error page URL, a session is required, an 8192-character
	         // buffer, and autoflush enabled.
	         pageContext = _jspxFactory.getPageContext(this, request, response,
			null, true, 8192, true);
	        application = pageContext.getServletContext();
	        config = pageContext.getServletConfig();
	        session = pageContext.getSession();
	        out = pageContext.getOut();
	        // Keeps the original writer so the catch block clears the buffer of that same writer.
	        _jspx_out = out;


        out.write(_jsp_string1);
		out.write(_jsp_string2);
		out.write(_jsp_string3);
		out.write(_jsp_string4);
		out.print(  Messages.getString("NEWORDER_TITLE") );
	
		out.write(_jsp_string5);
		
 	// Each attribute is cast to String. A non-String value throws ClassCastException, which
 	// reaches the catch block below.
 	String customerId = (String)session.getAttribute("CustomerId");
 	String customerName = (String)session.getAttribute("CustomerName");
 	String customerImage = (String)session.getAttribute("CustomerImage");
 	
		out.write(_jsp_string6);
		out.print(  customerImage  );
		out.write(_jsp_string7);
		out.print( customerImage );
		out.write(_jsp_string8);
		out.print(  Messages.getString("NEWORDER_TITLE") );
		out.write(_jsp_string9);
		out.print(  Messages.getString("NEWORDER_PRODUCT") );
		out.write(_jsp_string10);
		out.print(  Messages.getString("NEWORDER_CASES") );
		out.write(_jsp_string11);
		out.print(  Messages.getString("COMMON_CANS") );
		out.write(_jsp_string12);
		out.print(  Messages.getString("COMMON_BOTTLES") );
		out.write(_jsp_string13);
		out.print(  Messages.getString("COMMON_SUBMIT") );
		out.write(_jsp_string14);
		out.print(  Messages.getString("NEWORDER_CANCEL") );
		out.write(_jsp_string15);
		
		
	}  catch (Throwable t) {
		// Any other Throwable discards the unsent buffered output and is passed to
		// handlePageException. A SkipPageException ends the page quietly, and the
		// WsSkipPageException subtype prints its stack trace only if tracing is enabled.
		if (!(t instanceof SkipPageException)){
			out = _jspx_out;
			// A buffer size of 0 means the writer is unbuffered, so there is nothing to clear.
			if (out != null && out.getBufferSize() != 0)
					out.clearBuffer();
			if (pageContext != null) pageContext.handlePageException(t);
		}
		else {
			if (t instanceof WsSkipPageException){
				((WsSkipPageException)t).printStackTraceIfTraceEnabled();
			}
		}
	} finally {
		// Runs on success and on failure alike, so the page context goes back to the factory after
		// every request.
		if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
	}
}
}
