package com.ibm.pvcws.proxy.wsj2me;

/**
 * Marshals a type whose value is the element's text.
 */
public interface SimpleMarshal extends Marshal {

    /**
     * serialize and deserialize convert between a value and element text.
     */
    String serialize(Object obj);

    Object deserialize(String text);
}
