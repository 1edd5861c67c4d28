/*
 * A QName subtype that adds no state; the copying constructor keeps only namespace and local part,
 * so any prefix is dropped.
 */
package com.ibm.pvcws.wsdlgleaner;

import javax.xml.namespace.QName;

public class QNameElement extends QName {

    public QNameElement(String s) {
        super(s);
    }

    public QNameElement(String ns, String s) {
        super(ns, s);
    }

    public QNameElement(QName qn) {
        super(qn.getNamespaceURI(), qn.getLocalPart());
    }
}
