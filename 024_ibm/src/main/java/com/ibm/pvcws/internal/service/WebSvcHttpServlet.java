package com.ibm.pvcws.internal.service;

import com.ibm.pvcws.internal.jaxrpc.security.MessageContext;
import com.ibm.pvcws.internal.jaxrpc.soap.Message;
import com.ibm.pvcws.internal.jaxrpc.soap.sax.MessageContentHandler;
import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.internal.trace.Tracer;
import com.ibm.pvcws.internal.wsrf.UtilsSOAP;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.rpc.JAXRPCException;

import org.osgi.framework.ServiceReference;
import org.xml.sax.SAXException;

/**
 * This class handles the HTTP requests.
 * 
 */
public class WebSvcHttpServlet extends HttpServlet {
    private static final long serialVersionUID = -7265618465006841412L;
    
    // Reference to the web service server impl
    private WebSvcServerImpl svr;
    
    // reference to the UtilsSOAP class
    private UtilsSOAP utilsSOAP = null;
    
    // Referene to HttpServletResponse that needs to be send back as part of
    // the http.service response
    private HttpServletResponse res = null;
    
    /**
     * Never assigned in this class, so the server calls always get null.
     */
    private ServiceReference targetServiceReference = null;
    
    /**
     * Constructs the WebSvcHttpServlet.
     */
    public WebSvcHttpServlet() {      
        svr = WebSvcServerImpl.getInstance();
    }
    
