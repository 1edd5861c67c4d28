package com.ibm.pvcws.internal.jaxrpc.security;

import com.ibm.pvcws.internal.jaxrpc.exception.SOAPException;

/**
 * A handler of SOAP messages (e.g. WS-Security) that runs on the request and on the response,
 * on the client and on the server.
 */
public interface MessageHandler {

    /**
     * @param config the handler's configuration (e.g. a Hashtable of properties)
     * @return the key of the stored configuration, given to the handler later as a
     *         MessageContext property
     */
    Object configure(Object config) throws SOAPException;

    /**
     * Handles the request message; context.isServer() tells whether this runs on the client or the
     * server side.
     */
    void request(MessageContext context) throws SOAPException;

    void response(MessageContext context) throws SOAPException;
}
