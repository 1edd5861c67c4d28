package com.ibm.pvcws.wss.internal.time;

import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.wss.internal.Request;

/**
 * A timestamp added to the message, kept in the ObjectPool until it is moved.
 */
public class TimestampRequest implements Request {

	private final Elem _elem;

	public TimestampRequest(Elem elem) {
		// The element is kept as given, not copied.
		_elem = elem;
	}

	/**
	 * Retrieve the timestamp element.
	 */
	public Elem getElement() {
		return _elem;
	}
}
