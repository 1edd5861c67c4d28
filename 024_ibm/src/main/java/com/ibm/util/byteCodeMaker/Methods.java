/*
 * Collects method entries and writes them as the methods table of a class file. Names and
 * descriptors are interned through the shared ConstantPool as each method is added. The "Code"
 * name is interned once in the constructor and reused by every Code attribute. write emits the
 * count, then each entry in the order it was added.
 */
package com.ibm.util.byteCodeMaker;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

class Methods {
	/**
	 * Bytes of a Code attribute after its length field, not counting the code: max_stack 2,
	 * max_locals 2, code_length 4, exception table length 2, attribute count 2. A five-byte getter
	 * therefore gives an attribute length of 17.
	 */
	static final int STRUCT_LENGTH = 12;
	private ConstantPool pool;
	private short code_name_index;
	private short count;
	private Vector members;

	private class MethodInfo {
		short access, name_index, descriptor_index, attributes_count = 1;
		short code_name_index, max_stack = 128, max_locals = 4, exception_table_length = 0, code_attributes_count = 0;
		byte[] byteCode;
	}

	Methods(ConstantPool pool) throws IOException {
		this.pool = pool;
		count = 0;
		members = new Vector();
		code_name_index = pool.addName("Code");
	}

	void addMethod(String methodName, String protoType, short access, byte[] byteCode) throws IOException {
		MethodInfo m = new MethodInfo();
		m.access = access;
		m.name_index = pool.addName(methodName);
		m.descriptor_index = pool.addName(protoType);
		// Null bytecode means zero attributes, so writeMethod writes no Code attribute and never
		// reads byteCode for that entry.
		m.attributes_count = (byteCode == null ? (short) 0 : (short) 1);
		m.code_name_index = code_name_index;
		// The same limits are used for every method; four locals cover this plus a long or double
		// argument.
		m.max_stack = 128;
		m.max_locals = 4;
		m.exception_table_length = 0;
		m.code_attributes_count = 0;
		m.byteCode = byteCode;
		members.add(m);
		// count is kept equal to members.size(), and write relies on this when indexing the
		// vector.
		count++;
	}

	void write(DataOutputStream out) throws IOException {
		out.writeShort(count);
		for (int i = 0; i < count; i++) {
			MethodInfo m = (MethodInfo)members.elementAt(i);
			writeMethod(out, m);
		}
	}

	private void writeMethod(DataOutputStream out, MethodInfo m) throws IOException {
		out.writeShort(m.access);
		out.writeShort(m.name_index);
		out.writeShort(m.descriptor_index);
		out.writeShort(m.attributes_count);
		// The Code attribute layout is: name index, length, stack and locals limits, code length,
		// code, then empty exception and attribute tables.
		if (m.attributes_count > 0) {
			out.writeShort(m.code_name_index);
			out.writeInt((int)(STRUCT_LENGTH + m.byteCode.length));
			out.writeShort(m.max_stack);
			out.writeShort(m.max_locals);
			out.writeInt((int)m.byteCode.length);
			out.write(m.byteCode);
			out.writeShort(m.exception_table_length);
			out.writeShort(m.code_attributes_count);
		}
	}
}
