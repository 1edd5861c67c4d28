/*
 * Marks a Fault element parsed directly under a Body and names its parts, which carry no
 * namespace, so getChild(faultcodeName) finds an unprefixed faultcode child.
 */
package com.ibm.pvcws.internal.jaxrpc.soap;

import java.util.Vector;

import javax.xml.namespace.QName;

/**
 * A SOAP 1.1 Fault; its parts are unqualified child elements.
 */
public class Fault extends Elem {

    public static final QName faultcodeName=new QName("faultcode");
    public static final QName faultstringName=new QName("faultstring");
    public static final QName faultactorName=new QName("faultactor");
    public static final QName detailName=new QName("detail");

    public Fault(Body body, Vector nsDecls) {
        super(Message.faultName, body, nsDecls);
    }
}
