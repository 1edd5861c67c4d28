package com.ibm.pvcws.internal.jaxrpc.soap;

import java.util.Vector;

/**
 * The SOAP Body: the call, its result or a Fault.
 */
public class Body extends Elem {

    /**
     * The envelope becomes the parent, but it still has to take this Body with addChild.
     */
    public Body(Envelope envelope, Vector nsDecls) {
        super(Message.bodyName, envelope, nsDecls);
    }
}
