package com.ibm.pvcws.soap.handler;

import com.ibm.pvcws.internal.jaxrpc.exception.SOAPException;
import com.ibm.pvcws.internal.jaxrpc.security.MessageContext;

/**
 * A server-side message handler, registered as a service and named in SERVER_HANDLER_LIST.
 */
public interface Handler {

    /**
     * Each phase gets the message context and may throw SOAPException.
     */
    void handleRequest(MessageContext mc) throws SOAPException;

    void handleResponse(MessageContext mc) throws SOAPException;

    void handleFault(MessageContext mc) throws SOAPException;
}
