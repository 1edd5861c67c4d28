/*
 * Decides how to serve the entry page. A request with a noscript parameter, and any request that
 * RequestData flags as neither bot nor advanced UI, is forwarded to /basic/index.jsp, and advanced
 * UI requests go to /advanced/index.jsp. Requests flagged as a bot get a minimal HTML page built
 * here, with the window title from LayoutData and links written by TocData. Failures other than
 * skip-page exceptions go to /advanced/err.jsp through the page context.
 */
package cynovik;

import com.ibm.ws.jsp.runtime.HttpJspBase;
import com.ibm.ws.jsp.runtime.JspClassInformation;
import com.ibm.ws.jsp.runtime.WsSkipPageException;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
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
import org.eclipse.help.internal.webapp.data.LayoutData;
import org.eclipse.help.internal.webapp.data.RequestData;
import org.eclipse.help.internal.webapp.data.TocData;

public final class _index extends HttpJspBase implements JspClassInformation {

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

	private static final char _jsp_string1[] = "\n"
			.toCharArray();

	private static final char _jsp_string2[] = "\n<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n<html>\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n<title>"
			.toCharArray();

	private static final char _jsp_string3[] = "</title>\n</head>\n<body>\n"
			.toCharArray();

	private static final char _jsp_string4[] = "\n</body>\n</html>\t\n"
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
					.setContentType("text/html; charset=UTF-8");
			// /advanced/err.jsp is registered as the error page, so handlePageException in the
			// catch block hands failures to it.
			pageContext = _jspxFactory
					.getPageContext(
							this,
							request,
							response,
							"/advanced/err.jsp",
							true,
							8192,
							true);

			application = pageContext.getServletContext();
			config = pageContext.getServletConfig();
			session = pageContext.getSession();
			out = pageContext.getOut();
			_jspx_out = out;

			out.write(_jsp_string1);
			out.write(_jsp_string1);
			
	// The encoding must be set before any parameter is read, here the noscript check, or the
	// container may already have decoded the parameters with another charset.
	request.setCharacterEncoding("UTF-8");

	//if user choose not to enable browser's javascript, use basic ui
	if (request.getParameter("noscript")!= null) {
	    // Only the presence of noscript matters, so an empty value also selects the basic page.
	    RequestDispatcher rd = request.getRequestDispatcher("/basic/index.jsp");
	    rd.forward(request, response);
		// Returning right after the forward keeps the rest of this page from writing anything, and
		// the finally block still releases the page context.
		return;
	}
	// RequestData is built from the same application, request and response, and its isBot and
	// isAdvancedUI results choose between the three branches below.
	RequestData requestData = new RequestData(application, request, response);
	if (requestData.isBot()) {
	    
	    // TocData and LayoutData are only created on the bot path, where the page is rendered here
	    // instead of being forwarded.
	    TocData tocData = new TocData(application, request, response);
	    LayoutData lData = new LayoutData(application, request, response);
	    
				out
						.write(_jsp_string2);
				out.print(lData.getWindowTitle());
				out
						.write(_jsp_string3);
							
	  // TocData writes its links straight into the page writer, between the body opener in string3
	  // and the closing tags in string4.
	  tocData.generateLinks(out);
	    
	    out
						.write(_jsp_string4);
			
	} else if (requestData.isAdvancedUI()) {
	    RequestDispatcher rd = request.getRequestDispatcher("/advanced/index.jsp");
	    rd.forward(request, response);
	} else {
	    RequestDispatcher rd = request.getRequestDispatcher("/basic/index.jsp");
	    rd.forward(request, response);
	}
	
			out.write(_jsp_string1);
		} catch (Throwable t) {

			// Same handling as the other pages, except that handlePageException has a registered
			// error page to dispatch to.
			if (t instanceof SkipPageException) {
				if (t instanceof WsSkipPageException) {
					((WsSkipPageException) t).printStackTraceIfTraceEnabled();
				}
				;
			} else {

				if (out != null && out.getBufferSize() != 0)
					out.clearBuffer();
				if (pageContext != null)
					pageContext.handlePageException(t);
			}

		} finally {

			if (_jspxFactory != null)
				_jspxFactory.releasePageContext(pageContext);
		}
	}
}
