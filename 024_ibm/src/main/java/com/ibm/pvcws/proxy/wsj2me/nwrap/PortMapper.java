/*
 * Converts a parsed WSDLPort into an NWrapPort by turning each operation's input, output and fault
 * parts into trees of ClassDetail objects. createNWrapPortFromWSDLPort makes one qTypeMap per port
 * and threads it through every helper, so the children of a qType are expanded only the first time
 * that type is met anywhere in the port. The supplied typeMap is only read. It maps a type or
 * message QName to the QPart array describing its members, and the recursion follows it downward
 * from each part's qType.
 */
package com.ibm.pvcws.proxy.wsj2me.nwrap;

import com.ibm.pvcws.wsdlgleaner.QPart;
import com.ibm.pvcws.wsdlgleaner.WSDLPort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import javax.xml.namespace.QName;

public class PortMapper {
	public static NWrapPort createNWrapPortFromWSDLPort(WSDLPort wsdlPort, Hashtable typeMap) throws NWrapException {
		final NWrapPort nwrapPort = new NWrapPort();
		// Shared by every operation of this port, so a type expanded for one operation is reused
		// by the later ones.
		final HashMap qTypeMap = new HashMap();
		nwrapPort.setLocation(wsdlPort.location);
		nwrapPort.setQname(wsdlPort.qname);
		// Copies ops into a typed ExtendedWSDLOperation array. toArray throws ArrayStoreException
		// if any element is not an ExtendedWSDLOperation.
		final ExtendedWSDLOperation[] extendedWSDLOperation = (ExtendedWSDLOperation[]) Arrays
				.asList(wsdlPort.ops).toArray(new ExtendedWSDLOperation[0]);
		OperationDetail[] operationDetails = new OperationDetail[extendedWSDLOperation.length];
		for (int i = 0; i < extendedWSDLOperation.length; i++) {
			OperationDetail operationDetail = getOperationDetails(extendedWSDLOperation[i], typeMap,
					qTypeMap);
			operationDetails[i] = operationDetail;
		}
		nwrapPort.setOperationDetails(operationDetails);
		return nwrapPort;
	}

	private static OperationDetail getOperationDetails(
			ExtendedWSDLOperation extendedWSDLOperation, Hashtable typeMap,
			final HashMap qTypeMap) throws NWrapException {
		final OperationDetail operationDetail = new OperationDetail();
		ClassDetail[] inDetails=null, outDetails=null, exceptionDetails=null; 
		// In, out and exception parts are processed in that order against the same qTypeMap, so
		// this order decides which occurrence of a type is the one expanded.
		inDetails = processMethodInputOutputTypes(extendedWSDLOperation.in,typeMap,qTypeMap);
		outDetails = processMethodInputOutputTypes(extendedWSDLOperation.out,typeMap,qTypeMap);
		exceptionDetails = processExceptionTypes(extendedWSDLOperation, typeMap, qTypeMap);
		operationDetail.setInDetails(inDetails);
		operationDetail.setOutDetails(outDetails);
		operationDetail.setExceptionDetails(exceptionDetails);
		operationDetail.setQRequest(extendedWSDLOperation.qRequest);
		operationDetail.setQResponse(extendedWSDLOperation.qResponse);
		operationDetail.setName(extendedWSDLOperation.name);
		operationDetail.setQname(extendedWSDLOperation.qname);
		return operationDetail;
	}

	/**
	 * Returns one ClassDetail per part, in part order, and an empty array for null parts. A qType
	 * already in qTypeMap gets a fresh ClassDetail that carries this part's own name and flags but
	 * the child array of the cached one. An unseen qType gets a new ClassDetail that is cached and
	 * then expanded. For example, parts x:T and y:T yield two ClassDetails: only x is expanded
	 * through typeMap, and y takes the children cached for T.
	 */
	private static ClassDetail[] processMethodInputOutputTypes(
			QPart[] qPart, Hashtable typeMap, final HashMap qTypeMap) throws NWrapException {
		ClassDetail[] outDetails;
		QPart[] qParts = qPart;
		ClassDetail childClassDetail;
		ClassDetail classDetail;
		List tempList = new ArrayList(20);
		for (int i = 0; qParts != null && i < (qParts.length); i++) {
			childClassDetail = (ClassDetail) qTypeMap.get((qParts[i]).qType);
			if (childClassDetail != null) {
				classDetail = new ClassDetail();
				initializeClassDetail(classDetail, qParts[i]);
				classDetail
						.setClassDetails(childClassDetail.getClassDetails());
				tempList.add(classDetail);
			} else {
				childClassDetail = new ClassDetail();
				initializeClassDetail(childClassDetail, qParts[i]);
				// Caching before recursing lets a type that refers to itself, directly or through
				// others, find this entry on re-entry, so it stops there instead of expanding
				// again.
				qTypeMap.put(qParts[i].qType, childClassDetail);
				recurseForClassDetails(
						qParts[i].qType, childClassDetail, typeMap,
						qTypeMap);
				tempList.add(childClassDetail);
			}
		}
		outDetails = new ClassDetail[tempList.size()];
		tempList.toArray(outDetails);
		return outDetails;
	}
	
