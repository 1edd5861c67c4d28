package com.ibm.pvcws.internal.util.soap;

import com.ibm.pvcws.jaxrpc.msg.MessageContext;
import com.ibm.pvcws.proxy.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Resolves the OSGi service behind a "/ws/pid/..." or "/ws/sid/..." request path and copies its
 * properties into the thread's MessageContext.
 */
public class UtilsSOAP {
	private static UtilsSOAP utilsSOAP = null;
	private Logger logger = null;
	private BundleContext bundleContext = null;
	final static String prefix = "/ws/";
    final static int prefixLen = prefix.length();
    final static String pidPrefix = "pid/";
    /**
     * Offsets into the full URL: "/ws/" is 4 chars, so pid and sid values start at index 8.
     */
    final static int pidPrefixLen = prefixLen + pidPrefix.length();
    final static String sidPrefix = "sid/";
    final static int sidPrefixLen = prefixLen + sidPrefix.length();
    public final static String WSDL_PROPERTY = "com.ibm.pvcws.wsdl";
	
	
	private UtilsSOAP (BundleContext _context, Logger logger) {
		this.bundleContext = _context;
		this.logger = logger;
	}
	/**
	 * return the singleton instance of UtilsSOAP.
	 * @return singelton UtilsSOAP
	 */
	public static UtilsSOAP getInstance () {
		return utilsSOAP;
	}
	
	/**
	 * Creates a singleton UtilsSOAP instance based on the bundleContext provided.
	 * @param _context - BundleContext.
	 * @param logger - Logger.
	 * @return singleton UtilsSOAP
	 */
	public static UtilsSOAP getInstance (BundleContext _context, Logger logger) {
		if (utilsSOAP == null) {
			utilsSOAP = new UtilsSOAP (_context, logger);
		}
		return utilsSOAP;
	}
	
	public BundleContext getBundleContext () {
		return this.bundleContext;
	}
	
	public void setBundleContext (BundleContext _context) {
		this.bundleContext = _context;
	}
	
	/**
	 *  Check for WS addressing support.
	 *
	 * @param url request URL
	 * @return true if we support WS addressing, false if not.
	 *
	 */	
	public synchronized boolean checkForWSASupport(String url) {
		// getService returns null for paths outside "/ws/pid/" or "/ws/sid/" or when no service
		// matches, and WS addressing is then reported as unsupported.
		ServiceReference serviceReference = getService(url);
		String wsaEnabled = null;
		logger.log (4, "Check the value of the property :REQUIRES_WSA_SUPPORT from the service reference.");
		if (serviceReference != null && serviceReference.getProperty("REQUIRES_WSA_SUPPORT") != null){
			wsaEnabled = serviceReference.getProperty("REQUIRES_WSA_SUPPORT").toString();
		}
		if (wsaEnabled == null){
			wsaEnabled = "false";//by default there is no WSA support
		}
		// Only the exact string "true" enables WS addressing; any other value, or an absent
		// property, gives false.
		return wsaEnabled.equals("true") ? true: false ;
	}
	
/**
 *  Fetch the service reference based on the given request URL.
 *
 * @param url request URL
 * @return service reference
 *
 */
	private ServiceReference getService(String url ) {
		logger.log (4, "getService(): Getting the service reference based on the url.");
		boolean isExported = false;
		// isExported is set before any lookup, so only a null refs array yields null, and when
		// several services match the first reference returned is used.
		if (url == null || !url.startsWith(prefix)) return null;
        ServiceReference[] refs = (ServiceReference[])null;
        try {
            isExported = true;
            // For "/ws/pid/abc" this tests "pid/" at offset 4 and takes "abc" from offset 8 as the
            // filter value.
            if (url.startsWith(pidPrefix, prefixLen)) {
                String pid = url.substring(pidPrefixLen);
                refs = bundleContext.getServiceReferences(null,
                    "(" + Constants.SERVICE_PID + "=" + escapeFilterValue(pid) + ")");
            } else if (url.startsWith(sidPrefix,prefixLen)) {
                String sid = url.substring(sidPrefixLen);
                refs = bundleContext.getServiceReferences(null,
                    "(" + Constants.SERVICE_ID + "=" + escapeFilterValue(sid) + ")");
            }
        } catch (InvalidSyntaxException e) {
        	logger.log(1, e.getMessage(), e);
        }
        return ( refs != null && isExported ) ? refs[0] : null;
	}

	/**
	 * Backslash-escapes the characters with special meaning in an LDAP filter value, so "a(b)"
	 * becomes "a\(b\)" and cannot alter the filter structure.
	 */
	private static String escapeFilterValue(String value) {
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			if (ch == '\\' || ch == '*' || ch == '(' || ch == ')') {
				sb.append('\\');
			}
			sb.append(ch);
		}
		return sb.toString();
	}
	
