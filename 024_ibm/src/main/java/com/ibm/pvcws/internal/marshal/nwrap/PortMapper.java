/*
 * Converts a parsed WSDL port into an NWrapPort whose operations carry ClassDetail trees for their
 * input parts, output parts and fault message parts. createNWrapPortFromWSDLPort walks the
 * operations in order and hands each one to getOperationDetails, which expands every part through
 * partTable, a Hashtable from a type or message QName to its QPart array. One HashMap of processed
 * types, keyed by type QName, is shared across the whole port, so each type is expanded once.
 * Later parts of the same type get their own ClassDetail but reuse the first expansion's child
 * array.
 */
package com.ibm.pvcws.internal.marshal.nwrap;

import com.ibm.pvcws.internal.wsdl.Port;
import com.ibm.pvcws.wsdlgleaner.QPart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;

import javax.xml.namespace.QName;

public class PortMapper {

	public static NWrapPort createNWrapPortFromWSDLPort(Port port, Hashtable parmsHash) throws NWrapException{

		NWrapPort portInfo=new NWrapPort();
		// Created per call, so expansions are shared between the operations of one port but never
		// between ports.
		HashMap alreadyProcessedClasses = new HashMap();


		portInfo.setLocation(port.location);
		portInfo.setQname(port.qname);

		// Copying into a typed array needs every element of port.ops to be an
		// ExtendedWSDLOperation; any other element makes toArray throw ArrayStoreException.
		ExtendedWSDLOperation[] opList= (ExtendedWSDLOperation[]) Arrays.asList(port.ops).toArray( new ExtendedWSDLOperation[0]);

		OperationDetail[] operationDetails= new OperationDetail[opList.length];
		for(int i=0;i<opList.length; i++){

			operationDetails[i]=getOperationDetails(opList[i],parmsHash,alreadyProcessedClasses);
		}
		portInfo.setOperationDetails(operationDetails);

		return portInfo;
	}


	private static OperationDetail getOperationDetails(ExtendedWSDLOperation op,
			Hashtable partTable, HashMap alreadyProcessedClasses) throws NWrapException{

		OperationDetail opDetails=new OperationDetail();

		ClassDetail[] opInDetails=processMethodInputOutputTypes(op.in,partTable,alreadyProcessedClasses );

		ClassDetail[] opOutDetails=processMethodInputOutputTypes(op.out,partTable,alreadyProcessedClasses );

		// Fault types are expanded after the input and output types, so a type already seen in a
		// parameter is reused here rather than expanded again.
		ClassDetail[] exceptionDetails=processExceptionTypes(op,partTable,alreadyProcessedClasses );


		opDetails.setInDetails(opInDetails);
		opDetails.setOutDetails(opOutDetails);
		opDetails.setExceptionDetails(exceptionDetails);

		opDetails.setQRequest(op.qRequest);
		opDetails.setQResponse(op.qResponse);
		opDetails.setName(op.name);
		opDetails.setQname(op.qname);


		return opDetails;
	}


	private static ClassDetail[] processMethodInputOutputTypes(QPart[] parts,
			Hashtable partTable, HashMap alreadyProcessedClasses) throws NWrapException {

		QPart[] inParts= parts;
		ArrayList classDetailList = new ArrayList(20);


			for(int i=0; inParts!=null && i<inParts.length; i++){

				ClassDetail result = (ClassDetail)alreadyProcessedClasses.get(inParts[i].qType);
				if(result==null){
					// Type not processed yet

					ClassDetail classDetail=new ClassDetail();
					initializeClassDetail(classDetail,inParts[i]);
					// Registering before recursing lets a type that contains itself find this
					// entry instead of recursing without end.
					alreadyProcessedClasses.put(inParts[i].qType,classDetail);
					recurseForClassDetails(inParts[i].qType,classDetail,partTable,alreadyProcessedClasses);
					classDetailList.add(classDetail);

				}else{
					// In case we are processing the same bean again. we have already processed the details
					// So we just get the object from the map
					// and refer to it.
					ClassDetail repeatedClassDetail=new ClassDetail();
					initializeClassDetail(repeatedClassDetail,inParts[i]);
					// The repeat keeps this part's own name, type and occurrence flags but points
					// at the first expansion's child array, so that array is shared by every
					// repeat.
					repeatedClassDetail.setClassDetails(result.getClassDetails());
					classDetailList.add(repeatedClassDetail);
				}
			}
		return (ClassDetail[])classDetailList.toArray( new ClassDetail[classDetailList.size()]);

	}


