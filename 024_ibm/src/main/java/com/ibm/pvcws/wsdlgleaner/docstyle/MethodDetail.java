/*
 * Holds one method's name, parameter types, return type and exception types. The setters keep the
 * arrays they are given, so changes made later to those arrays show through the getters.
 */
package com.ibm.pvcws.wsdlgleaner.docstyle;

public class MethodDetail {
	private Class[] parameters;
	private Class   returnType;
	private Class[] exception;
	private String  name;
	
	public Class[] getException() {
		return exception;
	}
	public Class[] getParameters() {
		return parameters;
	}
	public Class getReturnType() {
		return returnType;
	}
	public void setException(Class[] exceptions) {
		this.exception = exceptions;
	}
	public void setParameters(Class[] classes) {
		this.parameters = classes;
	}
	public void setReturnType(Class returnClass) {
		this.returnType = returnClass;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
}
