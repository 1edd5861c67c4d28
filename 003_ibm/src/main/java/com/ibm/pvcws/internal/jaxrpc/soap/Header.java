package com.ibm.pvcws.internal.jaxrpc.soap;

import java.util.Vector;

import javax.xml.namespace.QName;

/**
 * The SOAP Header; its entries are the child elements.
 */
public class Header extends Elem {

    /** attributes of header entries */
    public static final QName actorName=new QName(Message.ENV_NS, "actor", Message.ENV_PREFIX);
    /**
     * Both attributes are qualified by the SOAP envelope namespace. QName equality ignores the
     * prefix, so any prefix bound to that namespace matches.
     */
    public static final QName mustUnderstandName=new QName(Message.ENV_NS, "mustUnderstand", Message.ENV_PREFIX);

    public Header(Envelope envelope, Vector nsDecls) {
        super(Message.headerName, envelope, nsDecls);
    }
}
