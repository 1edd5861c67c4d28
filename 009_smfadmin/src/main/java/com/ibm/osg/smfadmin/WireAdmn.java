/*
 * Renders an HTML page that lists the wires known to the WireAdmin service held by the admin
 * bundle. doGet sets the content type, then runs processGet inside a privileged block. It passes
 * I/O and servlet exceptions back to the container and only logs the others. processGet writes the
 * page header and looks up each wire's producer and consumer services by PID through the bundle
 * context. It then adds one table row per wire, with the wire's properties in a nested table, and
 * closes the page. Text taken from wire properties and service data is escaped by escapeHTML
 * before it goes into the HTML.
 */
package com.ibm.osg.smfadmin;

import com.ibm.pvc.msg.MessageFormat;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.wireadmin.Wire;

/**
 * WireAdmn implements an HTTP servlet to administer the framework's wire
 * management facility (Wires).
 * 
 */
public class WireAdmn extends HttpServlet
{
  /**
   * Gives processGet the WireAdmin service, the bundle context and the owner object for message
   * lookup; it is set only by the constructor.
   */
  SMFAdminBundle adminBundle=null;

  /**
   * WireAdmn constructor. The SMFAdminBundle is maintained by WireAdmn.
   * 
   * @param b SMFAdminBundle
   */
  WireAdmn(SMFAdminBundle b)
  {

    adminBundle=b;
  }

  /**
   * doGet responds to HTTP GET requests received by the servlet.
   * 
   * @param req HttpServletRequest
   * @param res HttpServletResponse
   */
  public void doGet(final HttpServletRequest req,
                    final HttpServletResponse res)
      throws IOException, ServletException
  {

    res.setContentType("text/html;charset=utf-8");
    
    try {
      try {
        AccessController.doPrivileged(new PrivilegedExceptionAction() {
          public Object run() throws Exception {
            processGet(req,res);
            return null;
          }
        });
      } catch (PrivilegedActionException x) {
        // Unwraps the checked exception thrown inside run so that the catches below can sort it by
        // its real type.
        throw x.getException();
      }
    } catch (IOException x) {
	throw (x);
    } catch (ServletException x) {
	throw (x);
    } catch (Exception x) {
      // any other exception is only logged
      SMFAdminBundle.logError("Exception in WireAdmin page",x);
    }

  }

