/*
 * Builds a WSDL port model from a service class by reflection, turning every method declared on
 * the interfaces the class implements into one operation. Each operation's request, response and
 * exception part lists also go into the converter's shared types table. The factory hands that
 * table to PortMapper after convert returns. Each parameter, return and exception type is passed
 * through the inherited resolve call as its part is built.
 */
package com.ibm.pvcws.internal.marshal.nwrap;

import com.ibm.pvcws.internal.bytecode.ParamReader;
import com.ibm.pvcws.internal.marshal.InterfaceToPort;
import com.ibm.pvcws.internal.wsdl.Operation;
import com.ibm.pvcws.internal.wsdl.Port;
import com.ibm.pvcws.wsdlgleaner.CustomClassDescriber;
import com.ibm.pvcws.wsdlgleaner.QNameElement;
import com.ibm.pvcws.wsdlgleaner.QPart;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.xml.namespace.QName;

public class ExtendedInterfaceToPort extends InterfaceToPort {
		
	public static Port makePort(String sei, Class cls) {
		return (new ExtendedInterfaceToPort()).convert(sei, cls);
	}
	
	public Port convert(String location, Class portClass) {
		/*
		 * Loads the WSDL creation stuff
		 */
		pr = null;
		try {
			// A read failure is only printed; pr stays null and conversion continues.
			pr = new ParamReader(portClass);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		
		Port p = new Port();
		p.qname = new QName(Utils.getNS(portClass), this.getName(portClass));
		p.location = location;

		InterfaceMethodsMap[] im = null;
		java.lang.reflect.Method[] ms = null;
		try{
			// Interfaces arrive in depth-first order, and p.ops keeps that order.
			im = InterfaceResolver.getAllInterfacesInvolvedToMethodsMap(portClass);
		}catch (NWrapException e) {
			e.printStackTrace();
			// The checked NWrapException is rethrown unchecked, keeping only its message.
			throw new RuntimeException(e.getMessage());
		}
		ArrayList ops = new ArrayList();
		
		for(int i =0; i<im.length;i++){
			// Each interface uses its own namespace, so methods declared on a super-interface land
			// in that super-interface's namespace.
			String ns = Utils.getNS(im[i].getInterfaceClass());
			ms = im[i].getDeclaredMethods();	
			for (int j = 0; j < ms.length; j++)
			{
				ops.add(methodToOp(ms[j], ns));
			}
		}
		
		p.ops = (Operation[])ops.toArray(new Operation[ops.size()]);
		return p;
	}
	
	/**
	 * Maps one method to an operation: the request element is named after the method and the
	 * response element is the method name plus Response. A non-void return gives one out part, and
	 * each parameter gives one in part. op.types is the converter's table, so a later method with
	 * the same request name overwrites this entry.
	 */
	public ExtendedWSDLOperation methodToOp(Method m, String ns) {
		// Set first, so it holds this interface's namespace while the parts below are built.
		this.defaultNS = ns;
		ExtendedWSDLOperation op = new ExtendedWSDLOperation();
		op.types = this.types;
		op.extensions = this.extensions;
		
		int sigIndex = 0;
		op.name = m.getName();
		op.qname = new QName(ns, op.name);
		op.qRequest = new QNameElement(ns, op.name);
		op.qResponse = new QNameElement(ns, op.name + "Response");
		if (m.getReturnType() != void.class) 
		{
			op.out = new QPart[1];
			op.out[0] = paramToQPart(m.getName() + "Response", m.getReturnType(), ns);
			// result names the single out part; outSigPos -1 marks the return value as having no
			// parameter position.
			op.result = op.out[0].name;  
			op.resultPos = 0;
			op.outSigPos = new int[1];
			op.outSigPos[0] = -1;
		} else
		{
			// For a void method the response element's namespace goes through NameSpaceResolver,
			// and with an empty ns it stays null. Example: a void method ping gets response
			// element pingResponse with no parts.
			String tns = null;
			if (ns.length() > 0) {
				tns = NameSpaceResolver.resolvePackageNSToActualNS(ns);
			}
			op.qResponse = new QNameElement(tns, op.name + "Response");
			op.out = new QPart[0];
			op.result = null;
			op.resultPos = -1;
			op.outSigPos = new int[0];
		} 
		
		processExceptionTypes(m.getExceptionTypes(), op);
		
		Class[] inputParms = m.getParameterTypes();
		op.signature = new QName[inputParms.length];
		op.sigOutPos = new int[inputParms.length];	
		op.in = new QPart[inputParms.length];
		op.inSigPos = new int[inputParms.length];
		op.sigInPos = new int[inputParms.length];

		for (int i = 0; i < inputParms.length; i++)
		{ 
			// Every input part is named after the method, not the parameter. Positions map one to
			// one, and sigOutPos -1 marks each parameter as input only.
			op.in[i] = paramToQPart(op.name, inputParms[i], ns);
			op.signature[sigIndex++] = op.in[i].name;
			op.inSigPos[i] = i;
			op.sigInPos[i] = i;
			op.sigOutPos[i] = -1;
		}
		op.types.put(op.qRequest, op.in);
		op.types.put(op.qResponse, op.out);
		return op;
	}
	
	/**
	 * One-dimensional arrays and plain types take the same path; only two-dimensional arrays get
	 * type names built here.
	 */
	public QPart paramToQPart(String paramName, Class paramType, String ns) {
		if(paramType.isArray()){
			Class baseComponentType = paramType.getComponentType();
			if(!baseComponentType.isArray()){
				CustomClassDescriber.ClassDescriptor cls = cd.getQType(paramType);
				resolve(cls.qname,paramType);
				return new QPart(new QName(ns, paramName), cls.qname, cls.minOccurs, cls.maxOccurs, cls.nillable, true);
			}else{
				// two dimensional array
				Class internalBaseComponentType = baseComponentType.getComponentType();
				// Class.toString of a primitive is its bare name, so int[][] gives
				// ArrayOfArrayOf_xsd_int here and ArrayOf_xsd_int for the inner type. The part is
				// optional (0..1) and nillable.
				QName paramTypeQName = new  QName(ns, "ArrayOfArrayOf_xsd_"+internalBaseComponentType.toString());
				resolve(paramTypeQName, paramType);
				
				QName baseComponentTypeQName = new  QName(ns, "ArrayOf_xsd_"+internalBaseComponentType.toString());
				resolve(baseComponentTypeQName, baseComponentType);
				return new QPart(new QName(ns, paramName), paramTypeQName , 0, 1, true,true);	
			}
		}else{
			CustomClassDescriber.ClassDescriptor cls = cd.getQType(paramType);
			resolve(cls.qname,paramType);
			return new QPart(new QName(ns, paramName), cls.qname, cls.minOccurs, cls.maxOccurs, cls.nillable, true);
		}
	}

	/**
	 * Fills exceptionTypes and exceptionMessages in parallel, one slot per declared exception, and
	 * registers each one-part list under its message name.
	 */
	private void processExceptionTypes(Class[] exceptionTypes, ExtendedWSDLOperation op){
		op.exceptionTypes = new QPart[exceptionTypes.length];
		op.exceptionMessages = new QName[exceptionTypes.length];
		for(int i=0;i<exceptionTypes.length;i++){
			String name = Utils.getName(exceptionTypes[i].getName());
			QName key = new QName(Utils.getNS(exceptionTypes[i].getClass()), name);
			op.exceptionMessages[i] = key;
			op.exceptionTypes[i] = paramToQPart(name, exceptionTypes[i]);
			op.types.put(key, new QPart[]{op.exceptionTypes[i]});
		}
	}
	
	/**
	 * Delegates unchanged to the inherited conversion; unlike the three-argument form, it places
	 * the part in no namespace.
	 */
	@Override
	public QPart paramToQPart(String paramName, Class type) {
		return super.paramToQPart(paramName, type);	
	}
}
