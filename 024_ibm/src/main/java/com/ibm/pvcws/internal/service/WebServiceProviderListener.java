package com.ibm.pvcws.internal.service;

import org.osgi.framework.ServiceReference;

/**
 * Registered as a service to be told when a service is exposed as a web service or stops being
 * one; the String is the service's WSDL.
 */
public interface WebServiceProviderListener {

    /**
     * wsdl is the service's WSDL text in both callbacks.
     */
    void serviceExposed(ServiceReference ref, String wsdl);

    void serviceNotExposed(ServiceReference ref, String wsdl);
}
