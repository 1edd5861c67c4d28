package com.ibm.pvcws.proxy.wsj2me;

import com.ibm.pvcws.internal.util.soap.UtilsSOAP;
import com.ibm.pvcws.jaxrpc.encoding.PrimitiveSerializer;
import com.ibm.pvcws.jaxrpc.msg.MessageContext;
import com.ibm.pvcws.proxy.Logger;
import com.ibm.pvcws.proxy.WsosgiMessages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.rpc.JAXRPCException;

import org.osgi.framework.BundleContext;

/**
 * This class handles client connections established by a JSR-172 J2ME WS proxy. 
 *  It detects whether the HTTP request is to get the WSDL of a particular Web
 *  Service or to invoke a Web Service. For a GET request the WSDL is
 *  retrieved and sent back; otherwise the Web Service is invoked.
 */
public class WebSvcHttpServlet extends HttpServlet{
	
	WebSvcServer svr;
	WebSvcRegistry reg;
	Logger logger;
    
    private UtilsSOAP utilsSOAP = null;
	   
   /**
	* Constructor to intialize the WebServiceRegistry, WebSvcServer and Logger.
	* @param reg
	* @param logger
	* @param bc
	* @throws IOException
	*/
	public WebSvcHttpServlet(WebSvcRegistry reg, Logger logger,BundleContext bc) throws IOException
   	{

		this.reg = reg;
		svr = new WebSvcServer(reg, logger, bc);
		this.logger = logger;
   	}
	
	/**
	 * This method handles client connections established by a JSR-172 
	 *         J2ME WS proxy.
	 * @see javax.servlet.http.HttpServlet#service(HttpServletRequest, HttpServletResponse)
	 */
	protected void service (HttpServletRequest req, HttpServletResponse res) throws ServletException,IOException
	{
   		res.setHeader("IN_TIME", (new StringBuffer(String.valueOf(System.currentTimeMillis()))).toString());
		
		setHttpServletResponse(res); // setting http response as static
		
        // getting the inputstream
		InputStream is = req.getInputStream();
		
		// getting the outputstream
        OutputStream os = res.getOutputStream();
		
		// geting the request URI(i.e., the endpoint of the web service)
		String url = req.getRequestURI();
		
        // getting the prefix of the request URI.
       String prefix;       
 	       
       if(req.getServerPort() != -1) 
       {
        prefix = (new StringBuffer("http://")).append(req.getServerName()).append(':').append(req.getServerPort()).append('/').toString();                           
       } else
       { 
         prefix = (new StringBuffer("http://")).append(req.getServerName()).append('/').toString();                                     
       }      
		   	       
        // getting the body of the SOAP request
       int len;
       int rc;

       len = req.getContentLength();
       boolean toEnd = len < 0;
       if(len < 0)
       {
          len = 0;
       }
       // the body is collected as it arrives rather than allocated up front from the declared length
       ByteArrayOutputStream body = new ByteArrayOutputStream();
       byte[] chunk = new byte[4096];

       while((toEnd || len > 0) && (rc = is.read(chunk, 0, toEnd ? chunk.length : Math.min(len, chunk.length))) > 0) 
       {
          body.write(chunk, 0, rc);
          if (!toEnd) len -= rc;
       }
       byte[] buffer = body.toByteArray();

       if(len != 0) 
       {
          throw new JAXRPCException(WsosgiMessages.getString("WebSvcServer.no_HTTP_reply_body"));
       }
       
    // Process the request and give the SOAP response.        
       if (req.getMethod().equals("GET")) // check whether the request is GET
       {       
	       String httpResponse = null;
           logger.log(3, "service(): Request for WSDL generation.");
           httpResponse = reg.getWSDL(prefix,url); // get the WSDL from, WebSvcRegistry
		
	       if(httpResponse == null) 
           {
               logger.log(4,"service(): Error in processing the request.");
			   res.sendError(HttpServletResponse.SC_NOT_FOUND);
			   return;
		   }
		
		    // Set the content type and send the WSDL.
	         res.setContentType("text/xml; charset=utf-8");
		     res.setHeader("Server", "WSTK/0.0 BT");
		     os.write(httpResponse.trim().getBytes("UTF8"));
		     return;
		}
	
            byte[] replyBytes = (byte[])null;
            
            try
            {
             svr.setProperty(reg.getService(url), url );
//		 getting instance of UtilsSOAP class
               
                this.utilsSOAP = UtilsSOAP.getInstance();
//		  Creates SOAPMessageContext abstract class
                logger.log(4,"service(): Request for SOAPMessageContext creation.");
                this.utilsSOAP.createSOAPMessageContext();
       
//		  Setting BASIC Authorization information in MessageContext  
		
                logger.log(4,"service(): Request for setting Authorization Info In Message Context.");
                this.setAuthorizationInfoInMsgCtx(req);	
                
//		  store request uri in the soap message context
                logger.log(4,"service(): Request for setting SOAP message context property.");
                this.utilsSOAP.setSOAPMsgContextProperty("requestURI", url);
		 
              
//		  Checks whether WS used by client supports WS-ADDRESSING. Value of
//		  <wsa:Addressing> element present in WSDL is checked.
                logger.log(4,"service(): Request for checking WS-Addressing support.");
                boolean bln = this.utilsSOAP.checkForWSASupport(url);
		
//		  Setting WS-Addressing flag in message context
                logger.log(4,"service(): Request for setting WSA support flag in SOAPMessageContext.");
                this.utilsSOAP.setWSASupportINSMC(bln);
		
//		  setting all the handler class names in the message context
                logger.log(4,"service(): Request for setting handler specific information in msgCtx.");
                this.utilsSOAP.setHandlersList();
		
//		  Setting HttpServletRequest in MessageContext.
                logger.log(4,"service(): Request for setting HTTP request in SOAPMessageContext.");
                this.utilsSOAP.setSOAPMsgContextProperty("transport.http.servletRequest", req);
		
//		  setting operation name in message context.
                 utilsSOAP.setOperationNameInMsgCtx(req);
                
                 // get the WSDL style (DOC/WRAP, ..)
                 
                 logger.log(4,"service(): Request for getting WSDL style information.");
                 String style = utilsSOAP.getStyleInfo();
                                                       
                 
                 MessageContext m = MessageContext.getCurrentThreadsContext();
                 m.setProperty("WSDL_STYLE", style);
                 
               if (style.equalsIgnoreCase ("DOCUMENT_NON_WRAP_STYLE") )
               {
                  logger.log(3,"service(): WSDL style is DOCUMENT NON WRAP style.");
                  // method name is the last path segment of the quoted SOAPAction header
                  String nameSpace = req.getHeader ("SOAPAction");
                  int end = nameSpace.endsWith("\"") ? nameSpace.length() - 1 : nameSpace.length();
                  int i = Math.max(nameSpace.lastIndexOf("/"), nameSpace.startsWith("\"") ? 0 : -1);
                  String methodName = nameSpace.substring(Math.min(i+1, end), end);
                  logger.log(3,(new StringBuffer ("service(): method name is -")).append(methodName).toString());
                  m.setProperty("methodName", methodName );
                                 
                 
               }
                 logger.log(4,"service(): setCurrentThreadsContext");
                 MessageContext.setCurrentThreadsContext (m);
                 
                 
                  InvocableOperation[] iops;
                   
                  if (style.equalsIgnoreCase ("DOCUMENT_NON_WRAP_STYLE") )
                  {                  
                     iops = reg.getOperations(url);                 
                  } else // WRAPPED style
                  { 
                      logger.log(3, "service(): WSDL is DOCUMENT WRAP STYLE.");
                      iops = reg.getOperations(prefix, url);
                  }
                  
                  replyBytes = svr.serviceWSRequest(buffer, iops);
			
            }catch (Exception e)
            {
                logger.log(1, e.getMessage(), e );
                e.printStackTrace();
                res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return;
            }
                
            res.setHeader("OUT_TIME", (new StringBuffer(String.valueOf(System.currentTimeMillis()))).toString());

		
            os.write(replyBytes);
   	}
	
