/*
 * Lists by reflection every interface a class implements, directly or through super-interfaces,
 * each paired with the methods it declares.
 */
package com.ibm.pvcws.internal.marshal.nwrap;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class InterfaceResolver {
	
	
	/**
	 * Example: class C implements A and B, and A extends X, which gives A, X, B. Interfaces of C's
	 * superclass are not included, and an interface reached by two paths is listed once per path.
	 * If cls is itself an interface, only its super-interfaces appear.
	 */
	public static InterfaceMethodsMap[] getAllInterfacesInvolvedToMethodsMap(Class cls) throws NWrapException{
		ArrayList al = new ArrayList();
		resolveInterfacesMethods(cls, al);
		return (InterfaceMethodsMap[]) al
				.toArray(new InterfaceMethodsMap[al.size()]);
	}
	
	

	private static void resolveInterfacesMethods(Class portClass, ArrayList al) throws NWrapException{
		Class[] interfaces = portClass.getInterfaces();
		InterfaceMethodsMap interfaceMethodsMap = null;
		for(int i = 0; i<interfaces.length;i++){
			Method[] declaredMethods = interfaces[i].getDeclaredMethods();
			interfaceMethodsMap = new InterfaceMethodsMap();
			interfaceMethodsMap.setDeclaredMethods(declaredMethods);
			interfaceMethodsMap.setInterfaceClass(interfaces[i]);
			al.add(interfaceMethodsMap);
			// Recurse on the Class object itself, so an interface visible only to another
			// loader is still resolved.
			resolveInterfacesMethods(interfaces[i], al);
			
		}
	}

	
	
	private static Class loadSuperInterfaceClass(String className) throws NWrapException{
		Class internalClass = null;
		try {
			// ClassNotFoundException is wrapped in NWrapException, keeping only its message.
			internalClass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw new NWrapException(e.getMessage());
		}
		return internalClass;
	}

}
