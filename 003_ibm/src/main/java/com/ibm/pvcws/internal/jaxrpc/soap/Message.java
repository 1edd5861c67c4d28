/*
 * Serves as the unnamed, parentless root of a parsed or built SOAP tree and finds the Envelope
 * among its children; the constants name the SOAP 1.1 envelope elements.
 */
package com.ibm.pvcws.internal.jaxrpc.soap;

import javax.xml.namespace.QName;

/**
 * The SOAP 1.1 message: the document node that holds the Envelope.
 */
public class Message extends Elem {

    public static final String ENV_NS="http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENV_PREFIX="SOAP-ENV";

    /**
     * QName.equals compares namespace and local part only, so a parsed soapenv:Envelope still
     * equals envelopeName; the prefix matters only when a name is written.
     */
    public static final QName envelopeName=new QName(ENV_NS, "Envelope", ENV_PREFIX);
    public static final QName headerName=new QName(ENV_NS, "Header", ENV_PREFIX);
    public static final QName bodyName=new QName(ENV_NS, "Body", ENV_PREFIX);
    public static final QName faultName=new QName(ENV_NS, "Fault", ENV_PREFIX);

    public Message() {
        super(null, null);
    }

    /** @return the Envelope, or null */
    public Envelope getEnvelope() {
        for (int i=0; i<getNbrChildren(); ++i) {
            if (getChild(i) instanceof Envelope)
                return (Envelope) getChild(i);
        }
        return null;
    }

    /** @return the Body, or null */
    public Body getBody() {
        Envelope env=getEnvelope();
        return (env==null) ? null : env.getBody();
    }
}