    // set HttpServletResponse object in the private static variable, for this request's thread
 	private void setHttpServletResponse(HttpServletResponse res)
 	{
 	 	 WebSvcHttpServlet.res.set(res);
 	}
    
    /**
     * Set a status value in the HTTPServletResponse object of the current request
     * 
     */
       
    private static ThreadLocal res = new ThreadLocal(); 
        
    public static void setHttpServletResponseStatus( int sc ) 
    {
	((HttpServletResponse) res.get()).setStatus(sc);	
    }
	
	/* (non-Javadoc)
	 * This method takes the authorization string from the request header and store it in the message context
	 */
	private void setAuthorizationInfoInMsgCtx(HttpServletRequest req)
	{
    	String authString;
		authString = req.getHeader("authorization");
        
		if (authString != null)
		{
            
            logger.log(4,"service(): Collecting Authorization details from the request header.");
			StringTokenizer st = new StringTokenizer(authString, " ");
			// skip the authorization scheme (Basic)
			st.nextToken();
						
			try 
        	{
				String encodedPasswd = st.nextToken();
				if (encodedPasswd != null)
				{
					String passWd = new String(PrimitiveSerializer.decode_base64(encodedPasswd.getBytes()));
					if (passWd != null)
					{
						StringTokenizer str = new StringTokenizer(passWd, ":");
						MessageContext msgCon = MessageContext.getCurrentThreadsContext();
						if (msgCon == null)
						{
							msgCon = MessageContext.getInstance();
						}
						msgCon.setProperty("javax.xml.rpc.security.auth.username", str.nextToken());
						msgCon.setProperty("javax.xml.rpc.security.auth.password", str.nextToken());
                        
                        logger.log(3,"service(): Authorization details are saved in the message context.");
						// Set the message context for the current thread
						MessageContext.setCurrentThreadsContext(msgCon);
						msgCon = MessageContext.getCurrentThreadsContext();
					}
				}
			}
			catch (Exception e)
			{
                logger.log(1, e.getMessage(), e);
                e.printStackTrace();
			}
		}
	}    
		
}
