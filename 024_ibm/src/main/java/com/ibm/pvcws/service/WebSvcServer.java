/*
 * Declares the server side for exposed services: it turns a request message for a service
 * reference into a response message, turns a throwable into a SOAP message, and gives the WSDL for
 * a URL.
 */
package com.ibm.pvcws.service;

import com.ibm.pvcws.internal.jaxrpc.soap.Message;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.xml.parsers.ParserConfigurationException;

import org.osgi.framework.ServiceReference;
import org.xml.sax.SAXException;

/**
 * Serves SOAP requests for exposed services.
 */
public interface WebSvcServer {

    Message serviceWSRequest(ServiceReference sref, Message msg) throws IOException,
        ParserConfigurationException, SAXException, IllegalAccessException, InvocationTargetException;

    Message convertFaultToSOAP(ServiceReference sref, Throwable t) throws IOException, SAXException;

    String getWSDL(String bindingURL, String url);
}
