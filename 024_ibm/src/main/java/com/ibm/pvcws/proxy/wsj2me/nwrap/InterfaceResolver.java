/*
 * Collects, depth-first, the interfaces a class implements and their superinterfaces, pairing each
 * with its declared methods. The given class itself is not recorded, only what getInterfaces
 * returns for it and, recursively, for each result. Each interface is added before its own
 * superinterfaces, and one reachable by two paths is added twice.
 */
package com.ibm.pvcws.proxy.wsj2me.nwrap;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class InterfaceResolver {
	
	public static InterfaceMethodsMap[] getAllInterfacesInvolvedToMethodsMap(Class interfZZZ) throws NWrapException{
		ArrayList interfaceMethodsList = new ArrayList();
		resolveInterfacesMethods(interfZZZ,interfaceMethodsList);
		// The array keeps the order of the walk.
		InterfaceMethodsMap[] interfacesMap=(InterfaceMethodsMap[]) interfaceMethodsList.toArray(new InterfaceMethodsMap[interfaceMethodsList.size()]);
		return interfacesMap;
	}
	private static void resolveInterfacesMethods(Class interfZZZ,ArrayList interfaceMethodsList) throws NWrapException{
		Class[] allInterf = interfZZZ.getInterfaces();
		for(int i=0;i<allInterf.length;i++){
			Method[] declaredMethod=allInterf[i].getDeclaredMethods();
			InterfaceMethodsMap intMap=new InterfaceMethodsMap();
			intMap.setDeclaredMethods(declaredMethod);
			intMap.setInterfaceClass(allInterf[i]);
			interfaceMethodsList.add(intMap);
			// The interface's Class object is walked directly, whichever loader defined it.
			Class intSuperClazz=allInterf[i];
			resolveInterfacesMethods(intSuperClazz, interfaceMethodsList);
		}
		
	}
	
	private static Class loadSuperInterfaceClass(String inSuperClazz) throws NWrapException{
		try {
			return Class.forName(inSuperClazz);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw new NWrapException(e.getMessage());
		}
	}
}
