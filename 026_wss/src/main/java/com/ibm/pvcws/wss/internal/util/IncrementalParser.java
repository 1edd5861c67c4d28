package com.ibm.pvcws.wss.internal.util;

import com.ibm.pvcws.internal.jaxrpc.soap.Elem;

import org.xml.sax.SAXException;

/**
 * Parses an XML fragment in the namespace scope of an element.
 */
public interface IncrementalParser {

	/**
	 * Parses the data and returns the element tree it holds.
	 *
	 * @param data the XML fragment
	 * @param encoding the character encoding of the data
	 * @param root the element whose namespace declarations are in scope
	 */
	public Elem parse(byte[] data, String encoding, Elem root) throws SAXException;
}
