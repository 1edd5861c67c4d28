package com.ibm.pvcws.internal.jaxp.util;

import javax.xml.namespace.QName;

/**
 * An XML attribute: qualified name and value (the value as in the document, unescaped).
 */
public class Attribute {
    /**
     * The fields are public and mutable. AttributesImpl reads them directly and matches attributes
     * by QName equality.
     */
    public QName name;
    public String value;

    public Attribute(QName name, String value) {
        this.name=name;
        this.value=value;
    }

    /**
     * The name prints in QName's {uri}local form, not as a prefixed XML name.
     */
    public String toString() {
        return name+"=\""+value+"\"";
    }
}
