/*
 * Renders an HTML form that lets the user pick one customer from a drop-down list. The form posts
 * to OrderEntryServlet with a hidden action of CustomerOrders. _jspService reads the Customer
 * objects placed in the request attribute CustomerList and writes the fixed markup from the static
 * char arrays, inserting dynamic values between them. The title, the label and the button text
 * come from Messages. The page context taken at the start is released in the finally block whether
 * rendering succeeds or fails.
 */
package cynovik;

import com.ibm.pvc.samples.orderentry.common.Customer;
import com.ibm.pvc.samples.orderentry.common.Messages;
import com.ibm.ws.jsp.runtime.HttpJspBase;
import com.ibm.ws.jsp.runtime.JspClassInformation;
import com.ibm.ws.jsp.runtime.WsSkipPageException;

import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.SkipPageException;

import org.apache.jasper.runtime.ProtectedFunctionMapper;

/**
 *
 * This page displays a form for choosing a customer whose orders are to be shown.
 * 
 */
public final class _selectcustomer extends HttpJspBase implements JspClassInformation
{
	/**
	 * Not assigned anywhere in this class, so getDependants returns null.
	 */
	static private String[] _jspx_dependants;
	public String[] getDependants() { return _jspx_dependants; }
	static private ProtectedFunctionMapper _jspx_fnmap_0= null;
	 static private String jsp_version = new String("unknown");
	 public String getVersionInformation() { return jsp_version; }
	 static private boolean debugClassFile = false;
	 public boolean isDebugClassFile() { return debugClassFile; }
	 
	 /**
	  * Fixed page text, split at each point where a dynamic value is inserted. The arrays are
	  * mostly written in numeric order, but _jspx_char_array_3 is written twice in a row and
	  * _jspx_char_array_9 is reused by both option branches.
	  */
	 private static final char[] _jspx_char_array_0 = "<!-- \r\n/*****************************************************************************\r\n * Licensed Materials - Property of IBM \r\n *\r\n * 5724-D48\r\n *\r\n * (C) Copyright IBM Corp. 2003, 2004   All Rights Reserved.\r\n *\r\n * US Government Users Restricted Rights - Use, duplication or disclosure\r\n * restricted by GSA ADP Schedule Contract with IBM Corp. \r\n ****************************************************************************/ -->".toCharArray();
	 private static final char[] _jspx_char_array_1 = "\r\n ".toCharArray();
	 private static final char[] _jspx_char_array_2 = "\r\n<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\r\n<HTML>\r\n<HEAD>\r\n\r\n".toCharArray();
	 private static final char[] _jspx_char_array_3 = "\r\n".toCharArray();
	 private static final char[] _jspx_char_array_4 = "\r\n\r\n".toCharArray();
	 private static final char[] _jspx_char_array_5 = "\r\n<META http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\r\n<meta http-equiv=\"Expires\" content=\"Wed, 01-Jan-2003 12:00:01 GMT\">\r\n<META name=\"GENERATOR\" content=\"IBM WebSphere Studio\">\r\n<META http-equiv=\"Content-Style-Type\" content=\"text/css\">\r\n<LINK href=\"theme/Master.css\" rel=\"stylesheet\"\r\n\ttype=\"text/css\">\r\n<TITLE>".toCharArray();
	 private static final char[] _jspx_char_array_6 = "</TITLE>\r\n</HEAD>\r\n<BODY>\r\n\r\n<center>\r\n<form action=\"OrderEntryServlet\" method=\"post\">\r\n<font size=+1><label for=\"customer\"><b>".toCharArray();
	 private static final char[] _jspx_char_array_7 = "</label></b></font><br><br>\r\n<select id=\"customer\" name=\"Customer\">\r\n".toCharArray();
	 /**
	  * Differs from _jspx_char_array_10 only by the selected attribute. Both are followed by the
	  * option number and then closed by _jspx_char_array_9.
	  */
	 private static final char[] _jspx_char_array_8 = "\t\t\t\r\n\t\t\t\t\t<option selected=\"selected\" value=\"".toCharArray();
	 private static final char[] _jspx_char_array_9 = "\">\r\n".toCharArray();
	 private static final char[] _jspx_char_array_10 = "\t\t\t\r\n\t\t\t\t\t<option value=\"".toCharArray();
	 private static final char[] _jspx_char_array_11 = "\r\n\t\t\t\t".toCharArray();
	 private static final char[] _jspx_char_array_12 = "\r\n\t\t\t\t</option>\r\n\t\t\t\t\t\r\n".toCharArray();
	 private static final char[] _jspx_char_array_13 = "\r\n</select>\r\n\r\n<br/><br/>\r\n<input type=hidden name=action value=\"CustomerOrders\" />\r\n<input type=\"submit\" id=\"Submit\" name=\"Submit\" value=\"".toCharArray();
	 private static final char[] _jspx_char_array_14 = "\" />\r\n</form><br>\r\n<img src=\"images/ibm.gif\" alt=\"ibm.gif\">\r\n</center>\r\n\r\n</BODY>\r\n</HTML>".toCharArray();
	 
