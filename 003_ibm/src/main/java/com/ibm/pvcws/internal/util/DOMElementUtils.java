package com.ibm.pvcws.internal.util;

import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.internal.jaxrpc.soap.sax.MessageContentHandler;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Converts between DOM elements and the SOAP tree, through their XML text.
 */
public class DOMElementUtils {

    /** @return the element as an Elem tree, or null for null */
    public static Elem getElemFromElement(Element element) throws Exception {
        if (element==null)
            return null;
        // The element is serialised to text and parsed again, so the result shares no nodes with
        // the DOM element.
        String xml=NodeProcessor.nodeToString(element, false);
        // The text is trimmed because whitespace before an XML declaration makes the parse fail.
        return MessageContentHandler.parseElem(xml.trim().getBytes("UTF-8"), "UTF-8");
    }

    /** @return the Elem tree as a DOM element of a new document, or null for null */
    public static Element getElementFromElem(Elem elem) throws Exception {
        if (elem==null)
            return null;
        String xml=elem.toXMLString(false);
        DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // The element belongs to a new Document. Putting it into another document needs
        // importNode.
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.trim().getBytes("UTF-8"))).getDocumentElement();
    }
}
