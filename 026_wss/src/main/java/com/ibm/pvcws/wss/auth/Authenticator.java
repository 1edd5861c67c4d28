package com.ibm.pvcws.wss.auth;

import com.ibm.pvcws.wss.WSSComponent;
import com.ibm.pvcws.wss.WSSException;

/**
 * Authenticates the caller of a message; registered as an OSGi service.
 */
public interface Authenticator extends WSSComponent {

	/**
	 * Returns the alias of the component.
	 */
	public String getAlias();

	/**
	 * Authenticates the user given in the context.
	 *
	 * @throws WSSException if the authentication fails
	 */
	public void authenticate(AuthenticationContext context) throws WSSException;
}
