/*
 * Holds one operation's input, output and exception parts as ClassDetail trees, plus its element
 * names. It turns them into an ExtendedWSDLOperation or into a type map that NWrapPort merges
 * across operations. In the type map, the request and response element names map to the flat part
 * lists, and each part's subtree adds its own type entries. toString renders the trees with one
 * shared set of printed types.
 */
package com.ibm.pvcws.internal.marshal.nwrap;

import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.internal.wsdl.Operation;
import com.ibm.pvcws.wsdlgleaner.QPart;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;

import javax.xml.namespace.QName;

public class OperationDetail{

	private String name;
	private ClassDetail[] outDetails;
	private ClassDetail[] inDetails;
	private ClassDetail[] exceptionDetails;
	private QName qRequest;
	private QName qResponse;
	private QName qname;

	public ClassDetail[] getExceptionDetails() {
		return exceptionDetails;
	}

	public ClassDetail[] getInDetails() {
		return inDetails;
	}

	public ClassDetail[] getOutDetails() {
		return outDetails;
	}

	public void setExceptionDetails(ClassDetail[] exceptionType) {
		this.exceptionDetails = exceptionType;
	}

	public void setInDetails(ClassDetail[] inParams) {
		this.inDetails = inParams;
	}

	public void setOutDetails(ClassDetail[] outParam) {
		this.outDetails = outParam;
	}


	public void setQRequest(QName request) {
		qRequest = request;
	}

	public void setQResponse(QName response) {
		qResponse = response;
	}


	public QName getQRequest() {
		return qRequest;
	}

	public QName getQResponse() {
		return qResponse;
	}

	

	public Operation getWSDLOperation() {
		// Exception parts go into the extended field, which is why the result is cast.
		Operation op = new ExtendedWSDLOperation();
		op.name = name;
		op.qname = qname;
		op.qRequest = qRequest;
		op.qResponse = qResponse;

		op.in = getQParts(inDetails);
		op.out = getQParts(outDetails);
		((ExtendedWSDLOperation)op).exceptionTypes = getQParts(exceptionDetails);
		return op;
	}

	private QPart[] getQParts(ClassDetail[] cl) {
		// Null or empty input gives an empty array. A detail missing its name or type leaves a
		// null slot, so positions still match the input.
		if (cl == null || cl.length == 0)
			return new QPart[0];

		QPart[] qpart = new QPart[cl.length];
		for (int i = 0; i < cl.length; i++) {
			if (cl[i].getQName()!=null && cl[i].getQType()!=null)
				qpart[i] = cl[i].getQPart();
		}
		return qpart;
	}

	public Hashtable getTypeMap() {
		Hashtable internalTypeMap = new Hashtable();
		ArrayList al = new ArrayList();
		for (int i = 0; inDetails != null && i < inDetails.length; i++) {
			al.add(inDetails[i].getQPart());
			internalTypeMap.putAll(inDetails[i].getTypeMap());
		}
		// qRequest must be set, since Hashtable rejects a null key. The request entry is put after
		// the children's maps, so it wins over a same-named type entry; the same holds for
		// qResponse below.
		internalTypeMap.put(qRequest, al.toArray(new QPart[al.size()]));
		al = new ArrayList();
		for (int i = 0; outDetails != null && i < outDetails.length; i++) {
			al.add(outDetails[i].getQPart());
			internalTypeMap.putAll(outDetails[i].getTypeMap());
		}
		internalTypeMap.put(qResponse, al.toArray(new QPart[al.size()]));
		
		for (int i = 0; exceptionDetails != null && i < exceptionDetails.length; i++) {
			// Exceptions lacking either a name or a type are left out of the map.
			if (exceptionDetails[i].getQName()!=null && exceptionDetails[i].getQType()!=null){
				internalTypeMap.put(exceptionDetails[i].getQType(),new QPart[]{ exceptionDetails[i].getQPart() });
				internalTypeMap.putAll(exceptionDetails[i].getTypeMap());
			}
		}
		
		return internalTypeMap;
	}

	public String getName() {
		return name;
	}

	public QName getQname() {
		return qname;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setQname(QName qname) {
		String localPart = qname.getLocalPart();
		// qname must not be null. Its namespace goes through NameSpaceResolver, while qRequest and
		// qResponse are stored as given.
		String ns = NameSpaceResolver.resolvePackageNSToActualNS(qname.getNamespaceURI());
		this.qname = new QName(ns, localPart);
	}

	public String toString(int level, Set uniqueTypes) {
		StringBuffer sb = new StringBuffer();
		sb.append(System.getProperty("line.separator"));
		for(int j=0; j < level; j++)
    	{
			sb.append("\t");
    	}
		sb.append(Messages.getString("10106") + name);
		sb.append(" qRequest= "+this.qRequest);
		sb.append(" qResponse= "+this.qResponse); 			
		sb.append(" qname= "+this.qname);
		
		// All three sections share uniqueTypes, so a type already expanded under inParts prints
		// only as already printed when it recurs deeper under outParts.
		addPartsDetails(sb, inDetails, level, "inParts", uniqueTypes);
		addPartsDetails(sb, outDetails, level, "outParts", uniqueTypes);
		addPartsDetails(sb, exceptionDetails, level, "exceptionParts", uniqueTypes);
    	return sb.toString();
	}

	private void addPartsDetails(StringBuffer sb, ClassDetail[] op, int level,
			String string, Set uniqueTypes) {
		if(op!=null && op.length > 0)
		{
			sb.append(System.getProperty("line.separator"));
			for(int j=0; j<level+1; j++)
			{
				sb.append("\t");
			}
			sb.append(" >>>> "+string+Messages.getString("10107"));
		}else{
			sb.append(System.getProperty("line.separator"));
			for(int j=0; j<level+1; j++)
			{
				sb.append("\t");
			}
			sb.append(" >>>> "+string+Messages.getString("10108"));
		}
    	
    	
    	// Top-level parts are always printed in full; uniqueTypes filters only their children.
    	for(int j = 0; op != null &&  j < op.length; j++)
    	{			
    		sb.append(op[j].toString(level+1, uniqueTypes));
    		sb.append(System.getProperty("line.separator"));
		}
	}
	
	
}
