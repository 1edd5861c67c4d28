package com.ibm.pvcws.internal.bytecode;

import java.lang.reflect.Array;

/**
 * class for making byte code data for a bean class with getters and setters.
 */
public class BeanMaker extends ByteCodeMaker {
    static final byte op_aload_0 = 0x2a; // load reference from local variable 0
    static final byte op_aload_1 = 0x2b; // load reference from local variable 1

    static final byte op_iload_1 = 0x1b; // load int from local variable 1
    static final byte op_lload_1 = 0x1f; // load long from local variable 1
    static final byte op_fload_1 = 0x23; // load float from local variable 1
    static final byte op_dload_1 = 0x27; // load double from local variable 1

    static final byte op_getfield = (byte) 0xb4; // get instance field
    static final byte op_putfield = (byte) 0xb5; // set instance field
    static final byte op_invokespecial = (byte) 0xb7; // invoke super class
    static final byte op_return = (byte) 0xb1; // void return from method
    static final byte op_ireturn = (byte) 0xac; // int return from method
    static final byte op_lreturn = (byte) 0xad; // long return from method
    static final byte op_freturn = (byte) 0xae; // float return from method
    static final byte op_dreturn = (byte) 0xaf; // double return from method

    static final byte op_areturn = (byte) 0xb0; // reference return from method

    /**
     * ACC_SUPER is set so invokespecial resolves through the superclass.
     */
    static final short CLASS = ACC_PUBLIC | ACC_SUPER;

    public BeanMaker(String name, String superClass) {
        super(name, CLASS, superClass);

        // a bean only has a default constructor
        short superConstructorRef = addSuperRef("()V");
        // The superclass must have an accessible no-argument constructor, because this reference
        // is "<init>" with signature "()V".
        byte[] code = createConstructorCode(superConstructorRef);
        addMethod("<init>", "()V", ACC_PUBLIC, code);
    }

    public void addField(String name, Class type) {
        String sig = type.isArray() ? type.getName().replace('.', '/')
            : type.isPrimitive() ? Array.newInstance(type, 0).getClass().getName().substring(1)
            : "L" + type.getName().replace('.', '/') + ";";
        addField(name, sig);
    }

    public void addField(String fieldName, String fieldSig) {
        short constRef = super.addField(fieldName, fieldSig, ACC_PRIVATE);

        // Upper-cases only the first character, e.g. "count" gives getCount and setCount. An empty
        // fieldName makes charAt throw.
        String ujmlName =
            Character.toUpperCase(fieldName.charAt(0))
                + fieldName.substring(1);

        String getName = "get" + ujmlName;
        String getSig = "()" + fieldSig;
        // Z, B, C and S descriptors use the int load and return instructions.
        byte[] getCode = createGetCode(fieldSig, constRef);
        addMethod(getName, getSig, ACC_PUBLIC, getCode);

        String setName = "set" + ujmlName;
        String setSig = "(" + fieldSig + ")V";
        byte[] setCode = createSetCode(fieldSig, constRef);
        addMethod(setName, setSig, ACC_PUBLIC, setCode);
    }

    private byte[] createConstructorCode(short superConstructorRef) {
        // Five bytes: aload_0, invokespecial with a two-byte pool index, return.
        int sz = 5;
        byte[] code = new byte[sz];
        int n = 0;
        code[n++] = op_aload_0;
        code[n++] = op_invokespecial;
        // The constant pool index is written big-endian, high byte first.
        code[n++] = (byte) ((superConstructorRef >> 8) & 0xff);
        code[n++] = (byte) (superConstructorRef & 0xff);
        code[n++] = op_return;
        return code;
    }

    private byte[] createSetCode(String fieldSig, short constRef) {

        byte loadOp;
        switch (fieldSig.charAt(0)) {
            case '[' :
            case 'L' :
                loadOp = op_aload_1;
                break;

            case 'Z' :
            case 'B' :
            case 'C' :
            case 'S' :
            case 'I' :
                loadOp = op_iload_1;
                break;

            case 'J' :
                loadOp = op_lload_1;
                break;

            case 'F' :
                loadOp = op_fload_1;
                break;

            case 'D' :
                loadOp = op_dload_1;
                break;

            default :
                return null;
        }

        // Six bytes: aload_0 loads this, the load op reads the argument from slot 1, then putfield
        // with a two-byte index, then return. Longs and doubles also start at slot 1.
        int sz = 6;
        byte[] code = new byte[sz];
        int n = 0;
        code[n++] = op_aload_0;
        code[n++] = loadOp;
        code[n++] = op_putfield;
        code[n++] = (byte) ((constRef >> 8) & 0xff);
        code[n++] = (byte) (constRef & 0xff);
        code[n++] = op_return;
        return code;
    }

    private byte[] createGetCode(String fieldSig, short constRef) {

        byte returnOp;
        switch (fieldSig.charAt(0)) {
            case '[' :
            case 'L' :
                returnOp = op_areturn;
                break;

            case 'Z' :
            case 'B' :
            case 'C' :
            case 'S' :
            case 'I' :
                returnOp = op_ireturn;
                break;

            case 'J' :
                returnOp = op_lreturn;
                break;

            case 'F' :
                returnOp = op_freturn;
                break;

            case 'D' :
                returnOp = op_dreturn;
                break;

            default :
                return null;
        }

        // Five bytes: aload_0, getfield with a two-byte index, then the typed return.
        int sz = 5;
        byte[] code = new byte[sz];
        int n = 0;
        code[n++] = op_aload_0;
        code[n++] = op_getfield;
        code[n++] = (byte) ((constRef >> 8) & 0xff);
        code[n++] = (byte) (constRef & 0xff);
        code[n++] = returnOp;
        return code;
    }
}
