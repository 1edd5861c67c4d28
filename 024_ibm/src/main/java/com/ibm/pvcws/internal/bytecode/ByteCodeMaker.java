/*
 * Builds the bytes of a Java class file in memory. The constructor creates a constant pool,
 * registers this class and its superclass in it, and creates field and method tables that share
 * that pool. Subclasses add members through the protected helpers, and then call generateClass to
 * write everything out in class-file order. Each helper swallows its IOException, so a failed add
 * returns 0 or does nothing instead of throwing.
 */
package com.ibm.pvcws.internal.bytecode;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * class for making byte code data for class. no default constructor.
 */
public class ByteCodeMaker {
    // the access_flags from the jvm spec
    public static final short ACC_PUBLIC = 0x1;
    public static final short ACC_PRIVATE = 0x2;
    public static final short ACC_FINAL = 0x10;
    public static final short ACC_SUPER = 0x20;
    public static final short ACC_INTERFACE = 0x200;
    public static final short ACC_ABSTRACT = 0x400;

    private int magic = 0XCAFEBABE;
    private short minor_version = 0;
    /**
     * Class-file format version written into the header, defined by the JVM specification.
     */
    private short major_version = 47;
    private short access_flags;
    private short this_class = 0;
    private short super_class = 0;
    private ConstantPool pool;
    private Methods methods;
    private Fields fields;

    protected ByteCodeMaker(
        String name,
        short access_flags,
        String superClass) {
        this.access_flags = access_flags;

        // A null superclass defaults to java.lang.Object, so super_class always refers to a real
        // pool entry.
        if (superClass == null) {
            superClass = "java.lang.Object";
        }
        try {
            pool = new ConstantPool();
            // The pool takes internal names with slashes, so "a.b.C" is stored as "a/b/C".
            this_class = pool.addClass(name.replace('.', '/'));
            super_class = pool.addClass(superClass.replace('.', '/'));
            methods = new Methods(pool);
            fields = new Fields(pool, this_class);
        } catch (IOException ioe) {
        }
    }

    protected short addField(
        String fieldName,
        String sig,
        short access_flags) {
        try {
            return fields.addField(fieldName, sig, access_flags);
        } catch (IOException ioe) {
        }
        // Returns 0 on failure, and 0 is never a valid constant-pool index.
        return 0;
    }

    protected short addSuperRef(String sig) {
        try {
            // Refers to the superclass constructor with the given descriptor; BeanMaker passes
            // "()V".
            return pool.addMethodRef(super_class, "<init>", sig);
        } catch (IOException ioe) {
        }
        return 0;
    }

    protected void addMethod(
        String name,
        String sig,
        short access_flags,
        byte[] code) {
        try {
            methods.addMethod(name, sig, access_flags, code);
        } catch (IOException ioe) {
        }
    }

    public byte[] generateClass() {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(os);

            dos.writeInt(magic);
            dos.writeShort(minor_version);
            dos.writeShort(major_version);

            // The write order follows the class-file layout: pool, then flags and class indexes,
            // then fields before methods. Reordering would make the class unreadable.
            pool.write(dos);

            dos.writeShort(access_flags);
            dos.writeShort(this_class);
            dos.writeShort(super_class);

            dos.writeShort(0); // no interfaces

            fields.write(dos);
            methods.write(dos);

            dos.writeShort(0); // no attributes

            dos.close();
            return os.toByteArray();
        } catch (IOException ioe) {
            // A null result is the only sign that writing failed.
            return null;
        }
    }
}
