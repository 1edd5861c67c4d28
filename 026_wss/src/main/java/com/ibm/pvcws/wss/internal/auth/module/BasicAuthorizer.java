package com.ibm.pvcws.wss.internal.auth.module;

import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.auth.AuthorizationContext;
import com.ibm.pvcws.wss.auth.Authorizer;

/**
 * &lt;p&gt;Authorizer that performs no access checks and permits every 
 * caller.&lt;/p&gt;
 */

public class BasicAuthorizer implements Authorizer {
	private static final String clsName = BasicAuthorizer.class.getName();
    /**
     * The alias is the fully qualified class name.
     */
    public  static final String ALIAS   = clsName;	
	
	/**
	 * The Basic Authorizer grants access to every caller.
	 */
	public BasicAuthorizer() {
		
	}
	
	static String copyright() {
		return "\n\n(C) Copyright Example Vendor 2003, 2006.\n\n";
	}
	
	public String getAlias() { return ALIAS; }
	
	/**	
	 * Authorizes the caller; no check is performed.
	 *	
	 * @param actx the authorization context
	 * @throws WSSException
	 */
	public void authorize(AuthorizationContext actx) 
		throws WSSException {
		
		// Nothing is checked between the entry and exit traces. Returning without an exception
		// grants access, so every caller is authorized.
		if (Logger.isDebugLogged()) {
			StringBuffer msg = new StringBuffer("> authorize")
					   .append("(AuthorizationContext context)");
			Logger.log(4, clsName, msg.toString());
		}
		
		if (Logger.isDebugLogged()) {
			StringBuffer msg = new StringBuffer("< authorize(AuthorizationContext)");
			Logger.log(4, clsName, msg.toString());
		}
	
	}// end of authorize(...)

} // end of BasicAuthorizer class
