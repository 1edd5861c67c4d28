package com.ibm.pvcws.proxy.wsj2me.nwrap;

import com.ibm.pvcws.internal.util.byteCodeReader.ParamReader;
import com.ibm.pvcws.wsdlgleaner.CustomClassDescriber;
import com.ibm.pvcws.wsdlgleaner.InterfaceToPort;
import com.ibm.pvcws.wsdlgleaner.QNameElement;
import com.ibm.pvcws.wsdlgleaner.QPart;
import com.ibm.pvcws.wsdlgleaner.WSDLOperation;
import com.ibm.pvcws.wsdlgleaner.WSDLPort;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.xml.namespace.QName;

public class ExtendedInterfaceToPort extends InterfaceToPort{
	
	/**
	 * Entry to interface to port making
	 * @param endpoint
	 * @param intface
	 * @return
	 */
	public static WSDLPort makePort(String endpoint,Class intface){
		ExtendedInterfaceToPort t = new ExtendedInterfaceToPort();
		return t.convert(endpoint, intface);
	}
	/**
	 * Make a webservice description from an endpoint and interfce
	 * @param endpoint
	 * @param intface
	 * @return
	 */
	public WSDLPort convert(String endpoint,Class intface) {
		
		//Get the params from the byte code
		pr = null;
		// If the parameter names cannot be read, pr stays null and parts are named after the
		// method.
		try {
			pr = new ParamReader(intface);
		} catch (IOException e) {
			e.printStackTrace();
		}
		//Construct the port
		WSDLPort port = new WSDLPort();
		port.qname = new QName(Utils.getNS(intface), getName(intface));
		port.location = endpoint;

		//First check for inherited interfaces,and get the list of interfaces and their methods
		InterfaceMethodsMap[] interfacesMap= null;
		// Without the interface list no operations can be built, so the checked exception is
		// rethrown unchecked. Only its message is kept.
		try{
		interfacesMap = InterfaceResolver.getAllInterfacesInvolvedToMethodsMap(intface);
		}catch(NWrapException e){
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
		
		//Convert each method to an operation
		ArrayList ops = new ArrayList();
		// Every operation from every interface in the hierarchy goes into one flat list in
		// resolver order. Two methods with the same name in different interfaces each yield a
		// separate operation.
		for(int i=0;i<interfacesMap.length;i++){
			//Interface of the current entry
			Class interfaceName = interfacesMap[i].getInterfaceClass();
			//Resolve namesaces
			String defaultNS = Utils.getNS(interfaceName);
			//Get the list of methods from the current interface
			Method[] methods = interfacesMap[i].getDeclaredMethods();
			for(int j = 0; j < methods.length; ++j) {
				ExtendedWSDLOperation op = this.methodToOp(methods[j],defaultNS);
				ops.add(op);
			}
		}
		//Add the array of operations
		port.ops = (WSDLOperation[])ops.toArray(new WSDLOperation[ops.size()]);
		return port;
	}

	/**
	 * Create a op given the java reflection class and metdhod
	 * @param method
	 * @param defaultNS
	 * @return
	 */
	public ExtendedWSDLOperation methodToOp(Method method,String defaultNS){
		// This stores per-call state, so one converter instance must not be used for several
		// methods at the same time.
		this.defaultNS=defaultNS;
		//Create a new op
		ExtendedWSDLOperation op = new ExtendedWSDLOperation();
		//These sets same for all methods (maybe could copy)
		op.types = types;
		op.extensions = extensions;
		int sigPos = 0;
		//Operation name is the method name
		op.name = method.getName();
		op.qname = new QName(defaultNS, op.name);
		op.qRequest = new QNameElement(defaultNS, op.name);
		op.qResponse = new QNameElement(defaultNS, op.name+"Response");
		//Return value if any
		if(method.getReturnType() != Void.TYPE) {
			// A single return part is named "<method>Response"; for a method "add" the part is
			// "addResponse". outSigPos -1 marks the result as not being one of the signature
			// parameters.
			op.out = new QPart[1];
			op.out[0] = paramToQPart(method.getName()+"Response",
					method.getReturnType(),defaultNS);
			op.result = op.out[0].name;
			op.resultPos = 0;
			op.outSigPos = new int[1];
			op.outSigPos[0] = -1;			
		}
		else {
			op.out = new QPart[0];
			op.result = null;
			op.resultPos = -1;
			op.outSigPos = new int[0];
		}
		//Exception types if any
		processExceptionTypes(method.getExceptionTypes(),op);

		//Parameters
		Class[] params = method.getParameterTypes();
		//Create arrays that depend on the number of params
		op.signature = new QName[params.length];
		op.sigOutPos = new int[params.length];
		op.in = new QPart[params.length];
		op.inSigPos = new int[params.length];
		op.sigInPos = new int[params.length];
		//Create (and process) each param
		for(int i=0; i<params.length; ++i) {
			//Get the parameter name
			String[] paramNames=pr != null ? pr.getParameterNames(method) : null;
			String name=op.name;
			if (paramNames!=null){
				name=paramNames[i];
			}
			//Convert the param to a qpart
			op.in[i] = paramToQPart(name, params[i],defaultNS);
			//Put in the signature, in and out array
			op.signature[sigPos++] = op.in[i].name;
			// All parameters are input-only: positions map one-to-one, and sigOutPos -1 means no
			// parameter is also an output.
			op.inSigPos[i] = i;
			op.sigInPos[i] = i;
			op.sigOutPos[i] = -1;
		}
		//Put requests and responses in types
		op.types.put(op.qRequest,  op.in);
		op.types.put(op.qResponse, op.out);

		return op;
	}

	public QPart paramToQPart(String name, Class javaClass,String defaultNS){
		//Assume if not an array no problem
		if(javaClass.isArray() == false) {
			//Use class describer to get ctype of param
			CustomClassDescriber.ClassDescriptor cd1 = cd.getQType(javaClass);
			resolve(cd1.qname, javaClass);
			return new QPart(new QName(defaultNS, name), cd1.qname, cd1.minOccurs, cd1.maxOccurs, cd1.nillable,true);
		}
		//Check the type of array
		Class subClass = javaClass.getComponentType();
		
		if(subClass.isArray() == false) {
			//1D array
			CustomClassDescriber.ClassDescriptor cd2 = cd.getQType(javaClass);
			resolve(cd2.qname, javaClass);
			return new QPart(new QName(defaultNS, name), cd2.qname, cd2.minOccurs, cd2.maxOccurs, cd2.nillable,true);
		}
		//2 d array
		Class subSubClass = subClass.getComponentType();
		QName t1 = new QName(defaultNS, "ArrayOfArrayOf_xsd_"+subSubClass.getName());
		resolve(t1, javaClass);
		QName t2 = new QName(defaultNS, "ArrayOf_xsd_"+subSubClass.getName());
		resolve(t2, subClass);
		return new QPart(new QName(defaultNS, name), t1, 0, 1, true,true);
	}
	/**
	 * Process the array of exception types
	 * @param exceptionTypes
	 * @param op
	 */
	private void processExceptionTypes(Class[] exceptionTypes,ExtendedWSDLOperation op) {
		op.exceptionTypes=new QPart[exceptionTypes.length];
		op.exceptionMessages=new QName[exceptionTypes.length];
		for (int i=0; i<exceptionTypes.length;i++){
			String exceptionTypeMessageName=Utils.getName(exceptionTypes[i].getName());
			QName exceptionMessage=new QName(Utils.getNS(exceptionTypes[i]), exceptionTypeMessageName);
			op.exceptionMessages[i]=exceptionMessage;
			
			// This uses the two-argument overload, which goes to the superclass, so the part name
			// has no explicit defaultNS.
			op.exceptionTypes[i] = paramToQPart(exceptionTypeMessageName, exceptionTypes[i]);
			op.types.put(exceptionMessage, new QPart[]{op.exceptionTypes[i]});
		}
	}
	public QPart paramToQPart(String name, Class javaClass){
		return super.paramToQPart(name, javaClass);
	}
	private String getExceptionTypeMessageName(String exceptionTypeMessageName){
	    int indexOfLastDot=exceptionTypeMessageName.lastIndexOf(".");
	    return exceptionTypeMessageName.substring(indexOfLastDot+1);
	}
}
