package com.ibm.pvcws.wss.internal;

import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.wss.WSSComponent;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.context.Context;

/**
 * Generates a security token.
 */
public interface TokenGeneratorComponent extends WSSComponent {

	/**
	 * Returns the alias of the component.
	 */
	public String getAlias();

	/**
	 * Adds the token under the given element.
	 *
	 * @param elem the element the component works on
	 * @param context the context of the message
	 * @throws WSSException if the processing fails
	 */
	public void invoke(Elem elem, Context context) throws WSSException;
}