	 public void _jspService(HttpServletRequest  request, HttpServletResponse  response)
	   throws java.io.IOException, ServletException
	 {
	   				
	   	JspFactory _jspxFactory=null;
	   	javax.servlet.jsp.PageContext pageContext=null;
	   	Object exception=null;
	   	Object page=this;
	   	JspWriter _jspx_out=null;

		try
		{
		    _jspxFactory = javax.servlet.jsp.JspFactory.getDefaultFactory(); 
			response.setContentType("text/html;charset=UTF-8");
			// Asks for a page context that takes part in a session, with an 8192-character buffer
			// and autoflush. The buffer is what lets the catch block discard output that was
			// already written.
			pageContext = _jspxFactory.getPageContext(this,request, response,null, true, 8192, true); 

			pageContext.getServletContext(); 
			pageContext.getServletConfig(); 
			pageContext.getSession();
			JspWriter out = pageContext.getOut(); 
			_jspx_out = out;

			out.write(_jspx_char_array_0);
			out.write(_jspx_char_array_1);
			out.write(_jspx_char_array_2);
			out.write(_jspx_char_array_3);
			out.write(_jspx_char_array_3);
			out.write(_jspx_char_array_4);
			// The caller must set CustomerList before this page runs, and every element is cast to
			// Customer. If the attribute is absent, vector is null and vector.size() below throws,
			// which sends control to the catch block.
			Vector vector = (Vector) request.getAttribute("CustomerList");
			out.write(_jspx_char_array_5);
			out.print(Messages.getString("SELECT_TITLE"));
			out.write(_jspx_char_array_6);
			// SELECT_TITLE is printed twice: first as the page TITLE, then here as the text of the
			// label bound to the select element.
			out.print(Messages.getString("SELECT_TITLE"));
			out.write(_jspx_char_array_7);

			// the first customer is preselected; option values are 1-based
			int size=vector.size();
			// With three customers the loop writes options with values 1, 2 and 3, and only the
			// first is marked selected. An empty list leaves the select with no options.
			for(int i=0; i<size; i++)
			{
				Customer customer1=(Customer)vector.elementAt(i);
			    if(i==0)
			    {
			
			out.write(_jspx_char_array_8);
			out.print(i+1);
			out.write(_jspx_char_array_9);
			    }else{
			
			out.write(_jspx_char_array_10);
			out.print(i+1);
			out.write(_jspx_char_array_9);
			}
			out.write(_jspx_char_array_11);
			out.print(customer1.getName());
			out.write(_jspx_char_array_12);
			}
			
			
			out.write(_jspx_char_array_13);
			out.print(Messages.getString("SELECT_OK"));
			out.write(_jspx_char_array_14);
		
		}
		catch(Throwable t)
		{	
			// SkipPageException means rendering was ended on purpose, so it is not reported. Any
			// other throwable discards the buffered output and is passed to handlePageException.
			if (!(t instanceof SkipPageException)){
				JspWriter out = _jspx_out;
				// A buffer size of 0 means an unbuffered writer, which holds nothing to clear.
				if (out != null && out.getBufferSize() != 0)
					out.clearBuffer();
				if (pageContext != null) pageContext.handlePageException(t);
			}
			else {
				if(t instanceof WsSkipPageException)
					((WsSkipPageException)t).printStackTraceIfTraceEnabled();
			}
		} finally {
		 	// Runs even after a failure. It is guarded because getDefaultFactory may not have been
		 	// reached when the exception was thrown.
		 	if( _jspxFactory!=null) _jspxFactory.releasePageContext(pageContext);
	   	}
	 }
}
