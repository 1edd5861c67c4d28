package com.ibm.pvcws.internal.bytecode;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

//class that used for data storage: constantPool
class ConstantPool{
	private ByteArrayOutputStream byteStream;
	private DataOutputStream data;
	/**
	 * Constant pool indexes start at 1; count holds the index of the last entry written, so
	 * ++count is the new entry's index.
	 */
	private short count;
	static final byte CONSTANT_Utf8 = 1;
	static final byte CONSTANT_Class = 7;
	static final byte CONSTANT_FieldRef = 9;
	static final byte CONSTANT_MethodRef = 10;
	static final byte CONSTANT_NameAndType = 12;
	
	ConstantPool() {
		byteStream = new ByteArrayOutputStream();
		data = new DataOutputStream(byteStream);
		count = 0;
	}
	
	//Constant_Class_info {u1 tag; u2 name_index;}
	short addClass(String name) throws IOException {
		// The Utf8 name is written first, so the Class entry gets the next index. On an empty
		// pool, addClass("X") gives the name index 1 and returns 2.
		short index = addName(name);
		data.writeByte(CONSTANT_Class);
		data.writeShort(index);
		return ++count;
	}
	
	//u1 tag; u2 length; u1 bytes[length];
	short addName(String name) throws IOException {
		data.writeByte(CONSTANT_Utf8);
		data.writeShort(name.length());
		data.writeBytes(name);
		return ++count;
	}
	
	//u1 tag; u2 class_index; u2 name_and_type_index;
	short addFieldRef(short classIndex, short nameAndTypeIndex) throws IOException {
		data.writeByte(CONSTANT_FieldRef);
		data.writeShort(classIndex);
		data.writeShort(nameAndTypeIndex);
		return ++count;
	}
	
	//u1 tag; u2 class_index; u2 name_and_type_index;
	short addMethodRef(short classIndex, String name, String descriptor) throws IOException {
		// Adds four entries: name, descriptor, NameAndType, MethodRef. Repeated names are written
		// again, not shared.
		return addMethodRef(classIndex, addNameAndType(addName(name), addName(descriptor)));
		
	}
	
	//u1 tag; u2 class_index; u2 name_and_type_index;
	short addMethodRef(short classIndex, short nameAndTypeIndex) throws IOException {
		data.writeByte(CONSTANT_MethodRef);
		data.writeShort(classIndex);
		data.writeShort(nameAndTypeIndex);
		return ++count;
	}
	
	//u1 tag; u2 name_index; u2 descriptor_index;
	short addNameAndType(short nameIndex,short descriptorIndex) throws IOException {
		data.writeByte(CONSTANT_NameAndType);
		data.writeShort(nameIndex);
		data.writeShort(descriptorIndex);
		return ++count;
	}
	
	//constant pool number always +1
	void write(DataOutputStream out) throws IOException {
		// The class file count is one more than the number of entries. Three entries write 4.
		out.writeShort(count+1);
		byteStream.writeTo(out);
	}
}
