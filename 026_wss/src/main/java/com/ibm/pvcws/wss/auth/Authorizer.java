package com.ibm.pvcws.wss.auth;

import com.ibm.pvcws.wss.WSSComponent;
import com.ibm.pvcws.wss.WSSException;

/**
 * Authorizes an authenticated caller; registered as an OSGi service.
 */
public interface Authorizer extends WSSComponent {

	/**
	 * Returns the alias of the component.
	 */
	public String getAlias();

	/**
	 * Authorizes the user given in the context.
	 *
	 * @throws WSSException if the user is not authorized
	 */
	public void authorize(AuthorizationContext context) throws WSSException;
}
