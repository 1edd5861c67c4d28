package com.ibm.pvcws.internal.wsdl;

import javax.xml.namespace.QName;

/**
 * A WSDL port: its name, its operations and the address it is bound to.
 * Filled by Handler from a WSDL document or by InterfaceToPort from a Java interface.
 */
public class Port {
    public QName qname;
    public Operation[] ops;
    /**
     * The endpoint address; generated WSDL writes it as the location attribute.
     */
    public String location;

    public Port() {
    }
}
