/*
 * Checks a caller's username and password, taken from a WS-Security authentication context,
 * against the OSGi UserAdmin service. Each failure ends in a WSSException that carries the
 * failed-authentication code. authenticate casts the context to its internal type to read the
 * constants and credentials, then calls getUserAdmin to fetch the service. getUserAdmin reads the
 * bundle context again from WSSActivator and looks the service up anew on each call. The bundle
 * context sits in a static field shared by all instances, and both the constructor and every
 * lookup overwrite it.
 */
package com.ibm.pvcws.wss.internal.auth.module;

import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.auth.AuthenticationContext;
import com.ibm.pvcws.wss.auth.Authenticator;
import com.ibm.pvcws.wss.internal.WSSConstants;
import com.ibm.pvcws.wss.internal.proxy.WSSActivator;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;

/**
 * &lt;p&gt;Authenticates the user credential from the 
 *           AuthenticationContext against the OSGi UserAdmin service.&lt;/p&gt;
 */

public class BasicAuthenticator implements Authenticator 
{
	private static final String    clsName = BasicAuthenticator.class.getName();
    public  static final String    ALIAS   = clsName;	
	private static final String    USERADMIN = "org.osgi.service.useradmin.UserAdmin";
	private static final String	   USERNAME  = "username";
	private static final String	   PASSWORD  = "password";
	
	private static BundleContext _bc = null;
	
	public BasicAuthenticator() {

		_bc = WSSActivator.getBundleContext();
	}
	
	static String copyright() {
		return "\n\n(C) Copyright Example Vendor 2003, 2006.\n\n";
	}
	
	public String getAlias() { return ALIAS; }
	
	/**	
	 * Authenticates the caller with the UserAdmin service.
	 *	
	 * @param actx the authentication context
	 * @throws WSSException
	 * @see com.ibm.pvcws.wss.auth.Authenticator#authenticate
	 */
	public void authenticate(AuthenticationContext actx) throws WSSException
	{
		if (Logger.isDebugLogged()) {
			StringBuffer msg = new StringBuffer("> authenticate")
					   .append("(AuthenticatorContext context)");
			Logger.log(4, clsName, msg.toString());
		}
		
		// The argument must be the internal context implementation, or this cast throws
		// ClassCastException before any check runs.
		com.ibm.pvcws.wss.internal.context.AuthenticationContext aCtx =
				(com.ibm.pvcws.wss.internal.context.AuthenticationContext) actx;
		
		//get WSSConstants from context
		WSSConstants consts = aCtx.getFactory().getConstants();
		
		// The service is fetched before the credentials are examined, so a missing UserAdmin fails
		// the call even when no username was supplied.
		UserAdmin ua = getUserAdmin(consts);
		String userid = aCtx.getUsername();
		String passwd = aCtx.getPassword();
		
		// a missing username fails authentication
		if (userid == null) {
			String errMsg = Messages.getString(
					"8440",
					userid);
			throw new WSSException(consts.ERROR_FAILED_AUTHENTICATION,
								   errMsg);
		} //endif userid == null
		if (userid != null) {
			// Finds the user whose "username" property equals userid; a null result is reported
			// the same way as a missing username, with message 8440.
			User u = ua.getUser(USERNAME, userid);
			if (u == null) {
				String errMsg = Messages.getString(
						"8440",
						userid); 
				throw new WSSException(consts.ERROR_FAILED_AUTHENTICATION,
									   errMsg);			
			} //endif u==null
			
			// Compares the password against the user's "password" credential; a mismatch uses
			// message 8436, so logs can tell a wrong password apart from an unknown user, while
			// the error code stays the same.
			if (u.hasCredential(PASSWORD, passwd)==false) {
				String errMsg = Messages.getString(
						"8436",
						userid);
				throw new WSSException(consts.ERROR_FAILED_AUTHENTICATION,
									   errMsg);			
			} //endif
		} //endif userid != null
		
		if (Logger.isDebugLogged()) {
			StringBuffer msg = new StringBuffer("< authenticate(AuthenticatorContext)");
			Logger.log(4, clsName, msg.toString());
		}
		
	}// end of authenticate
	
	private UserAdmin getUserAdmin(WSSConstants consts) throws WSSException {
		
		if (Logger.isDebugLogged()) {
			StringBuffer msg = new StringBuffer("> getUserAdmin")
					   .append("(WSSConstants consts)");
			Logger.log(4, clsName, msg.toString());
		}
		
		// Fetched again here rather than relying on the constructor, so a bundle context that
		// becomes available after construction is still used.
		_bc = WSSActivator.getBundleContext();
		if (_bc == null) {
			String errMsg = Messages.getString("8438");
			throw new WSSException(consts.ERROR_FAILED_AUTHENTICATION,
								   errMsg);			
		} //endif
		
		ServiceReference ref = _bc.getServiceReference(USERADMIN);
		if (ref == null) {
			String errMsg = Messages.getString("8439");
			throw new WSSException(consts.ERROR_FAILED_AUTHENTICATION,
								   errMsg);
		} //endif
		
		
		// The reference can go stale between lookup and retrieval, so a null service object is
		// reported with the same message as a missing reference.
		Object obj = _bc.getService(ref);
		if (obj == null) {
			String errMsg = Messages.getString("8439");
			throw new WSSException(consts.ERROR_FAILED_AUTHENTICATION,
								   errMsg);
		} //endif
		
		if ((obj instanceof UserAdmin) == false) {
			// Names both the actual class of the service object and the expected interface, so the
			// log shows which type was registered.
			String errMsg = Messages.getString("8047",
							  new Object[] {obj.getClass().getName(), UserAdmin.class.getName()});
			throw new WSSException(consts.ERROR_FAILED_AUTHENTICATION,
								   errMsg);
		} //endif
		
		UserAdmin ua = (UserAdmin) obj;
		
		if (Logger.isDebugLogged()) {
			StringBuffer msg = new StringBuffer("< getUserAdmin(WSSConstants)")
					   .append(" returns UserAdmin[").append(ua).append("]");
			Logger.log(4, clsName, msg.toString());
		}
		
		return ua;
	} //end of getUserAdmin()

}
