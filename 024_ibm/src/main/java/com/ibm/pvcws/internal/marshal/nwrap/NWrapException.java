/*
 * A checked exception for this package that carries only a message.
 */
package com.ibm.pvcws.internal.marshal.nwrap;

public class NWrapException extends Exception {

	public NWrapException(String message) {
	   super(message);
	}

	
	private static final long serialVersionUID = 176859474642730012L;
}