    /**
     * Services HTTP request passed to the servlet.
     * @param req the HTTP request object
     * @param res the HTTP response object
     */
    protected void service(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException {
        Tracer.log(4, "WebSvcHttpServlet:Entering service method");

        this.setHttpServletResponse(res);
        
        InputStream is = req.getInputStream();
        OutputStream out = res.getOutputStream();
        String method = req.getRequestURI();

        String uriPrefix = null;
        if (req.getServerPort() != -1)
            uriPrefix = req.getScheme() + "://" + req.getServerName() + ':' + req.getServerPort() + '/';
        else
            uriPrefix = req.getScheme() + "://" + req.getServerName() + '/';


        // Read the request body
        //
        int len = req.getContentLength();
        // getContentLength is -1 when the length is unknown; such a body is read until the
        // stream ends.
        boolean toEnd = len < 0;
        if(len < 0) len = 0;
        // Starting capacity is capped at 8192 so a large Content-Length cannot allocate it all up
        // front.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(len, 8192));
        byte[] chunk = new byte[8192];
        
        int n;
        while((toEnd || len > 0) && (n=is.read(chunk, 0, toEnd ? chunk.length : Math.min(chunk.length, len))) > 0) {
            buffer.write(chunk, 0, n);
            if (!toEnd) len -= n;
        }
        // A stream that ends before Content-Length bytes leaves len above 0, and the request
        // fails.
        if (len != 0) throw new JAXRPCException(Messages.getString("4016"));
        byte[] content = buffer.toByteArray();

        if (req.getMethod().equals("GET")) {
            Tracer.log(4, "WebSvcHttpServlet:processing GET request");

            // Get the WSDL
            //
            String wsdl = svr.getWSDL(uriPrefix, method);

            if (wsdl == null) {
                res.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            // Write the WSDL to response stream
            //
            res.setContentType("text/xml; charset=utf-8");
            res.setHeader("Server", "WSTK/0.0 BT");

            // Remove any leading or trailing blank spaces. Some of the
            // WSDL utility classes add some spaces to the
            // beginning and end.
            out.write(wsdl.trim().getBytes("UTF8"));
            return;
        } else {
            // Service the SOAP request
            //
            byte[] data = null;
            /* instanciate the utility class UtilsSOAP */
            try {
	        	utilsSOAP = UtilsSOAP.getInstance();
	        	/* Instantiate the soapMsgContext for further use */
	        	this.utilsSOAP.createSOAPMessageContext();
	        	// Set the REQUEST_URI in soapMsgSrvcContx
	        	this.utilsSOAP.setSOAPMsgContextProperty("REQUEST_URI", method);
	        	// Set the HTTP Servlet Request object reference in soapMsgSrvcContx
	        	this.utilsSOAP.setSOAPMsgContextProperty("transport.http.servletRequest", req);
	        	this.utilsSOAP.setSOAPMsgContextProperty("SERVER_NAME", req.getServerName());
	        	this.utilsSOAP.setSOAPMsgContextProperty("REQUEST_URI_PREFIX", uriPrefix);
	        	             
	        	String styleInformation = utilsSOAP.getStyleInfo(); 
	        	/* add a property called WSDL_STYLE to message context and set its value to the style type */
	        	MessageContext messageContextInstance = MessageContext.getCurrentThreadsContext();
	        	messageContextInstance.setProperty("WSDL_STYLE", styleInformation);
	        	
	        	/* inform the MessageContext class about the handler service registrations */
	        	utilsSOAP.setHandlersList();

                     // The SOAPAction header is required in this style; without it, methodName is
                     // null and the NullPointerException ends in the fault path below.
                     if (styleInformation.equalsIgnoreCase("DOCUMENT_NON_WRAP_STYLE")) {
                 	    Logger.log(3, Messages.getString("10115"));
			    // Get the method name and add it to the MessageContext class so that it can be later retrieved during dispatch
			    String methodName = req.getHeader( "SOAPAction" );
                 	    // Keeps the text after the last '/' and drops any surrounding quotes:
                 	    // "\"urn:svc/getQuote\"" gives "getQuote".
                 	    int end = methodName.endsWith("\"") ? methodName.length() - 1 : methodName.length();
                 	    int begin = Math.max(methodName.lastIndexOf("/"), methodName.startsWith("\"") ? 0 : -1) + 1;
                 	    methodName = methodName.substring( Math.min(begin, end), end );
            	    	    Logger.log(3, Messages.getString("10116") + methodName);
			    messageContextInstance.setProperty("METHOD_NAME", methodName);
            	    }

		    // get parse the input request as a SOAP message
		    Message msg  = MessageContentHandler.parse(content, "UTF-8");

	            // reset the status code before passing control to process invocation
	            messageContextInstance.setProperty("OPERATION_STATUS_CODE", "");

		    data = svr.serviceWSRequest(targetServiceReference, msg).getEnvelope().toXMLString(false, false).trim().getBytes("UTF8");

	            // if set, get the current status code from the MessageContext
	            String statusCode = (String) messageContextInstance.getProperty("OPERATION_STATUS_CODE");
                     // A status code is applied only for styles other than non-wrapped document;
                     // an empty or non-numeric code keeps the default 200.
                     if (!styleInformation.equalsIgnoreCase("DOCUMENT_NON_WRAP_STYLE")) {
			    try {
                                // convert status code from string to int and set the return status code for SOAP over HTTP
	 	                res.setStatus(Integer.parseInt(statusCode));
			    } catch (NumberFormatException ex) {
			    	// if number format exception occurs, that means that it is a success message, so maintain 
				// the default 200 OK as the status code 
                            }
		     }		    	
                } catch (Exception ex) {
			    /* log the exception with log level as ERROR */
			    Logger.log(1, ex.getMessage(), ex);	
			    /* set the HTTPServlet response status to 500 (HTTP_INTERNAL_SERVER_ERROR) since 
				 it is the fault state flow */
                            res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                            try {
	          		data = svr.convertFaultToSOAP(targetServiceReference, ex).getEnvelope().toXMLString(false, false).trim().getBytes("UTF8");
	      		    } catch (SAXException e) {
	                        Logger.log(1, e.getMessage(), e);	
		       		// If the fault cannot be turned into SOAP, the response body is empty.
		       		data = "".getBytes();
             		    }
            	}
            	res.setContentType("text/xml; charset=utf-8");
            	res.setHeader("Server", "WSTK/0.0 BT");
            	out.write(data);
        }
        Tracer.log(4, "WebSvcHttpServlet:Exiting service method");
    }
    
    /**
     * Sets the HTTPResponse object
     * @param res the HTTPServletResponse object
     */
    private void setHttpServletResponse(HttpServletResponse res) {
    	this.res = res;
    }      

    public void setHttpServletResponseStatus(int httpStatusCode) {
    	this.res.setStatus(httpStatusCode);
    }    
}
