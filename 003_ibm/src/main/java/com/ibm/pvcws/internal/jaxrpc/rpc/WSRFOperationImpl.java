package com.ibm.pvcws.internal.jaxrpc.rpc;

import com.ibm.pvcws.internal.jaxp.util.Attribute;
import com.ibm.pvcws.internal.jaxrpc.soap.Elem;

import javax.microedition.xml.rpc.Element;
import javax.microedition.xml.rpc.FaultDetailHandler;
import javax.xml.namespace.QName;

/**
 * Operation of the document/literal, non-wrapped style (WS-ResourceFramework messages), whose
 * parts may also be attributes of the message element.
 */
public class WSRFOperationImpl extends OperationImpl {

    public WSRFOperationImpl(QName name, Element input, Element output,
            FaultDetailHandler faultDetailHandler) {
        super(name, input, output, faultDetailHandler);
    }

    /**
     * @return the value of the attribute e of msgElem, converted by e's content type; null when
     *         the attribute is absent
     */
    protected Object decodeAttributeElement(Element e, Elem msgElem) {
        // A null msgElem reads the same as an absent attribute.
        Attribute a = (msgElem == null) ? null : msgElem.getAttribute(e.name);
        if (a == null) {
            return null;
        }
        // The value is trimmed before parsing; a value that does not parse as the content type
        // throws NumberFormatException.
        String v = a.value.trim();
        switch (e.contentType.value) {
        case 0: // boolean
            // Only "true" and "1" give true; any other value gives false rather than an error.
            return Boolean.valueOf(v.equals("true") || v.equals("1"));
        case 1: // byte
            return Byte.valueOf(v);
        case 2: // short
            return Short.valueOf(v);
        case 3: // int
            return Integer.valueOf(v);
        case 4: // long
            return Long.valueOf(v);
        case 5: // float
            return Float.valueOf(v);
        case 6: // double
            return Double.valueOf(v);
        default: // String
            // Strings keep the attribute value untrimmed.
            return a.value;
        }
    }

    /** Writes o as the attribute e of msgElem; null writes nothing. */
    protected void encodeAttributeElement(Element e, Object o, Elem msgElem) {
        if (o != null) {
            msgElem.addAttribute(new Attribute(e.name, String.valueOf(o)));
        }
    }
}
