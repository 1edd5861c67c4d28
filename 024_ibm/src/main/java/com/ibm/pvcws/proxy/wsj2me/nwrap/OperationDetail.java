/*
 * Holds one web-service operation's name, qualified name, request and response QNames, and the
 * ClassDetail trees for its input, output and fault parts, all filled in through setters.
 * getWSDLOperation turns the stored details back into an ExtendedWSDLOperation, building its part
 * arrays from each ClassDetail's getQPart. getTypeMap flattens the same details into a Hashtable
 * keyed by QName. toString(int, Set) renders the operation, then its in, out and exception parts
 * in that order, indenting each group one tab deeper and passing the same printedQTypes set to
 * every ClassDetail.
 */
package com.ibm.pvcws.proxy.wsj2me.nwrap;

import com.ibm.pvcws.wsdlgleaner.QPart;
import com.ibm.pvcws.wsdlgleaner.WSDLOperation;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

public class OperationDetail {
	private QName qRequest;
	private QName qResponse;
	private ClassDetail[] exceptionDetails;
	private ClassDetail[] inDetails;
	private ClassDetail[] outDetails;	
	
	private String name;
	private QName qname;
	/**
	 * @return Returns the exceptionDetails.
	 */
	public ClassDetail[] getExceptionDetails() {
		return exceptionDetails;
	}
	/**
	 * @return Returns the inDetails.
	 */
	public ClassDetail[] getInDetails() {
		return inDetails;
	}
	/**
	 * @return Returns the outDetails.
	 */
	public ClassDetail[] getOutDetails() {
		return outDetails;
	}
	/**
	 * @param exceptionDetails The exceptionDetails to set.
	 */
	public void setExceptionDetails(ClassDetail[] exceptionDetails) {
		this.exceptionDetails = exceptionDetails;
	}
	/**
	 * @param inDetails The inDetails to set.
	 */
	public void setInDetails(ClassDetail[] inDetails) {
		this.inDetails = inDetails;
	}
	/**
	 * @param outDetails The outDetails to set.
	 */
	public void setOutDetails(ClassDetail[] outDetails) {
		this.outDetails = outDetails;
	}
	
	public void setQRequest(QName qRequest) {
		this.qRequest=qRequest;		
	}
	
	public void setQResponse(QName qResponse) {
		this.qResponse=qResponse;
	}
	
	public QName getQRequest() {
		return this.qRequest;
	}
	
	public QName getQResponse() {
		return this.qResponse;
	}
	
	public WSDLOperation getWSDLOperation() {
		// The object is built as an ExtendedWSDLOperation, so the cast before setting
		// exceptionTypes always succeeds. name and qname are copied as stored, so qname carries
		// the namespace that setQname already resolved.
		WSDLOperation wsdlOperation = new ExtendedWSDLOperation();
		wsdlOperation.name = this.name;
		wsdlOperation.qname = this.qname;
		wsdlOperation.qRequest = this.qRequest;
		wsdlOperation.qResponse = this.qResponse;
		wsdlOperation.in = getQParts(this.inDetails);
		wsdlOperation.out = getQParts(this.outDetails);
		((ExtendedWSDLOperation)wsdlOperation).exceptionTypes = getQParts(this.exceptionDetails);
		return wsdlOperation;
	}

	/**
	 * Maps each ClassDetail to its QPart by position. A null or zero-length array yields an empty
	 * QPart array rather than null, so in, out and exceptionTypes on the built operation are never
	 * null; a null element inside a non-empty array throws NullPointerException.
	 */
	private QPart[] getQParts(ClassDetail[] inDetails2) {
		if(inDetails2==null || inDetails2.length==0) {
			QPart[] results = new QPart[0];
			return results;
		}else {
			QPart[] results = new QPart[inDetails2.length];
			for(int i=0;i<inDetails2.length;i++) {
				results[i] = inDetails2[i].getQPart();
			}
			return results;
		}
	}
	
