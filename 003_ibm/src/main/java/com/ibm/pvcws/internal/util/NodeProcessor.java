package com.ibm.pvcws.internal.util;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * Writes a DOM node as XML text.
 */
public class NodeProcessor {

    /**
     * @param node the node to write
     * @param xmlDecl true to begin with an XML declaration
     * @return the XML text
     */
    public static String nodeToString(Node node, boolean xmlDecl) {
        // A new TransformerFactory and Transformer are made on each call, so no state is shared
        // between callers.
        try {
            Transformer t=TransformerFactory.newInstance().newTransformer();
            // The property is inverted: xmlDecl true means "no", which keeps the declaration.
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, xmlDecl ? "no" : "yes");
            StringWriter w=new StringWriter();
            t.transform(new DOMSource(node), new StreamResult(w));
            return w.toString();
        } catch (Exception e) {
            // Any transform failure surfaces as IllegalArgumentException carrying only the text of
            // the cause.
            throw new IllegalArgumentException(e.toString());
        }
    }
}
