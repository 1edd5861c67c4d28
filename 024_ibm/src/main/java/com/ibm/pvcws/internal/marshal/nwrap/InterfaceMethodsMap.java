/*
 * Pairs one interface with the methods it declares itself, as collected by InterfaceResolver and
 * turned into operations by ExtendedInterfaceToPort.
 */
package com.ibm.pvcws.internal.marshal.nwrap;

import java.lang.reflect.Method;

public class InterfaceMethodsMap {
	
	private Method[] declaredMethods;
	private Class interfaceClass;
	
	public Method[] getDeclaredMethods() {
		return declaredMethods;
	}
	public Class getInterfaceClass() {
		return interfaceClass;
	}
	public void setDeclaredMethods(Method[] declaredMethods) {
		this.declaredMethods = declaredMethods;
	}
	public void setInterfaceClass(Class inteferaceClass) {
		this.interfaceClass = inteferaceClass;
	}

}
