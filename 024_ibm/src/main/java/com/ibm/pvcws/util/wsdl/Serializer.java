/*
 * Declares the same per-operation conversion as EncoderDecoder, but bound to a
 * WSDLPortDescription, and it decodes parameters from a string or a parsed Message. It has no
 * method for encoding a fault.
 */
package com.ibm.pvcws.util.wsdl;

import com.ibm.pvcws.internal.jaxrpc.soap.Message;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.rpc.JAXRPCException;

import org.xml.sax.SAXException;

/**
 * Encodes and decodes the SOAP messages of one operation of a WSDLPortDescription.
 */
public interface Serializer {

    String getOperationName();

    WSDLPortDescription getPort();

    String encodeParameters(Object[] objs) throws JAXRPCException, IOException, SAXException;

    Object[] decodeParameters(String parms) throws IOException, ParserConfigurationException, SAXException;

    /**
     * This overload takes a message that is already parsed instead of its string form.
     */
    Object[] decodeParameters(Message m) throws IOException, ParserConfigurationException, SAXException;

    String encodeResults(Object result) throws JAXRPCException, IOException, SAXException;

    Object decodeResults(String result) throws IOException, ParserConfigurationException, SAXException;
}
