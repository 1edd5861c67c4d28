package com.ibm.pvcws.internal.wsrf;

import com.ibm.pvcws.internal.jaxrpc.security.MessageContext;
import com.ibm.pvcws.internal.trace.Messages;

import java.util.ArrayList;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Gives access to service related information of the current web service,
 * e.g. style information, the handler list that is run on the server side etc.
 */
public class UtilsSOAP {

	/**
	 * The singleton is created lazily without synchronization, so two threads calling
	 * getInstance(BundleContext) at once may each build an instance; the BundleContext of later
	 * calls is ignored once one exists.
	 */
	private static UtilsSOAP utilsSOAP = null;
	private BundleContext bundleContext = null;

	// URL prefixes identifying a deployed web service by pid or by service id
	final static String prefix = "/ws/";
	/**
	 * The pid/sid prefix lengths below are offsets from the start of the URI, so "/ws/pid/abc"
	 * yields "abc" at index 8.
	 */
	final static int prefixLen = prefix.length();

	final static String pidPrefix = "pid/";
	final static int pidPrefixLen = prefixLen + pidPrefix.length();

	final static String sidPrefix = "sid/";
	final static int sidPrefixLen = prefixLen + sidPrefix.length();

	public static final String WSDL_PROPERTY = "com.ibm.pvcws.wsdl";

	private UtilsSOAP(BundleContext bCtx) {
		bundleContext = bCtx;
	}

	/**
	 * @return Instance of this class
	 */
	public static UtilsSOAP getInstance() {
		// Returns null until getInstance(BundleContext) has run once, and callers in WSRFUtils
		// dereference the result directly.
		return utilsSOAP;
	}

	/**
	 * Returns the instance of this object,creating one if necessary.
	 * 
	 * @return the instance 
	 */
	public static UtilsSOAP getInstance(BundleContext bCtx) {
		if (utilsSOAP == null) {
			utilsSOAP = new UtilsSOAP(bCtx);
		}
		return utilsSOAP;
	}

	/** Returns the bundle context used by this instance.
	 * @return the bundleContext
	 */
	public BundleContext getBundleContext() {
		return bundleContext;
	}

	/**
	 * Sets the bundle context to be used by this instance
	 * @param bundleContext the bundleContext to set
	 */
	public void setBundleContext(BundleContext bundleContext) {
		this.bundleContext = bundleContext;
	}

	/**
	 * Returns the service reference object that would point to the custom data 
	 * stored at the time of deployment.
	 * 
	 * @param request_uri the uri this webservice is identified by.
	 * @return service reference object.
	 */
	private ServiceReference getService(String request_uri) {
		// Stays 0 unless a pid or sid prefix matched, so a URI like "/ws/other" returns null even
		// though it starts with the prefix.
		int ch = 0;
		// If the URI doesn't start with the WS prefix, fail
		if (!request_uri.startsWith(prefix))
			return null;

		ServiceReference[] serviceRef = null;
		try {
			// Check for the PID prefix
			if (request_uri.startsWith(pidPrefix, prefixLen)) {
				ch = 1;
				// Everything after "/ws/pid/" is taken as the pid, including any further slashes
				// or a query string.
				String value = request_uri.substring(pidPrefixLen);
				String filter = "(service.pid=" + encodeFilterValue(value) + ")";
				serviceRef = bundleContext.getAllServiceReferences(null,
						filter);
			} else
				// Check for SID prefix
				if (request_uri.startsWith(sidPrefix, prefixLen)) {
					ch = 1;
					String value = request_uri.substring(sidPrefixLen);
					// The value is escaped so a '*' or parenthesis in the URI cannot widen or
					// break the filter; a non-numeric sid gives no match rather than an error.
					String filter = "(service.id=" + encodeFilterValue(value) + ")";
					serviceRef = bundleContext.getAllServiceReferences(null,
							filter);
				}
		} catch (InvalidSyntaxException ise) {
			// an invalid filter yields no service
		}
		// getAllServiceReferences returns null, not an empty array, when nothing matches, so the
		// null check covers the no-service case.
		if ((serviceRef == null) || (ch == 0))
			return null;
		// If several services share the pid or id, only the first returned is used.
		return serviceRef[0];
	}

	/**
	 * Escapes the characters that have a special meaning in an LDAP filter value.
	 */
	private static String encodeFilterValue(String value) {
		// Only backslash, '*', '(' and ')' are escaped, each prefixed by a backslash, so "a*b"
		// becomes "a\*b".
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' || c == '*' || c == '(' || c == ')') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}
	
	public void createSOAPMessageContext() {
		try{
			// Any failure while creating or installing the context is swallowed, leaving the
			// thread's previous context, or none, in place.
			MessageContext.setCurrentThreadsContext(MessageContext.getInstance());	
		}catch (Exception e){
		}
	}

	public void setSOAPMsgContextProperty(String prop,  Object val){
		// Requires createSOAPMessageContext or another setter to have run on this thread;
		// otherwise the lookup may give no context.
		MessageContext msgContext = MessageContext.getCurrentThreadsContext();
		msgContext.setProperty(prop, val);
	}	
		
	/**
	 * Returns the service reference object that would point to the custom data 
	 * stored at the time of deployment for current executing web-service.
	 * 
	 * @return service reference object.
	 */    
	public ServiceReference getServRefForWebservice() {
		MessageContext msgContext = MessageContext.getCurrentThreadsContext();
		// REQUEST_URI must be set on this thread's context; a null value makes getService throw a
		// NullPointerException at startsWith.
		String request_uri = (String) msgContext.getProperty("REQUEST_URI");
		return getService(request_uri);
	}
	
	/*Function to fetch the style of encoding for a given web service*/
	public synchronized String getStyleInfo() {
		// Retrieve the service reference (where we are stashing the information)
		MessageContext msgContext = MessageContext.getCurrentThreadsContext();
		String request_uri = (String) msgContext.getProperty("REQUEST_URI");
		ServiceReference service = getService(request_uri);
		// Falls back to document-wrapped style when the service is unknown or stored no style.
		if( (service != null) && (service.getProperty("WSDL_STYLE") != null) ){
			return (String)service.getProperty("WSDL_STYLE");
		}
		return "DOCUMENT_WRAP_STYLE";
	} 

	/**
	 * Set the list of handlers that would be run on the server side of the
	 * web service this call is targeted to. 
	 */
	public void setHandlersList() throws Exception{
		MessageContext msgContext = MessageContext.getCurrentThreadsContext();
		//Obtain the unique identifier of this webservice.
		String request_uri = (String) msgContext.getProperty("REQUEST_URI");
		//Using this get the service refernce.
		ServiceReference service = getService(request_uri);		
		// If this reference is null then we have to throw an Exception 
		if(service == null){
			// Fails when the request URI does not map to a deployed service, since no handler list
			// can be found.
			throw new Exception(Messages.getString("0222"));
		} 
		//Use the handler list stored with the service, if there is one
		ArrayList handlerList = (ArrayList) service.getProperty("SERVER_HANDLER_LIST");
		// When the service stored no list, any list already in the context is left unchanged.
		if(handlerList != null){
			msgContext.setProperty("SERVER_HANDLER_LIST",handlerList);
		}
		//Set the message context back at the TLS.
		MessageContext.setCurrentThreadsContext(msgContext);
	}
}
