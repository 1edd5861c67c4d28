package com.ibm.pvcws.wss.internal;

import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.wss.WSSComponent;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.context.Context;
import com.ibm.pvcws.wss.internal.util.WSSKey;

/**
 * Writes the content of a ds:KeyInfo and returns its key.
 */
public interface KeyInfoGeneratorComponent extends WSSComponent {

	/**
	 * Returns the key the key information stands for.
	 *
	 * @param elem the ds:KeyInfo element
	 * @param context the key information context
	 * @throws WSSException if the key cannot be found
	 */
	public WSSKey getKey(Elem elem, Context context) throws WSSException;
}
