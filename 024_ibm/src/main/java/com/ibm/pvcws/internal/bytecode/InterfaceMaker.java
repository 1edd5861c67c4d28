/*
 * Builds an interface by giving ByteCodeMaker interface flags and declaring each method abstract
 * public with no bytecode.
 */
package com.ibm.pvcws.internal.bytecode;

public class InterfaceMaker extends ByteCodeMaker {
	
	final static short INTERFACE_METHOD = 0x0401; //ABSTRACT PUBLIC 
	final static short INTERFACE = 0x0621; //ABSTRACT INTERFACE SUPER PUBLIC
	
	//constructor
	public InterfaceMaker(String name) {
		super(name, INTERFACE, null);
	}
	
	public void addMethod(String name,String descriptor) {
		super.addMethod(name, descriptor, INTERFACE_METHOD, null);
	}
}