	/**
	 * Merges each detail's own type map, then adds three kinds of entries: qRequest to the in
	 * QParts, qResponse to the out QParts, and each exception's qType to a one-element array
	 * holding its QPart. Hashtable rejects null keys, so qRequest and qResponse must be set before
	 * this call. A later put with an equal key replaces the earlier one, so the order of these
	 * steps decides which entry survives.
	 */
	public Hashtable getTypeMap() {
		
		Hashtable map = new Hashtable();
		List tempList = new ArrayList();
		for(int i=0;inDetails!=null && i<inDetails.length;i++) {
			tempList.add( inDetails[i].getQPart());
			map.putAll(inDetails[i].getTypeMap());
		}
		// The array is sized to the list, so toArray fills it in place; with no in details,
		// qRequest still maps to an empty QPart array.
		QPart[] inDetailArr = new QPart[tempList.size()];
		map.put(qRequest,tempList.toArray(inDetailArr));
		// A fresh list keeps the in parts out of the response entry.
		tempList = new ArrayList();
		for(int i=0;outDetails!=null && i<outDetails.length;i++) {
			tempList.add( outDetails[i].getQPart());
			map.putAll(outDetails[i].getTypeMap());
		}
		QPart[] outDetailArr = new QPart[tempList.size()];
		map.put(qResponse,tempList.toArray(outDetailArr));
		for(int i=0;exceptionDetails!=null && i<exceptionDetails.length;i++) {			
			map.put(exceptionDetails[i].getQType(),new QPart[]{exceptionDetails[i].getQPart()});			
			map.putAll(exceptionDetails[i].getTypeMap());
		}
		return map;
	}
	
	public String getName() {
		return this.name;
	}
	
	public QName getQname() {
		return this.qname;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Keeps the local part but rebuilds the name with the namespace that NameSpaceResolver returns
	 * for the given URI. A null argument throws NullPointerException at getLocalPart.
	 */
	public void setQname(QName qname) {
		String namespace = null;
		String name = qname.getLocalPart();		
		namespace = NameSpaceResolver.resolvePackageNSToActualNS(qname.getNamespaceURI());
		this.qname =  new QName(namespace,name);		
	}

	public String toString(int tabSpace, Set printedQTypes) {
		final StringBuffer buffer = new StringBuffer();		
		buffer.append(System.getProperty("line.separator"));
		for(int j=0; j<tabSpace; j++)
			buffer.append("	");
		buffer.append(new StringBuffer(" Operation Name is ").append(this.name).toString());
		buffer.append(new StringBuffer(" qRequest= ").append(this.qRequest).toString());
		buffer.append(new StringBuffer(" qResponse= ").append(this.qResponse).toString());
		buffer.append(new StringBuffer(" qname= ").append(this.qname).toString());
		
		addPartsDetails(buffer, this.inDetails, tabSpace, "inParts",printedQTypes);
		addPartsDetails(buffer, this.outDetails, tabSpace, "outParts",printedQTypes);
		addPartsDetails(buffer, this.exceptionDetails, tabSpace, "exceptionParts",printedQTypes);
		return buffer.toString();
	}
	
	/**
	 * Always writes a header at tabSpace+1 tabs: " >>>> inPartsDetails are: " for description
	 * "inParts", or " >>>> inPartsDetails are Empty " when details is null or empty. It then
	 * appends each detail's rendering at that same depth, each followed by a line separator.
	 */
	private void addPartsDetails(StringBuffer buffer, ClassDetail[] details, int tabSpace, String description, Set printedQTypes) {
		
		if(details!=null && details.length>0) {
			buffer.append(System.getProperty("line.separator"));
			for(int k=0; k<(tabSpace+1); k++)
				buffer.append("	");
			buffer.append(new StringBuffer(" >>>> ").append(description).append("Details are: ").toString());
		}else {
			buffer.append(System.getProperty("line.separator"));
			for(int k=0; k<(tabSpace+1); k++)
				buffer.append("	");
			buffer.append(new StringBuffer(" >>>> ").append(description).append("Details are Empty ").toString());
		}
		
		for(int i=0;details!=null && i<details.length;i++) {
			
			buffer.append(details[i].toString(tabSpace+1,printedQTypes));
			buffer.append(System.getProperty("line.separator"));			
		}
	}
	
}