	private static ClassDetail[] processExceptionTypes(ExtendedWSDLOperation extendedWSDLOperation,Hashtable typeMap, final HashMap qTypeMap) throws NWrapException{		
		// Each fault message QName is looked up in typeMap, and a message with no entry
		// contributes nothing. The parts of all messages are flattened into one array in message
		// order. A null exceptionMessages gives an empty array.
		if(extendedWSDLOperation.exceptionMessages!=null){
			List tempList = new ArrayList();
			List tempList1 = null;			
			QName[] exceptions = extendedWSDLOperation.exceptionMessages;
			QPart[] qParts = null;
			ClassDetail childClassDetail; 
			ClassDetail classDetail;
			for(int i=0; i<exceptions.length; i++){
				tempList1 = new ArrayList(20);
				qParts = (QPart[])typeMap.get(exceptions[i]);
				for (int j = 0; qParts != null && j < (qParts.length); j++) {
					childClassDetail = (ClassDetail) qTypeMap.get((qParts[j]).qType);
					if (childClassDetail != null) {
						classDetail = new ClassDetail();
						initializeClassDetail(classDetail, qParts[j]);
						classDetail
								.setClassDetails(childClassDetail.getClassDetails());
						tempList1.add(classDetail);
					} else {
						childClassDetail = new ClassDetail();
						initializeClassDetail(childClassDetail, qParts[j]);
						qTypeMap.put(qParts[j].qType, childClassDetail);
						recurseForClassDetails(
								qParts[j].qType, childClassDetail, typeMap,
								qTypeMap);
						tempList1.add(childClassDetail);
					}		
				}	
				tempList.addAll(tempList1);
			}
			ClassDetail[] results =  new ClassDetail[tempList.size()];
			tempList.toArray(results);
			return results;
		}else {
			ClassDetail[] results = new ClassDetail[0];    
			return results;
		}
	}
	
	/*
	 * Recursive function to fill in child ClassDetails
	 */
	private static void recurseForClassDetails(QName key,
			ClassDetail parentClassDetail, Hashtable typeMap,
			final HashMap qTypeMap) throws NWrapException {
		QPart[] childQparts;
		ClassDetail[] classDetails;
		ClassDetail childClassDetail;
		// Children come from typeMap under the parent's qType; with no entry, the parent still
		// gets an empty child array. Each child follows the same cache-then-recurse rule as the
		// top-level parts, so the recursion depth never exceeds the number of distinct qTypes.
		childQparts = (QPart[]) typeMap.get(key);
			
		ClassDetail classDetail;
		final List tempList = new ArrayList(20);
		for (int i = 0; childQparts != null && i < (childQparts.length); i++) {
			
			childClassDetail = (ClassDetail) qTypeMap
					.get((childQparts[i]).qType);
			if (childClassDetail != null) {
				classDetail = new ClassDetail();
				initializeClassDetail(classDetail, childQparts[i]);
				classDetail.setClassDetails(childClassDetail
						.getClassDetails());
				tempList.add(classDetail);
			} else {
				childClassDetail = new ClassDetail();
				initializeClassDetail(childClassDetail, childQparts[i]);
				qTypeMap.put(childQparts[i].qType, childClassDetail);					
				recurseForClassDetails(childQparts[i].qType,
						childClassDetail, typeMap, qTypeMap);
				tempList.add(childClassDetail);
			}
		}
		classDetails = new ClassDetail[tempList.size()];
		tempList.toArray(classDetails);
		// The parent's children are set only after all of them are built. A cached entry reached
		// again during its own expansion therefore still holds whatever children it had before
		// this line.
		parentClassDetail.setClassDetails(classDetails);						
	}
	
	/**
	 * Copies the part's name, type QName, content type, occurrence bounds and flags; isOptional is
	 * passed to both setOptional and setIsOptional.
	 */
	private static void initializeClassDetail(ClassDetail classDetail,
			QPart qPart) {
		classDetail.setQName(qPart.name);
		classDetail.setQType(qPart.qType);
		classDetail.setType(qPart.contentType);
		classDetail.setOptional(qPart.isOptional);
		classDetail.setMinOccurs(qPart.minOccurs);
		classDetail.setMaxOccurs(qPart.maxOccurs);
		classDetail.setNillable(qPart.isNillable);
		classDetail.setArray(qPart.isArray);
		classDetail.setIsOptional(qPart.isOptional);		
	}
	
}
