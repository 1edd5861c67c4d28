/*
 * Pairs one interface Class with the methods it declares; InterfaceResolver fills it and
 * ExtendedInterfaceToPort turns each method into an operation.
 */
package com.ibm.pvcws.proxy.wsj2me.nwrap;

import java.lang.reflect.Method;

public class InterfaceMethodsMap {

	private Class interfaceClass;
	private Method[] declaredMethods;
	
	public Method[] getDeclaredMethods() {
		return declaredMethods;
	}
	public Class getInterfaceClass() {
		return interfaceClass;
	}
	public void setDeclaredMethods(Method[] declaredMethods) {
		this.declaredMethods = declaredMethods;
	}
	public void setInterfaceClass(Class interfaceClass) {
		this.interfaceClass = interfaceClass;
	}
}
