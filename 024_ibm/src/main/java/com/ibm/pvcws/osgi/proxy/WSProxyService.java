package com.ibm.pvcws.osgi.proxy;

/**
 * The OSGi service name of the web service proxy service.
 */
public interface WSProxyService extends com.ibm.pvcws.proxy.WSProxyService {
}
