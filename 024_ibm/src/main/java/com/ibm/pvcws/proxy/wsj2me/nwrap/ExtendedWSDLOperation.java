package com.ibm.pvcws.proxy.wsj2me.nwrap;

import com.ibm.pvcws.wsdlgleaner.QPart;
import com.ibm.pvcws.wsdlgleaner.WSDLOperation;

import java.util.Arrays;

import javax.xml.namespace.QName;

/**
 * Class to provide an operation in the wsdl
 *
 */
public class ExtendedWSDLOperation extends WSDLOperation{
	//assume that class name and part or message names are same
	public QPart[] exceptionTypes;
	public QName[] exceptionMessages;
	
	
	public String toString(){
		return	" name ="+ name +
				" qname ="+ qname + 
				" qRequest ="+ qRequest +
				" qResponse =" +qResponse +
				" result ="+result +
				" exceptionTypesQparts =" + (exceptionTypes!=null?(Arrays.asList(exceptionTypes).toString()):"[null]") +
				" exceptionTypesMessages =" + (exceptionMessages!=null?(Arrays.asList(exceptionMessages).toString()):"[null]");
	}
	
}
