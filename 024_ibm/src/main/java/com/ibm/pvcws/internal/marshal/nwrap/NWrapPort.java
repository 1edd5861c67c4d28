/*
 * A port model built from operation details, from which WSDL operations and a merged type map are
 * produced on demand. The type map keeps only types that need their own definition: predefined
 * schema types and two special names are removed.
 */
package com.ibm.pvcws.internal.marshal.nwrap;

import com.ibm.pvcws.internal.wsdl.Operation;
import com.ibm.pvcws.internal.wsdl.Port;
import com.ibm.pvcws.wsdlgleaner.QPart;

import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.namespace.QName;

public class NWrapPort extends Port {

	private OperationDetail[] operationDetails;
	private String location;
	/**
	 * These private fields are separate from same-named inherited Port fields; the accessors here
	 * read and write only these.
	 */
	private QName qname;
	
	private QName elementQName = new QName("http://xml.apache.org/xml-soap", "Element");
	private QName qNameQName = new QName(javax.xml.XMLConstants.W3C_XML_SCHEMA_NS_URI, "QName");

	public String getLocation() {
		return location;
	}

	public QName getQname() {
		return qname;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setQname(QName qname) {
		this.qname = qname;
	}

	public OperationDetail[] getOperationDetails() {
		return operationDetails;
	}

	public void setOperationDetails(OperationDetail[] operationDetails) {
		this.operationDetails = operationDetails;
	}

	public Operation[] getWSDLOperations() {
		Operation[] ops = null;
		// operationDetails must be set first, and each call builds new Operation objects.
		ops = new Operation[operationDetails.length];
		for (int i = 0; i < operationDetails.length; i++) {
			ops[i] = operationDetails[i].getWSDLOperation();
		}
		return ops;
	}

	public Hashtable getTypeMap() {
		Hashtable internalTypeMap = new Hashtable();
		for (int i = 0; i < operationDetails.length; i++) {
			// Operations merge in order, so a later operation's entry under the same name replaces
			// an earlier one.
			internalTypeMap.putAll(operationDetails[i].getTypeMap());
		}
		for (Iterator iter = QPart.typeTable.keySet().iterator(); iter
				.hasNext();) {
			// Removes every predefined type listed in QPart.typeTable.
			internalTypeMap.remove(iter.next());
		}
		
		// The QName and Element types are not kept in the type map.
		internalTypeMap.remove(qNameQName);
		internalTypeMap.remove(elementQName);
		return internalTypeMap;
	}
}
