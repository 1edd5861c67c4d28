/*
 * Holds a web service port as a location, a name and an array of OperationDetail objects, and
 * derives other forms from them. getWSDLOperations converts each detail in order. getTypeMap
 * merges every operation's type table and then strips shared types. toString prints all operations
 * with one set of printed types. Each of these reads operationDetails, so it must be set first or
 * they throw NullPointerException.
 */
package com.ibm.pvcws.proxy.wsj2me.nwrap;

import com.ibm.pvcws.wsdlgleaner.QPart;
import com.ibm.pvcws.wsdlgleaner.WSDLOperation;
import com.ibm.pvcws.wsdlgleaner.WSDLPort;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.namespace.QName;

public class NWrapPort extends WSDLPort{
	
	/**
	 * These private fields hide the public qname and location inherited from WSDLPort; the getters
	 * and setters here touch only these.
	 */
	private QName qname;
	private String location;
	private OperationDetail[] operationDetails;
	private QName elementQName= new QName("http://xml.apache.org/xml-soap","Element");
	private QName qNameQName=new QName("http://www.w3.org/2001/XMLSchema","QName");
	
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
	public WSDLOperation[] getWSDLOperations(){
		WSDLOperation[] wsdlOperation=new WSDLOperation[operationDetails.length];
		for (int i=0;i<operationDetails.length;i++){
			wsdlOperation[i]=operationDetails[i].getWSDLOperation();
		}
		return wsdlOperation;
	}
	public Hashtable getTypeMap(){
		Hashtable hashTable=new Hashtable();
		for (int i=0;i<operationDetails.length;i++){
			Hashtable operationTypeTable=operationDetails[i].getTypeMap();
			hashTable.putAll(operationTypeTable);
		}
		//removing elementQName and qnamQNames
		//The following takes care about types which represents in Hashtable as shown below
		//>>Fault, QName =[QPart(name:{http://schemas.xmlsoap.org/soap/envelope/}Code, type:{http://schemas.xmlsoap.org/soap/envelope/}QName, min:0, max:1), QPart(name:{http://schemas.xmlsoap.org/soap/envelope/}Fault, type:{http://schemas.xmlsoap.org/soap/envelope/}Fault, min:0, max:1), QPart(name:{http://xml.apache.org/xml-soap}Element, type:{http://www.w3.org/2001/XMLSchema}anyType, min:0, max:1)]
		Hashtable qPartsTable=QPart.typeTable;

		// Every key of QPart.typeTable is removed, then the SOAP Element and XML Schema QName
		// entries below, leaving the types this port defines.
		for (Iterator iterator=qPartsTable.keySet().iterator();iterator.hasNext();){
			hashTable.remove(iterator.next());
		}

		hashTable.remove(this.qNameQName);
		hashTable.remove(this.elementQName);
		return hashTable;
	}
	public String toString(){
		StringBuffer stBuf=new StringBuffer();
		// QName is not Comparable, so the TreeSet needs the comparator; the set is shared so a
		// type printed under one operation is not expanded again later.
		Set typesAlreadyPrinted=new TreeSet(new QNameComparator());
		stBuf.append(" Port Name: ").append(qname);
		stBuf.append(" Location : ").append(location);
		for(int i=0;i<operationDetails.length;i++){
			stBuf.append(operationDetails[i].toString(1,typesAlreadyPrinted));
			stBuf.append(System.getProperty("line.separator"));
		}
		return stBuf.toString();
	}
}
