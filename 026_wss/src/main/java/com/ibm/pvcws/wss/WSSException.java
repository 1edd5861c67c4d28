package com.ibm.pvcws.wss;

import com.ibm.pvcws.internal.jaxrpc.exception.SOAPException;

import javax.xml.namespace.QName;

/**
 * Exception raised by the WS-Security processing.
 * 
 */
public class WSSException
	extends SOAPException {
	/**
	 * UID
	 */
	static final long serialVersionUID = -7404949145310526964L;

	/**
	 * Constructs a new WSSException with null as its detail message.
	 */
	public WSSException() {
		super();
	}

	/**
	 * Constructs a new WSSException with the specified detail message.
	 * 
	 * @param s
	 *            the detail message.
	 */
	public WSSException(final String s) {
		super(s);
	}

	/**
	 * Constructs a new WSSException with the specified qname code and detail
	 * message.
	 * 
	 * @param faultCode
	 *            the code of the SOAP fault
	 * @param s
	 *            the detail message.
	 */
	public WSSException(final QName faultCode, final String s) {
		// The fault code is passed to the SOAPException base, which is what lets a caller choose
		// the SOAP fault code.
		super(faultCode, s);
	}

	/**
	 * Constructs a new WSSException with the specified detail message and cause
	 * exception.
	 * 
	 * @param s
	 *            the detail message.
	 * @param cause
	 *            the causing exception.
	 */
	public WSSException(final String s, final Exception cause) {
		super(s, cause);
	}

	/**
	 * Constructs a new WSSException with the specified qname code, detail
	 * message and cause exception.
	 * 
	 * @param faultCode
	 *            the code of the SOAP fault
	 * @param s
	 *            the detail message.
	 * @param cause
	 *            the causing exception.
	 */
	public WSSException(final QName faultCode, final String s,
			final Exception cause) {
		super(faultCode, s, cause);
	}
}
