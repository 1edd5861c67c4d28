/*
 * An operation model that also carries the faults a method declares, as parallel arrays of parts
 * and message names. ExtendedInterfaceToPort fills both arrays; OperationDetail fills only the
 * parts.
 */
package com.ibm.pvcws.internal.marshal.nwrap;

import com.ibm.pvcws.internal.wsdl.Operation;
import com.ibm.pvcws.wsdlgleaner.QPart;

import java.util.Arrays;

import javax.xml.namespace.QName;

public class ExtendedWSDLOperation extends Operation{
	
	/**
	 * Stores all the Exceptions in QParts for this method.
	 */
	public QPart[] exceptionTypes; 
	
	/**
	 * Entry i names the message for exceptionTypes[i].
	 */
	public QName[] exceptionMessages;
	
	@Override
	public String toString() {
		// Null arrays print as [null] rather than throwing.
		return (" name =" + name + 
				" qname =" + qname + 
				" qRequest =" + qRequest + 
				" qResponse =" + qResponse + 
				" result =" + result +
				" exceptionTypesQparts =" + (exceptionTypes != null ? Arrays.asList(exceptionTypes).toString(): "[null]") +
				" exceptionTypesMessages =" + (exceptionMessages != null ? Arrays.asList(exceptionMessages).toString(): "[null]"));
	}
	
}