  public void processGet(HttpServletRequest request,
		         HttpServletResponse response) throws IOException, ServletException {
    PrintWriter out;
    Utils.setHeader(response);

    out=response.getWriter();
    // Utils caches the MessageFormat in the HTTP session, so the locale is taken from the
    // Accept-Language header of the session's first request only.
    MessageFormat resource=Utils.getMessageFormat(request,adminBundle);
    String heading=resource.getString("WIRE_HEADING");
    String subtitle=resource.getString("WIRE_ADMIN_HEADING");

    // Check if WireAdmin service is available
    if (adminBundle.wireAdmin==null) {
      // Without a WireAdmin service, the page shows only the error text and closes; no table is
      // built.
      Utils.writeTitle(out,"",resource.getString("WIRE_ERROR"),heading,subtitle,resource);
      Utils.closePage(out,resource);
      return;
    }

    // *** Otherwise show wires.

    Utils.writeTitle(out,"","",heading,subtitle,resource);
    HTMLTable table=new HTMLTable(1,true,resource.getString("WIRE_TABLE_SUMMARY"),"wireadmin");
    table.createHeading(new String[] { resource.getString("WIRE_PID"),resource.getString("WIRE_PRODUCER_SERVICE"),resource.getString("WIRE_CONSUMER_SERVICE"),resource.getString("WIRE_CONNECTED"),resource.getString("WIRE_PROPERTIES") });
    // Get data of Wiring service
    Wire[] wires=null;
    try {
      // A null filter asks for every wire; a failure is logged and leaves wires null, which takes
      // the WIRE_ERROR1 branch below.
      wires=adminBundle.wireAdmin.getWires(null);
    } catch (Throwable err) {
      SMFAdminBundle.logError("Exception while get Wires from the WireAdmin",err);
    }

    if (wires!=null) {
      for (int i=0;i<wires.length;i++) {
        // Get properties of Wire
        Dictionary p=wires[i].getProperties();

        // Get PIDs of producer and consumer
        String producer=(String)p.get("wireadmin.producer.pid");
        String consumer=(String)p.get("wireadmin.consumer.pid");

        //
        // A Producer or Consumer does not need to be registered as a service
        //

        ServiceReference[] ref=null;
        String producerName="";
        String producerId="";
        String producerLocation="";
        String consumerName="";
        String consumerId="";
        String consumerLocation="";
        try {
          // Only the first matching reference is used; with no match ref stays null and the
          // producer cells stay empty, so the row shows WIRE_NO_PRODUCER instead of a link.
          ref=adminBundle.bc.getServiceReferences(null,"(service.pid="+producer+")");
        } catch (InvalidSyntaxException ise) {
          // an unusable PID is treated as not registered
        }
        if (ref!=null) {
          producerName=escapeHTML(ServiceMain.fillServiceClass(ref[0]).toString());
          producerLocation=" ("+escapeHTML(ref[0].getBundle().getLocation())+")";
          // The framework sets service.id as a Long, and it becomes the id parameter of the
          // servicedetail link.
          producerId=((Long)ref[0].getProperty("service.id")).toString();
        }
        try {
          // The consumer lookup reuses ref, so a null result here again leaves the consumer fields
          // empty.
          ref=adminBundle.bc.getServiceReferences(null,"(service.pid="+consumer+")");
        } catch (InvalidSyntaxException ise) {
          // an unusable PID is treated as not registered
        }
        if (ref!=null) {
          consumerName=escapeHTML(ServiceMain.fillServiceClass(ref[0]).toString());
          consumerLocation=" ("+escapeHTML(ref[0].getBundle().getLocation())+")";
          consumerId=((Long)ref[0].getProperty("service.id")).toString();
        }

        // Get wire PID
        String wireP=(String)p.get("wireadmin.pid");

        // Get if connected
        StringBuffer con=new StringBuffer() ;
        con.append("<img src=\"/staticcontent");
        // The status image follows isConnected: installed.gif when disconnected, running.gif when
        // connected, each with a localized alt text.
        if (!wires[i].isConnected()) {
          con.append("/installed.gif\" alt=\""+resource.getString("WIRE_NOT_CONNECTED")+"\">");
        } else
          con.append("/running.gif\" alt=\""+resource.getString("WIRE_CONNECTED")+"\">");

        // Make table with all wire properties
        HTMLTable tab=new HTMLTable(0,"non-data");
        Vector vec=new Vector();
        // Keys are added through the Sorter, which was built on vec, and are then read back from
        // vec in its order.
        Sorter sorter=new Sorter(vec);
        Enumeration keys=p.keys();
        while(keys.hasMoreElements()) {
          String key=(String)keys.nextElement();
          // wireadmin.pid is left out here because it already fills the first column.
          if (!key.equals("wireadmin.pid")) {
		sorter.add(key);
          }
        }
	int vecsize = vec.size();
	for(int j=0; j<vecsize; j++){
		String key = (String) vec.get(j);
          // Property values of any type are shown as text; object arrays list their elements.
          Object v=p.get(key);
          // An array value prints its elements, e.g. {"a","b"} becomes "[a, b]"; a null value
          // becomes "null".
          String value=(v instanceof Object[]) ? Arrays.asList((Object[])v).toString() : String.valueOf(v);
          tab.createRow(new String[] { escapeHTML(key),":",escapeHTML(value)});
        }
        // Add wire information to table
        table.createRow(new String[] { escapeHTML(wireP),(!Utils.isEmptyString(producerName) ? "<A href=\"/servicemain?servicedetail&id="+producerId+"\">"+producerName+"</A>"+producerLocation : resource.getString("WIRE_NO_PRODUCER")),(!Utils.isEmptyString(consumerName) ? "<A href=\"/servicemain?servicedetail&id="+consumerId+"\">"+consumerName+"</A>"+consumerLocation : resource.getString("WIRE_NO_CONSUMER")),con.toString(),tab.construct()}
        );
      }

      out.print(table.construct());

    } else {
      out.print(resource.getString("WIRE_ERROR1"));
    }

    out.print("<BR>");
    Utils.closePage(out,resource);
  }

  /**
   * Escapes the five HTML-special characters one at a time and returns null for null input. For
   * example, a<b&"c" becomes a&lt;b&amp;&quot;c&quot;, and existing entities are escaped again, so
   * &lt; becomes &amp;lt;.
   */
  private static String escapeHTML(String s) {
    if (s==null) {
      return null;
    }
    StringBuffer sb=new StringBuffer(s.length());
    for (int i=0;i<s.length();i++) {
      char c=s.charAt(i);
      switch (c) {
      case '<': sb.append("&lt;"); break;
      case '>': sb.append("&gt;"); break;
      case '&': sb.append("&amp;"); break;
      case '"': sb.append("&quot;"); break;
      case '\'': sb.append("&#39;"); break;
      default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
