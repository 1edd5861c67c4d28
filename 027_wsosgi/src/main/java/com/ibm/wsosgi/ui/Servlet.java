/*
 * Routes each request by its extra path to a Frame page, gives that page the request encoding,
 * server name, bundle context, writer, a Toolbar header and every request parameter, then runs it.
 * The argHash table and wsdlUriList vector arrive through the constructor and go to the pages that
 * use them. The properties table is replaced by any non-null table a page's run returns, and it is
 * passed to later WSSConfig or Consume pages, so it carries settings across requests.
 */
package com.ibm.wsosgi.ui;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;

public class Servlet extends HttpServlet {
  BundleContext context = null;
  Hashtable argHash;
  Vector wsdlUriList;
  Hashtable properties = null;

  /**
   * The table and vector are stored, not copied, so entries that pages such as Test add end up in
   * the state the activator saves at stop.
   */
  public Servlet(BundleContext c, Hashtable h, Vector v)
  {
    context = c;
    argHash = h;
    wsdlUriList = v;
    properties = new Hashtable();
  }

  public void doPost( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException {
    doGet(req, resp);
  }

  public void doGet( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException {
    String encoding = req.getCharacterEncoding();
    // A missing encoding, the literal text "null" or "*" fall back to ISO-8859-1; the chosen value
    // goes to the page and to setParam for every parameter.
    if (encoding == null || encoding.equals("null") || encoding.equals("*")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      encoding = "ISO-8859-1"; //$NON-NLS-1$
    resp.setContentType( "text/html;charset=utf-8" ); //$NON-NLS-1$
    PrintWriter out = resp.getWriter();

    Frame frame;

    // Path info is the part after the servlet's alias, so with the default alias a request for
    // /wsman/list gives "/list"; a null path becomes "/" and shows Index.
    String url = req.getPathInfo();
    if (url == null)
      url = "/"; //$NON-NLS-1$

    if (url.compareTo( "/" ) == 0) //$NON-NLS-1$
      frame = new Index();
    else if (url.compareTo( "/index" ) == 0) //$NON-NLS-1$
      frame = new Index();
    else if (url.compareTo( "/wssconfig" ) == 0) //$NON-NLS-1$
      frame = new WSSConfig(properties);
    else if (url.compareTo( "/consume" ) == 0) //$NON-NLS-1$
      frame = new Consume(wsdlUriList, properties);
    else if (url.compareTo( "/test" ) == 0) //$NON-NLS-1$
      frame = new Test(argHash);
    else if (url.compareTo( "/list" ) == 0) //$NON-NLS-1$
      frame = new List();
    else if (url.compareTo( "/exposedlist" ) == 0) //$NON-NLS-1$
      frame = new ExposedList();
    else if (url.compareTo( "/expose" ) == 0) //$NON-NLS-1$
      frame = new Expose();
    else if (url.compareTo( "/doexpose" ) == 0) //$NON-NLS-1$
      frame = new com.ibm.wsosgi.ui.ExposeAction();		
    else {
      // Any unmatched path gets this page, which writes one message and returns null, so
      // properties stays unchanged.
      class ErrorPage extends Frame {
        public Hashtable content()
        {
           addContent( "<b>" + WSOSGiMessages.getString("Servlet.Invalid_Request") + "</b>" ); //$NON-NLS-1$ //$NON-NLS-2$
           return null;
        }
      }
      ;
      frame = new ErrorPage();
      frame.setTitle(WSOSGiMessages.getString("Servlet.WSOSGi__Invalid_request.")); //$NON-NLS-1$
    }

    frame.setEncoding(encoding);
    frame.setServer(req.getServerName());
    frame.setContext(context);
    frame.setWriter(out);

    Frame tbar = new Toolbar();
    tbar.content();
    frame.setHeader(tbar.body());

    for (Enumeration e = req.getParameterNames() ;e.hasMoreElements() ; ) {
      String name = (String)e.nextElement();
      String values[] = req.getParameterValues(name);
      frame.setParam(name, values, encoding);
    }

    // A null result keeps the previous properties for later requests.
    Hashtable p = frame.run();
    if (p != null) {
      properties = p;
    }

    out.close();
  }
}
