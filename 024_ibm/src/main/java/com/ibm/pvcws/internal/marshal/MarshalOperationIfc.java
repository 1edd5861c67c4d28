package com.ibm.pvcws.internal.marshal;

import com.ibm.pvcws.internal.jaxrpc.soap.Elem;

import java.io.IOException;

import javax.microedition.xml.rpc.Element;

/**
 * What the web service server needs of a marshal operation (wrapped or non-wrapped style).
 */
public interface MarshalOperationIfc {

    /**
     * Decodes elem as the given element type. encodeElement writes obj under parent.
     */
    Object decodeElement(Element type, Elem elem) throws IOException;

    void encodeElement(Element type, Object obj, Elem parent) throws IOException;

    Element getOutputElement();
}
