/*
 * Declares per-operation SOAP conversion. Parameters are encoded to a string and decoded from a
 * string or a parsed SOAPEnvelope. Results are encoded and decoded as strings, and a throwable is
 * encoded as a fault string.
 */
package com.ibm.pvcws.util.wsdl;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.rpc.JAXRPCException;

import org.xml.sax.SAXException;

/**
 * Encodes and decodes the SOAP messages of one operation of a PortEncoderDecoder.
 */
public interface EncoderDecoder {

    String getOperationName();

    /**
     * Leads back to the port that owns this operation.
     */
    PortEncoderDecoder getPort();

    String encodeParameters(Object[] objs) throws JAXRPCException, IOException, SAXException;

    Object[] decodeParameters(String parms) throws IOException, ParserConfigurationException, SAXException;

    Object[] decodeParameters(SOAPEnvelope parms) throws IOException, ParserConfigurationException, SAXException;

    String encodeResults(Object result) throws JAXRPCException, IOException, SAXException;

    Object decodeResults(String result) throws IOException, ParserConfigurationException, SAXException;

    String encodeFault(Throwable t) throws SAXException, IOException;
}
