package com.ibm.pvcws.proxy;

import java.util.Dictionary;

/**
 * Consumes web services: register(uri) builds and starts a client bundle at location "ws:" + uri
 * that registers a proxy for each port of the WSDL.
 */
public interface WSProxyService {

    /**
     * Every register form builds a bundle at location "ws:" + uri, and unregister takes the same
     * uri.
     */
    boolean register(String uri, Dictionary props) throws Exception;

    boolean register(Class iface, String uri, Dictionary props) throws Exception;

    boolean register(Class iface, String uri) throws Exception;

    boolean register(String uri) throws Exception;

    String[] list();

    void unregister(String uri);

    void unregisterAll();

    Object getProxy();
}
