/*
 * Collects the field declarations of a generated class. Each addField call appends new Utf8,
 * NameAndType and FieldRef entries to the shared ConstantPool at once, and keeps the indexes for
 * later output. write then emits fields_count followed by one field_info per field, so every field
 * must be added before write is called.
 */
package com.ibm.pvcws.internal.bytecode;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

//Fields class : interface members
class Fields {
	private Vector members;
	private ConstantPool pool;
	private short count;
	private short class_index;
	
	static class FieldInfo {
		short access_flags;
		short name_index;
		short descriptor_index;
		short attributes_count;
		short ref;
	}
	Fields(ConstantPool pool, short class_index) {
		this.pool = pool;
		this.class_index = class_index;
		count = 0;
		members = new Vector();
	}
	
	FieldInfo[] getFields() {
		return (FieldInfo[]) members.toArray(new FieldInfo[0]);
	}
	
	/**
	 * Returns the FieldRef index, not the name index, so bytecode can refer to the field; a
	 * repeated name adds a second set of entries, since nothing is merged.
	 */
	short addField(String name, String descriptor, short access_flags) throws IOException {
		FieldInfo info = new FieldInfo();
		info.access_flags = access_flags;
		info.name_index = pool.addName(name);
		info.descriptor_index = pool.addName(descriptor);
		info.attributes_count = 0;
		short nameAndTypeIndex = pool.addNameAndType(info.name_index, info.descriptor_index);
		info.ref = pool.addFieldRef(class_index, nameAndTypeIndex);
		members.add(info);
		count++;
		return info.ref;
	}
	
	//u2 fields_count; field_info fields[fields_count];
	void write(DataOutputStream out) throws IOException {
		out.writeShort(count);
		for(int i=0; i<count; i++) {
			writeField(out, (FieldInfo) members.elementAt(i));
		}
	}
	
	private void writeField(DataOutputStream out, FieldInfo info) throws IOException {
		out.writeShort(info.access_flags);
		out.writeShort(info.name_index);
		out.writeShort(info.descriptor_index);
		// attributes_count is always 0, so no attribute data follows.
		out.writeShort(info.attributes_count);
	}
}
