package com.ibm.pvcws.internal.bytecode;

import com.ibm.pvcws.internal.trace.Messages;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.apache.axis.utils.bytecode.ClassReader;

/**
 * Reader to extract parameter names from the local variable tables of a class.
 */
public class ParamReader extends ClassReader {

    private String methodName;
    private Class[] paramTypes;
    private Map methods = new HashMap();

    /**
     * Creates a ParamReader from a class.
     */
    public ParamReader(Class clazz) throws IOException {
        this(getBytes(clazz));
    }

    /**
     * Creates a ParamReader from a byte array.
     */
    public ParamReader(byte[] classBytes) throws IOException {
        super(classBytes, findAttributeReaders(ParamReader.class));

        // header
        if (readInt() != 0xcafebabe)
            throw new IOException(Messages.getString("4006"));

        readShort(); // minor version
        readShort(); // major version
        readCpool();
        readShort(); // access flags
        readShort(); // this class
        readShort(); // super class
        // The interfaces and fields are read only to advance the stream to the methods section.
        int interfacesCount = readShort();
        for (int i = 0; i < interfacesCount; i++) {
            readShort(); // interface index
        }

        // fields
        int fieldsCount = readShort();
        for (int i = 0; i < fieldsCount; i++) {
            readShort(); // access flags
            readShort(); // name index
            readShort(); // descriptor index
            skipAttributes();
        }

        // methods
        int methodsCount = readShort();
        for (int i = 0; i < methodsCount; i++) {
            readShort(); // access flags
            int nameIndex = readShort();
            String name = resolveUtf8(nameIndex);
            int descriptorIndex = readShort();
            String descriptor = resolveUtf8(descriptorIndex);
            // This is set before readAttributes so that readCode and readLocalVariableTable file
            // entries under the current method, keyed as name plus descriptor, for example
            // "foo(I)V".
            methodName = name + descriptor;
            readAttributes();
        }
    }

    @Override
    public void readCode() throws IOException {
        readShort(); // max stack
        final int maxLocals = readShort();
        // Slots are indexed directly by the local variable table, so the array spans max_locals.
        final MethodInfo mi = new MethodInfo(maxLocals);
        if (methods != null && methodName != null) {
            methods.put(methodName, mi);
        }
        final int codeLength = (int) readInt();
        // do not parse the byte code
        skipFully(codeLength);
        final int exceptionTableLength = readShort();
        // Each exception table entry is four u2 values, which is 8 bytes.
        skipFully(exceptionTableLength * 8);
        // readLocalVariableTable runs from here while methodName still names this method.
        readAttributes(); // <-- LineNumberTable, LocalVariableTable, ...
    }

    private static class MethodInfo {

        String[] names;

        public MethodInfo(int maxLocals) {
            names = new String[maxLocals];
        }
    }

    public String[] getParameterNames(Method m) {
        paramTypes = m.getParameterTypes();
        MethodInfo mi = (MethodInfo) methods.get(getSignature(m, paramTypes));
        // Returns null when the class has no Code attribute recorded under this signature.
        if (mi == null)
            return null;
        String[] actualNames = new String[paramTypes.length];
        // Instance methods keep this in slot 0, so their parameters start at slot 1.
        int index = Modifier.isStatic(m.getModifiers()) ? 0 : 1;
        boolean foundAny = false;
        // For static m(long a, int b), a is in slot 0 and b in slot 2.
        for (int i = 0; i < actualNames.length; i++) {
            if (mi.names[index] != null) {
                foundAny = true;
                actualNames[i] = mi.names[index];
            }
            // double and long occupy two local variable slots
            if (paramTypes[i] == double.class || paramTypes[i] == long.class) {
                index = index + 2;
            } else {
                index = index + 1;
            }
        }
        // Returns null when no slot carried a name, for example when there is no local variable
        // table.
        if (!foundAny) {
            return null;
        }
        return actualNames;
    }

    /**
     * Internal method used for byte code parsing. PRE-CONDITION: INVOKED BY readAttributes().
     */
    private MethodInfo getMethodInfo() {
        MethodInfo mi = null;
        if (methods != null && methodName != null) {
            mi = (MethodInfo) methods.get(methodName);
        }
        return mi;
    }

    public void readLocalVariableTable() throws IOException {
        int lvtLength = readShort();
        // mi may be null; the table is still read fully to keep the stream aligned.
        MethodInfo mi = getMethodInfo();
        for (int i = 0; i < lvtLength; i++) {
            readShort(); // start pc
            readShort(); // length
            int nameIndex = readShort();
            readShort(); // descriptor index
            int index = readShort();
            if (mi != null) {
                // Every local is recorded, not only parameters; a later entry for the same slot
                // overwrites an earlier one.
                mi.names[index] = resolveUtf8(nameIndex);
            }
        }
    }

}
