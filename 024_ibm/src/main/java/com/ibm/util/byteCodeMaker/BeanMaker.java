/*
 * Builds a JavaBean-style class. The constructor registers a public no-argument constructor whose
 * bytecode calls the superclass constructor. Each addField call adds a private field plus a public
 * getter and setter. Field and method registration goes through inherited methods, which return
 * short indexes. Those indexes are written high byte first into hand-assembled instruction bytes.
 * The first character of a field's descriptor picks the typed load or return opcode.
 */
package com.ibm.util.byteCodeMaker;

public class BeanMaker extends ByteCodeMaker {
	static final byte op_aload_0 = (byte) 0x2a;
	static final byte op_aload_1 = (byte) 0x2b;
	static final byte op_iload_1 = (byte) 0x1b;
	static final byte op_lload_1 = (byte) 0x1f;
	static final byte op_fload_1 = (byte) 0x23;
	static final byte op_dload_1 = (byte) 0x27;
	static final byte op_getfield = (byte) 0xb4;
	static final byte op_putfield = (byte) 0xb5;
	static final byte op_invokespecial = (byte) 0xb7;
	static final byte op_return = (byte) 0xb1;
	static final byte op_ireturn = (byte) 0xac;
	static final byte op_lreturn = (byte) 0xad;
	static final byte op_freturn = (byte) 0xae;
	static final byte op_dreturn = (byte) 0xaf;
	static final byte op_areturn = (byte) 0xb0;
	// public | super
	static final short CLASS = (short) 33;

	public BeanMaker(String className, String superClass) {
		super(className, CLASS, superClass);
		// The superclass constructor reference must exist before the constructor code is built,
		// because its index becomes the invokespecial operand.
		short superMethod = addSuperRef("()V");
		addMethod("<init>", "()V", (short) 1, createConstructorCode(superMethod));
	}

	public void addField(String name, Class clazz) {
		// Turns a class into an object descriptor by swapping dots for slashes, so Integer.class
		// gives "Ljava/lang/Integer;".
		addField(name, "L" + clazz.getName().replace('.', '/') + ";");
	}

	public void addField(String name, String protoType) {
		// field is private, accessors are public
		short index = super.addField(name, protoType, (short) 2);
		// Capitalises only the first letter, so "myString" yields getMyString and setMyString. An
		// empty name throws StringIndexOutOfBoundsException here, after the field has been added.
		name = name.substring(0, 1).toUpperCase() + name.substring(1);
		// Types other than B, C, D, F, I, J, S, Z, L or [ get null code, and the method is then written with
		// no Code attribute.
		addMethod("get" + name, "()" + protoType, (short) 1, createGetCode(protoType, index));
		// The setter takes the field type and returns void, so descriptor "D" gives "(D)V".
		addMethod("set" + name, "(" + protoType + ")V", (short) 1, createSetCode(protoType, index));
	}

	private byte[] createConstructorCode(short superMethod) {
		// aload_0 pushes this, invokespecial with a two-byte index runs the superclass
		// constructor, and return ends it: five bytes in all.
		byte[] byteCode = new byte[5];
		byteCode[0] = op_aload_0;
		byteCode[1] = op_invokespecial;
		// The 16-bit index is split high byte first, so index 0x0105 becomes 0x01 then 0x05.
		byteCode[2] = (byte) ((superMethod >> 8) & 0xff);
		byteCode[3] = (byte) ((superMethod) & 0xff);
		byteCode[4] = op_return;
		return byteCode;
	}

	private byte[] createSetCode(String protoType, short index) {
		short field_index = index;
		byte load_op;
		// Only the first descriptor character is checked, so every object and array type shares
		// aload_1. The argument sits in slot 1 after this in slot 0; a long or double also takes
		// slot 2.
		switch (protoType.charAt(0)) {
			case 'D':
				load_op = op_dload_1;
				break;
			case 'F':
				load_op = op_fload_1;
				break;
			case 'Z':
			case 'B':
			case 'C':
			case 'S':
			case 'I':
				load_op = op_iload_1;
				break;
			case 'J':
				load_op = op_lload_1;
				break;
			case '[':
			case 'L':
				load_op = op_aload_1;
				break;
			default:
				// Other type characters are not handled and yield null.
				return null;
		}
		// Pushes this, pushes the argument, lets putfield pop both to store the value, then
		// returns: six bytes.
		byte[] byteCode = new byte[6];
		byteCode[0] = op_aload_0;
		byteCode[1] = load_op;
		byteCode[2] = op_putfield;
		byteCode[3] = (byte) ((field_index >> 8) & 0xff);
		byteCode[4] = (byte) ((field_index) & 0xff);
		byteCode[5] = op_return;
		return byteCode;
	}

	private byte[] createGetCode(String protoType, short index) {
		short field_index = index;
		byte return_op;
		switch (protoType.charAt(0)) {
			case 'D':
				return_op = op_dreturn;
				break;
			case 'F':
				return_op = op_freturn;
				break;
			case 'Z':
			case 'B':
			case 'C':
			case 'S':
			case 'I':
				return_op = op_ireturn;
				break;
			case 'J':
				return_op = op_lreturn;
				break;
			case '[':
			case 'L':
				return_op = op_areturn;
				break;
			default:
				return null;
		}
		// getfield replaces this on the stack with the field value, which the type-matched return
		// then hands back.
		byte[] byteCode = new byte[5];
		byteCode[0] = op_aload_0;
		byteCode[1] = op_getfield;
		byteCode[2] = (byte) ((field_index >> 8) & 0xff);
		byteCode[3] = (byte) ((field_index) & 0xff);
		byteCode[4] = return_op;
		return byteCode;
	}
}
