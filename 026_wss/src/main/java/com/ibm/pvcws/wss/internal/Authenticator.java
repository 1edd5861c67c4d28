package com.ibm.pvcws.wss.internal;

import com.ibm.pvcws.wss.WSSComponent;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.context.AuthenticatorContext;

/**
 * The former authenticator service interface, still tracked.
 *
 * @deprecated use com.ibm.pvcws.wss.auth.Authenticator and Authorizer
 */
public interface Authenticator extends WSSComponent {

	/**
	 * Returns the alias of the component.
	 */
	public String getAlias();

	/**
	 * Both checks report failure only by throwing WSSException; there is no result to test.
	 */
	public void authenticate(AuthenticatorContext context) throws WSSException;

	public void authorize(AuthenticatorContext context) throws WSSException;
}
