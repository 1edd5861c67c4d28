package com.ibm.pvcws.wsdlgleaner;

import javax.xml.namespace.QName;

/**
 * Describes Java classes as schema types for WSDL generation.
 */
public interface CustomClassDescriber {

    /** The schema type of a class and how often it occurs. */
    public static class ClassDescriptor {
        public QName qname;
        /**
         * Schema occurrence bounds of the element.
         */
        public int minOccurs;
        public int maxOccurs;
        public boolean nillable;
    }

    /** The parts of a complex type: their classes and names, in the same order. */
    public static class PartsDescriptor {
        public Class[] clazz;
        /**
         * clazz[i] and qname[i] describe part i, so both arrays need the same length.
         */
        public QName[] qname;
    }

    boolean canDescribe(Class clazz);

    ClassDescriptor getQType(Class clazz);

    PartsDescriptor getParts(Class clazz);
}
