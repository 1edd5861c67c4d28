package com.ibm.pvcws.osgi.proxy;

/**
 * The OSGi service name of the web service provider.
 */
public interface WebServiceProvider extends com.ibm.pvcws.service.WebServiceProvider {
}
