package com.ibm.pvcws.proxy.wsj2me;

import com.ibm.pvcws.wsdlgleaner.QPart;

import java.util.Vector;

/**
 * Marshals a type with parts: values are gathered member by member in a handle, then turned into
 * the instance.
 */
public interface ComplexMarshal extends Marshal {

    Object newHandle();

    Object newInstance(Object handle);

    /**
     * rank ranges over getMemberCount() members and matches getPart(rank).
     */
    void setMember(Object handle, int rank, Object value);

    Object getMember(Object handle, int rank);

    int getMemberCount();

    QPart getPart(int rank);

    Object newArray(Vector array);
}
