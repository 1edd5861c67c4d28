/*
 * Collects method declarations for a generated class and writes methods_count and method_info
 * entries. All methods share one constant pool. A method given bytecode gets a single Code
 * attribute, while a method given null gets none, which suits abstract interface methods.
 */
package com.ibm.pvcws.internal.bytecode;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

//Methods class : interface methods
class Methods {
	private Vector members;
	private ConstantPool pool;
	private short code_name_index;
	private short count;
	
	private static class MethodInfo {
		short access;
		short name_index;
		short descriptor_index;
		short attributes_count = 1;
		short code_name_index;
		short max_stack = (short) 0x80;
		short max_locals = (short) 0x04;
		short exception_table_length = 0;
		short code_attributes_count = 0;
		byte[] byteCode;
	}
	
	/**
	 * Counts the fixed Code fields that follow attribute_length, apart from the code bytes. For
	 * example, 10 bytes of code give an attribute_length of 10 + 12 = 22.
	 */
	static final int STRUCT_LENGTH = 
			  2 	// max_stack
			+ 2		// max_locals
			+ 4		// length of code
			+ 2		// exception_table_length
			+ 2;	// code_attributes_count
	
	Methods(ConstantPool pool) throws IOException {
		this.pool = pool;
		count = 0;
		members = new Vector();
		// The constructor adds "Code" once, so every Code attribute shares this one Utf8 index; it
		// is added even if no method has bytecode.
		code_name_index = pool.addName("Code");
	}
	
	void addMethod(String name, String descriptor, short access, byte[] byteCode) throws IOException {
		MethodInfo info = new MethodInfo();
		info.access = access;
		info.name_index = pool.addName(name);
		info.descriptor_index = pool.addName(descriptor);
		// Null bytecode means attributes_count is 0, so writeMethod never reads byteCode.
		info.attributes_count = (byteCode==null) ? 0 : (short) 1;
		info.code_name_index = code_name_index;
		// These values overwrite the same defaults set in MethodInfo.
		info.max_stack = (short) 0x80;
		info.max_locals = (short) 0x04;
		info.exception_table_length = 0;
		info.code_attributes_count = 0;
		info.byteCode = byteCode;
		members.add(info);
		count++;
	}
	
	void write(DataOutputStream out) throws IOException {
		out.writeShort(count);
		for(int i=0; i<count; i++) {
			writeMethod(out, (MethodInfo) members.elementAt(i));
		}
	}
	
	private void writeMethod(DataOutputStream out, MethodInfo info) throws IOException {
		out.writeShort(info.access);
		out.writeShort(info.name_index);
		out.writeShort(info.descriptor_index);
		out.writeShort(info.attributes_count);
		
		if(info.attributes_count > 0) {
			out.writeShort(info.code_name_index);
			out.writeInt(info.byteCode.length + STRUCT_LENGTH);
			out.writeShort(info.max_stack);
			out.writeShort(info.max_locals);
			out.writeInt(info.byteCode.length);
			out.write(info.byteCode);
			out.writeShort(info.exception_table_length);
			out.writeShort(info.code_attributes_count);
		}
	}
}
