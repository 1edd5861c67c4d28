package com.ibm.pvcws.proxy.wsj2me;

/**
 * Turns a schema type into Java objects and back; SimpleMarshal for text content, ComplexMarshal
 * for types with parts.
 */
public interface Marshal {

    /**
     * An array of this type with size slots.
     */
    Object newArray(int size);
}
