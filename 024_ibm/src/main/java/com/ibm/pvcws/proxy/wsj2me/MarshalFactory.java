package com.ibm.pvcws.proxy.wsj2me;

import javax.xml.namespace.QName;

/**
 * Gives the marshaller and the Java class of a schema type.
 */
public interface MarshalFactory {

    Marshal getMarshaller(QName qname);

    /**
     * cl loads the Java class that qname maps to.
     */
    Class getClassForQName(ClassLoader cl, QName qname);
}
