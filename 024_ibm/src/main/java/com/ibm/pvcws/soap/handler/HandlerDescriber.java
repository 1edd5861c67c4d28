package com.ibm.pvcws.soap.handler;

/**
 * Tells whether a handler service is the one a handler-list entry names.
 */
public interface HandlerDescriber {

    /**
     * description is one entry of SERVER_HANDLER_LIST; true claims it.
     */
    boolean descriptionMatches(String description);
}