/**
 *  Set wsa support property from the property retrieved from the service reference into the message context.
 *
 * 
 * @param wsaEnabled boolean wsa support
 *
 */ 
	public void setWSASupportINSMC(boolean wsaEnabled){
		try{			
			// A missing thread context causes a NullPointerException here, which the catch below
			// logs instead of throwing.
			MessageContext soapMessageContext  = MessageContext.getCurrentThreadsContext();
			logger.log (4, "Boolean value for WS Addressing enabled is :" + wsaEnabled);
			if (wsaEnabled){
				soapMessageContext.setProperty("REQUIRES_WSA_SUPPORT", new Boolean(true));
			}else{
				soapMessageContext.setProperty("REQUIRES_WSA_SUPPORT", new Boolean(false));
			}			
			MessageContext.setCurrentThreadsContext(soapMessageContext);
		}catch (Exception e) {
			logger.log (1, e.getMessage(), e);
			}
	}
	
/**
 *  Create new SOAP Message Context instance and set it to the respective thread local for future use.
 *
 */	
	
	public void createSOAPMessageContext(){
		try {
			// Replaces any MessageContext already bound to the current thread.
			MessageContext soapMessageContext  = MessageContext.getInstance();
			MessageContext.setCurrentThreadsContext(soapMessageContext);
		}
		catch (Exception e) {
			logger.log (1, e.getMessage(), e);
			}
	}


/**
 *  set the property value into the MessageContext.
 *
 * @param key  key of the property as string
 * @param value  value of the property as object
 *
 */
	public void setSOAPMsgContextProperty (String key, Object value) {
		// Requires createSOAPMessageContext to have run on this thread first.
		MessageContext msgCon = MessageContext.getCurrentThreadsContext();
		msgCon.setProperty(key, value);
	}

/**
 *  Retrieve the WSDL style property based on the requestURI property from the Message Context.
 *
 * 
 * @return style as String
 *
 */
	public synchronized String getStyleInfo() {
		MessageContext msgCon = MessageContext.getCurrentThreadsContext();
		// The "requestURI" property must hold the "/ws/..." path, otherwise getService finds no
		// reference.
		String url = (String)msgCon.getProperty("requestURI");
		ServiceReference serviceReference = getService(url);
		String style = null;
		if (serviceReference != null && serviceReference.getProperty("WSDL_STYLE") != null){
			style = (String)serviceReference.getProperty("WSDL_STYLE");
		}
		if (style == null){
			style = "DOCUMENT_WRAP_STYLE";//by default the style is DOCUMENT_WRAP_STYLE
		}
		return style;
	}
/**
 *  Retrieve the NamespaceMap property based on the requestURI property from the Message Context.
 *
 * 
 * @return HashMap
 *
 */
		
	public synchronized HashMap getNameSpaceHashMap() {
			MessageContext msgCon = MessageContext.getCurrentThreadsContext();
			String url = (String)msgCon.getProperty("requestURI");
			ServiceReference serviceReference = getService(url);
			// Returns null when the service has no "namespace_map" property.
			HashMap retrievedMap = serviceReference == null ? null : (HashMap) serviceReference.getProperty("namespace_map");
			return retrievedMap;
	}	

/**
 *  Map the handlers list to the SERVER_HANDLER_LIST property from the property retrieved from the service 
 *  reference into the message context.
 * 
 */
	public void setHandlersList(){
		MessageContext msgCon = MessageContext.getCurrentThreadsContext();
		String url = (String)msgCon.getProperty("requestURI");
		ServiceReference serviceReference = getService(url);			
		Object handlerList= serviceReference == null ? null : (Object)serviceReference.getProperty("SERVER_HANDLER_LIST");
		if(handlerList != null){
			// The property must be an ArrayList, otherwise this cast throws ClassCastException.
			msgCon.setProperty("SERVER_HANDLER_LIST",(ArrayList)handlerList);
		}else {
			logger.log (4, "No SERVER HANDLER LIST FOUND, Object bound to the property SERVER_HANDLER_LIST is null.");
		}
		MessageContext.setCurrentThreadsContext(msgCon);
	}

	/**
	 * The responsibity of this method is to create a new SOAPMessageContext if needed get property 
	 * of SOAPAction from the HttpServletRequest. From that get the OperationName associated with the 
	 * SOAPMessage. Set the OperationName in the SOAPMessageContext.
	 * @param req the incoming HTTP request
	 */
	public static void setOperationNameInMsgCtx(HttpServletRequest req){
		String operation = null;
		String soapActionURI = req.getHeader("soapaction");
		if(soapActionURI != null){
			// Takes the text after the last '/' and drops any surrounding quotes:
			// "\"urn:svc/getQuote\"" gives "getQuote".
			int end = soapActionURI.endsWith("\"") ? soapActionURI.length() - 1 : soapActionURI.length();
			int begin = Math.max(soapActionURI.lastIndexOf("/"), soapActionURI.startsWith("\"") ? 0 : -1) + 1;
			operation = soapActionURI.substring(Math.min(begin, end), end);
			if(operation != null){
				operation = operation.trim();
				MessageContext messageContext = MessageContext.getCurrentThreadsContext();
				if(messageContext == null){
					// A context created here is not bound to the thread, so the operation name set
					// on it is not visible to later thread lookups.
					messageContext = MessageContext.getInstance();					
				}
				messageContext.setProperty("OPERATION_NAME",operation);
			}
		}
	}
}