	private  static ClassDetail[]  processExceptionTypes(ExtendedWSDLOperation op,
			Hashtable partTable, HashMap alreadyProcessedClasses) throws NWrapException {

		// A null fault list yields an empty array, and a fault message with no entry in partTable
		// adds nothing.
		QName[] inParts= op.exceptionMessages;

		if(inParts!=null){
		ArrayList classDetailListOfList =new ArrayList();

			for(int i=0; i<inParts.length; i++){
				ArrayList classDetailList = new ArrayList(20);

				QPart[] nestedparts=(QPart[])partTable.get(inParts[i]);

			for(int j=0; nestedparts!=null && j<nestedparts.length; j++){
		Object nullsettingObject=null;

				ClassDetail result=null;
				if(nestedparts[j]!=null){
					result=(ClassDetail)alreadyProcessedClasses.get(nestedparts[j].qType);
				}

				if(result==null){
					// Type not processed yet (or empty part).
					// The part is registered in the map before recursing
					// so that we don't create a
					// recursive chain

					ClassDetail classDetail=new ClassDetail();
					initializeClassDetail(classDetail,nestedparts[j]);

					// A null part still adds an empty ClassDetail to the result but is neither
					// registered nor expanded.
					if(nestedparts[j]!=null){
						alreadyProcessedClasses.put(nestedparts[j].qType,classDetail);
						recurseForClassDetails
						(nestedparts[j].qType,classDetail,partTable,alreadyProcessedClasses);
					}

					classDetailList.add(classDetail);

				}else{
					ClassDetail repeatedNestedClassDetail=new ClassDetail();
					initializeClassDetail(repeatedNestedClassDetail,nestedparts[j]);
					repeatedNestedClassDetail.setClassDetails(result.getClassDetails());
					classDetailList.add(repeatedNestedClassDetail);
				}

			}
				// The parts of every fault message are flattened into one array, with no marker
				// where one message ends and the next begins.
				classDetailListOfList.addAll(classDetailList);
			}

			return (ClassDetail[])classDetailListOfList.toArray( new ClassDetail[classDetailListOfList.size()]);
		}
		return  new ClassDetail[0];
	}

	/**
	 * Fills aClassDetail's children from the parts that partTable lists for qtype; a type with no
	 * entry gets an empty child array. For a type A with a field of type A, A is already in the
	 * map, so the field becomes a repeat that points at A's child array, which is filled in when
	 * this call returns.
	 */
	private static void  recurseForClassDetails(QName qtype,
			ClassDetail aClassDetail, Hashtable partTable , HashMap alreadyProcessedClasses) throws NWrapException{


		QPart[] nestedparts=(QPart[])partTable.get(qtype);
		ArrayList classDetailList = new ArrayList(20);
		// Sized to the part count because each loop pass adds exactly one entry, so the toArray
		// call below fits the list into this same array.
		ClassDetail[] children = new ClassDetail[nestedparts==null ? 0 : nestedparts.length];
		aClassDetail.setClassDetails(children);

		for(int i=0; nestedparts!=null && i<nestedparts.length; i++){
		ClassDetail result = (ClassDetail)alreadyProcessedClasses.get(nestedparts[i].qType);
		if(result==null){
			// Type not processed yet
			ClassDetail classDetail=new ClassDetail();
			initializeClassDetail(classDetail,nestedparts[i]);
			alreadyProcessedClasses.put(nestedparts[i].qType,classDetail);
			recurseForClassDetails(nestedparts[i].qType,classDetail,partTable,alreadyProcessedClasses);

			classDetailList.add(classDetail);

		}else{
			ClassDetail repeatedClassDetail=new ClassDetail();
			initializeClassDetail(repeatedClassDetail,nestedparts[i]);

			repeatedClassDetail.setClassDetails(result.getClassDetails());
			classDetailList.add(repeatedClassDetail);
		}
	}

	// The child array is attached before the walk and filled here, so a recursive reference seen
	// during the walk shares the same array as the first expansion.
	aClassDetail.setClassDetails((ClassDetail[])classDetailList.toArray(children));

	}


	/**
	 * A null part leaves cd at its defaults; isOptional is written through both setOptional and
	 * setIsOptional.
	 */
	private static void initializeClassDetail(ClassDetail cd, QPart qPart){

		if(qPart!=null){
			cd.setQName(qPart.name);
			cd.setQType(qPart.qType);
			cd.setType(qPart.contentType);
			cd.setOptional(qPart.isOptional);
			cd.setMinOccurs(qPart.minOccurs);
			cd.setMaxOccurs(qPart.maxOccurs);
			cd.setNillable(qPart.isNillable);
			cd.setArray(qPart.isArray);
			cd.setIsOptional(qPart.isOptional);

		}
	}


}
