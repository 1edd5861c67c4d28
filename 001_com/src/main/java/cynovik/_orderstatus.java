/*
 * Renders the order-status page for the session's customer. It reads the image and name from the
 * session and a Vector of Order objects from the request attribute CustomerOrders, then writes
 * static HTML fragments with localized text from Messages between them. With no orders it prints a
 * message naming the customer. Otherwise it writes a table with one row per order: id, cans,
 * bottles, and a status cell whose color marks the order's state. Three forms follow, posting
 * actions NewOrder, CustomerOrders and SelectCustomer to OrderEntryServlet. The request attribute
 * must be set before this page is invoked, because its size is read directly.
 */
package cynovik;

import com.ibm.pvc.samples.orderentry.common.Messages;
import com.ibm.pvc.samples.orderentry.common.Order;
import com.ibm.ws.jsp.runtime.HttpJspBase;
import com.ibm.ws.jsp.runtime.JspClassInformation;
import com.ibm.ws.jsp.runtime.WsSkipPageException;

import java.io.IOException;
import java.util.Vector;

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

public final class _orderstatus extends HttpJspBase implements JspClassInformation {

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
	 * Each fragment becomes a char array once, when the class loads. A fragment is written right
	 * before the value it surrounds, and several are reused by more than one write.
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
		_jsp_string3 =  
"\r\n<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\r\n<HTML>\r\n<HEAD>\r\n\r\n".toCharArray();
	}

	private static final char []  _jsp_string4;
	static {
		// A single line break written between the head-opening fragment and the meta tags; strings
		// 3, 4 and 5 are written back to back.
		_jsp_string4 =  
"\r\n".toCharArray();
	}

	private static final char []  _jsp_string5;
	static {
		// Ends with an open TITLE tag, which string6 closes after STATUS_TITLE is printed.
		_jsp_string5 =  
"\r\n\r\n<META http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\r\n<meta http-equiv=\"Expires\" content=\"Wed, 01-Jan-2003 12:00:01 GMT\">\r\n<META name=\"GENERATOR\" content=\"IBM WebSphere Studio\">\r\n<META http-equiv=\"Content-Style-Type\" content=\"text/css\">\r\n<LINK href=\"theme/Master.css\" rel=\"stylesheet\"\r\n\ttype=\"text/css\">\r\n<TITLE>".toCharArray();
	}

	private static final char []  _jsp_string6;
	static {
		_jsp_string6 =  
"</TITLE>\r\n</HEAD>\r\n<BODY>\r\n\r\n<center>\r\n\r\n".toCharArray();
	}

	private static final char []  _jsp_string7;
	static {
		// Fragments 7 to 9 place the customer image name twice: in src under images/, then as the
		// alt text. They end by opening a bold heading.
		_jsp_string7 =  
"\t\t\r\n\t\t\t<img src=\"images/".toCharArray();
	}

	private static final char []  _jsp_string8;
	static {
		_jsp_string8 =  
"\" alt=\"".toCharArray();
	}

	private static final char []  _jsp_string9;
	static {
		_jsp_string9 =  
"\"><br><b>".toCharArray();
	}

	private static final char []  _jsp_string10;
	static {
		_jsp_string10 =  
"</b><br>\r\n".toCharArray();
	}

	private static final char []  _jsp_string11;
	static {
		// Fragments 11 and 12 wrap the no-orders message. Only the empty-list branch writes them.
		_jsp_string11 =  
"\t\t\r\n\t\t\r\n\t\t\t<br>".toCharArray();
	}

	private static final char []  _jsp_string12;
	static {
		_jsp_string12 =  
"<br>\r\n".toCharArray();
	}

	private static final char []  _jsp_string13;
	static {
		// Opens the orders table and its first header cell.
		_jsp_string13 =  
"\t\t\r\n<br>\r\n<table rules=none border=0 cellpadding=2 cellspacing=1>\r\n<tr bgcolor=#DDDDCC>\r\n<th align=center>".toCharArray();
	}

	private static final char []  _jsp_string14;
	static {
		// Closes one header cell and opens the next. It is written three times to separate the
		// four labels: order, cans, bottles and status.
		_jsp_string14 =  
"</th>\r\n<th align=center>".toCharArray();
	}

	private static final char []  _jsp_string15;
	static {
		_jsp_string15 =  
"</th>\r\n</tr>\r\n".toCharArray();
	}

	private static final char []  _jsp_string16;
	static {
		// Starts a data row at the order-id cell.
		_jsp_string16 =  
"\t\t\t\r\n<tr bgcolor=#EEEEDD>\r\n<td align=center>".toCharArray();
	}

	private static final char []  _jsp_string17;
	static {
		// Reused twice: between the id and cans cells, then between the cans and bottles cells.
		_jsp_string17 =  
"</td>\r\n<td align=center>".toCharArray();
	}

	private static final char []  _jsp_string18;
	static {
		_jsp_string18 =  
"</td>\r\n".toCharArray();
	}

	private static final char []  _jsp_string19;
	static {
		// Green status cell, used for shipped orders.
		_jsp_string19 =  
"\t\t\t\t\r\n\t\t\t\t\t<td align=\"center\" bgcolor=GREEN>\r\n\t\t\t\t\t".toCharArray();
	}

	private static final char []  _jsp_string20;
	static {
		// Shared closer for all three colored status cells.
		_jsp_string20 =  
"\r\n\t\t\t\t\t</td>\r\n".toCharArray();
	}

	private static final char []  _jsp_string21;
	static {
		// Yellow status cell, used for confirmed orders.
		_jsp_string21 =  
"\t\t\t\t\r\n\t\t\t\t\t<td align=\"center\" bgcolor=YELLOW>\r\n\t\t\t\t\t".toCharArray();
	}

	private static final char []  _jsp_string22;
	static {
		// Orange status cell, used for every order that is neither shipped nor confirmed.
		_jsp_string22 =  
"\t\t\t\t\r\n\t\t\t\t\t<td align=\"center\" bgcolor=ORANGE>\r\n\t\t\t\t\t".toCharArray();
	}

	private static final char []  _jsp_string23;
	static {
		_jsp_string23 =  
"\t\t\t\t\r\n</tr>\r\n".toCharArray();
	}

	private static final char []  _jsp_string24;
	static {
		// Closes the table. Only the non-empty branch writes it, because only that branch opened
		// the table.
		_jsp_string24 =  
"\t\t\t\r\n</table>\r\n".toCharArray();
	}

	private static final char []  _jsp_string25;
	static {
		// Starts the NewOrder form. Its button label is cut off inside the value attribute, and
		// string26 starts with a space, so the label ends with one space.
		_jsp_string25 =  
"\r\n\r\n<br>\r\n\r\n<table border=0 cellpadding=0 cellspacing=5>\r\n  <tr>\r\n    <td align=right valign=bottom>\r\n      <form action=\"OrderEntryServlet\" name=\"NewOrder\" id=\"NewOrder\" method=\"post\">\r\n      <input type=\"submit\" name=\"Submit1\" id=\"Submit1\" value=\"".toCharArray();
	}

	private static final char []  _jsp_string26;
	static {
		_jsp_string26 =  
" \"/>\r\n      <input type=\"hidden\" name=\"action\" value=\"NewOrder\" />\r\n      </form>\r\n    </td>\r\n".toCharArray();
	}

	private static final char []  _jsp_string27;
	static {
		// Refresh form used when there are no orders. String28 marks its button disabled.
		_jsp_string27 =  
"\r\n\t\t<td align=left valign=bottom>\r\n\t\t\t<form action=\"OrderEntryServlet\" name=\"Refresh\" id=\"Refresh\" method=\"post\">\r\n\t\t    \t<input type=\"submit\" name=\"Submit3\" id=\"Submit3\" value=\"".toCharArray();
	}

	private static final char []  _jsp_string28;
	static {
		_jsp_string28 =  
" \" disabled/>\r\n\t\t      \t<input type=\"hidden\" name=\"action\" value=\"CustomerOrders\" />\r\n\t\t\t</form>\r\n\t    </td>\r\n".toCharArray();
	}

	private static final char []  _jsp_string29;
	static {
		// Refresh form used when orders exist. Its button is enabled, and apart from whitespace it
		// is otherwise identical to the disabled variant.
		_jsp_string29 =  
"\r\n\t    <td align=left valign=bottom>\r\n\t    \t<form action=\"OrderEntryServlet\" name=\"Refresh\" id=\"Refresh\" method=\"post\">\r\n\t      \t\t<input type=\"submit\" name=\"Submit3\" id=\"Submit3\" value=\"".toCharArray();
	}

	private static final char []  _jsp_string30;
	static {
		_jsp_string30 =  
" \" />\r\n\t      \t\t<input type=\"hidden\" name=\"action\" value=\"CustomerOrders\" />\r\n\t      \t</form>\r\n\t    </td>\r\n".toCharArray();
	}

	private static final char []  _jsp_string31;
	static {
		// A second row spans both columns and holds the Customers form, whose action is
		// SelectCustomer.
		_jsp_string31 =  
"\r\n  </tr>\r\n  <tr>\r\n    <td colspan=2 align=center valign=top>\r\n      <form action=\"OrderEntryServlet\" name=\"Customers\" id=\"Customers\" method=\"post\">\r\n      <input type=\"submit\" name=\"Submit2\" id=\"Submit2\" value=\"".toCharArray();
	}

	private static final char []  _jsp_string32;
	static {
		_jsp_string32 =  
" \" />\r\n      <input type=\"hidden\" name=\"action\" value=\"SelectCustomer\" />\r\n      </form>\r\n    </td>    \r\n  </tr>\r\n</table>\r\n\r\n</center>\r\n\t\t\t\t\t\t\r\n</BODY>\r\n</HTML>\r\n".toCharArray();
	}

	/**
	 * Writes the full page for one request and releases the page context in finally.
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
		out.write(_jsp_string5);
		out.print(  Messages.getString("STATUS_TITLE") );
		out.write(_jsp_string6);
		
 	String customerId = (String)session.getAttribute("CustomerId");
 	String customerName = (String)session.getAttribute("CustomerName");
 	String customerImage = (String)session.getAttribute("CustomerImage");
 	// Read from the request rather than the session, so the list applies to this request only. The
 	// Vector is raw, and its elements are cast one at a time in the loop.
 	Vector customerOrders = (Vector)request.getAttribute("CustomerOrders");
	
		out.write(_jsp_string7);
		out.print(  customerImage  );
		out.write(_jsp_string8);
		out.print( customerImage );
		out.write(_jsp_string9);
		out.print(  Messages.getString("STATUS_TITLE") );
		out.write(_jsp_string10);

// An empty list prints STATUS_NO_ORDERS, formatted with the customer's name, in place of the
// table.
if  ( customerOrders.size()  == 0 ) { 
	
		out.write(_jsp_string11);
		out.print(  Messages.getString("STATUS_NO_ORDERS", customerName) );
		out.write(_jsp_string12);
 } else {
	
		out.write(_jsp_string13);
		out.print(  Messages.getString("STATUS_ORDER") );
		out.write(_jsp_string14);
		out.print(  Messages.getString("COMMON_CANS") );
		out.write(_jsp_string14);
		out.print(  Messages.getString("COMMON_BOTTLES") );
		out.write(_jsp_string14);
		out.print(  Messages.getString("STATUS_STATUS") );
		out.write(_jsp_string15);

	// The size is read once and the elements are fetched by index, from 0 to size-1.
	int size = customerOrders.size();
	for (int i = 0;i < size;i++) {
		// An element that is not an Order throws ClassCastException, which the catch block passes
		// to handlePageException.
		Order order = (Order)customerOrders.elementAt(i);
        
		
		out.write(_jsp_string16);
		out.print(  order.getOrderId() );
		out.write(_jsp_string17);
		out.print(  order.getCansOrdered() );
		out.write(_jsp_string17);
		out.print(  order.getBottlesOrdered() );
		out.write(_jsp_string18);
		

        // Shipped is tested before confirmed, so an order that reports both shows as shipped in
        // green. An order that reports neither shows as queued in orange.
        if ( order.isShippedStatus() ) { 
			out.write(_jsp_string19);
			out.print(  Messages.getString("STATUS_SHIPPED") );
			out.write(_jsp_string20);

        } else if  ( order.isConfirmedStatus() ) {
			out.write(_jsp_string21);
			out.print(  Messages.getString("STATUS_CONFIRMED") );
			out.write(_jsp_string20);

        } else   {
			out.write(_jsp_string22);
			out.print(  Messages.getString("STATUS_QUEUED") );
			out.write(_jsp_string20);

        } 
        
		out.write(_jsp_string23);

	}


		out.write(_jsp_string24);
 } 

		out.write(_jsp_string25);
		out.print(  Messages.getString("COMMON_NEW_ORDER") );
		out.write(_jsp_string26);

	// Repeats the emptiness test to pick the refresh button. Zero orders gives the disabled
	// variant; one or more gives the enabled one.
	if ( customerOrders.size() == 0 ) {
	
		out.write(_jsp_string27);
		out.print(  Messages.getString("STATUS_REFRESH") );
		out.write(_jsp_string28);
	} else {
		
		out.write(_jsp_string29);
		out.print(  Messages.getString("STATUS_REFRESH") );
		out.write(_jsp_string30);
	}
		out.write(_jsp_string31);
		out.print(  Messages.getString("STATUS_CUSTOMERS") );
		out.write(_jsp_string32);
		
		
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
