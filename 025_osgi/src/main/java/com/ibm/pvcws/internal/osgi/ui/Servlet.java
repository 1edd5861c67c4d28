package com.ibm.pvcws.internal.osgi.ui;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;

/**
 * Dispatches on the path below the registration alias to one Frame per page. argHash and
 * wsdlUriList are the objects held in the activator's state, so changes made by pages persist
 * across requests and are written out when the bundle stops.
 */
public class Servlet extends HttpServlet {
	       
        BundleContext context = null;
       
        // objects to register bundles from
        Hashtable argHash = null;
        Vector wsdlUriList = null;
        Hashtable properties = null;
       
        public Servlet(BundleContext context, Hashtable args, Vector wsdls) {
			this.context = context;
			this.argHash = args;
			this.wsdlUriList = wsdls;
			this.properties = new Hashtable();
        }

       
        /**
         * POST is handled exactly like GET, so forms may use either method.
         */
        public void doPost(
            HttpServletRequest req,
            HttpServletResponse resp)
            throws ServletException, IOException {
           
            doGet(req, resp);
           
        }
         
        public void doGet(HttpServletRequest req,HttpServletResponse resp) throws ServletException, IOException {
		 
            // find the encoding
            String enc = req.getCharacterEncoding();
            // Falls back to ISO-8859-1 when the request names no usable encoding. This encoding is
            // used to decode parameters; the response is always declared as UTF-8.
            if (enc == null || enc.equals("null") || enc.equals("*"))
                enc = "ISO-8859-1";
               
            // set the encoding
            resp.setContentType( "text/html;charset=utf-8" );    
           
            // get the writer
            PrintWriter out = resp.getWriter();
           
            // get the path
            String path;
            {
                // getPathInfo is null when the alias itself is requested, for example "/wsman".
                // That case is treated like "/" and "/index".
                String temp = req.getPathInfo();
                if (temp == null) {
                    path = "";
                } else {
                    path = temp;
                }
            }
           
            // process the frame we need to
            Frame frame;
      
            if (path.compareTo("") == 0 || path.compareTo("/") == 0 ||
               path.compareTo("/index") == 0) {
               
                // it's the index
                frame = new Index();
           
            } else if (path.compareTo("/consume") == 0) {
              
                // it's a consume, with the options of its own form only
                frame = new Consume(wsdlUriList);
           
            } else if (path.compareTo("/test") == 0) {
           
                // it's a test
                frame = new Test(argHash);
           
            } else if (path.compareTo("/list") == 0) {
              
                // it's a list of services
                frame = new List();
           
            } else if (path.compareTo("/exposedlist") == 0) {
             
                // it's a list exposed items
                frame = new ExposedList();
           
            } else if (path.compareTo("/expose") == 0) {

                // it's an expose item
                frame = new Expose();
           
            } else if (path.compareTo("/doexpose") == 0) {
               
                // it's an action for the expose item
                frame = new ExposeAction();
           
            } else{
               
                // it's not valid request
                class ErrorPage extends Frame {
                   
                    /**
                     * Any path not matched above gets this page.
                     */
                    ErrorPage() {}
                   
                    public Hashtable content() {
                        addContent("<b>" + 
                                WSOSGiMessages.getString("Servlet.Invalid_Request") + 
                                "</b>");
                       
                        return null;
                    }   
                   
                }
               
                frame = new ErrorPage();
                frame.setTitle(WSOSGiMessages.getString("Servlet.WSOSGi__Invalid_request."));
            }
           
            // set the other parameters of the frame
            frame.setEncoding(enc);
            // These must all be set before run(), because content() in pages such as List reads
            // the context.
            frame.setServer(req.getServerName());
            frame.setPort(req.getServerPort());
            frame.setContext(context);
            frame.setWriter(out);
           
            // use the menu bar as the header
            Frame h = new Toolbar();
            // The toolbar is rendered as its own frame, and only its body is used as this page's
            // header.
            h.content();
            frame.setHeader(h.body());
           
            // set the all the parameters
            Enumeration e = req.getParameterNames();
            while (e.hasMoreElements()) {
                String pname = (String)e.nextElement();
                // Every value of a repeated parameter is passed, together with the encoding used
                // to decode it.
                frame.setParam(pname, req.getParameterValues(pname), enc);
            }
           
            // run the frame and get any properties
            Hashtable prop = frame.run();
            // Only a non-null result replaces the stored properties. Every frame shown here
            // returns null.
            if (prop != null) {
                properties = prop;
            }
           
            // flush the buffer
            out.close();
           
        }
       
       
}
