package com.ibm.pvcws.internal.service;

import org.osgi.framework.ServiceReference;

/**
 * Finds the exposed service, its WSDL and its operations for a "/ws/pid/..." or "/ws/sid/..." URL.
 */
public interface WebSvcRegistry {

    ServiceReference getService(String url);

    String getWSDL(String bindingURL, String url);

    Object getSvc(String url);

    InvocableOperation[] getOperations(String url);

    /**
     * Same lookup, but also given the binding URL, as getWSDL is.
     */
    InvocableOperation[] getOperations(String bindingURL, String url);
}
