/*
 * Checked exception that carries only a message string.
 */
package com.ibm.pvcws.proxy.wsj2me.nwrap;

public class NWrapException extends Exception{

	public NWrapException(String message){
		super(message);
	}
}
