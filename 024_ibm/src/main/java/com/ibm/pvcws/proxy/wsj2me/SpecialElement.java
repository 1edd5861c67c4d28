/*
 * Pairs an XML-RPC element name with an array of QPart entries, always building the base Element
 * with the INT complex type.
 */
package com.ibm.pvcws.proxy.wsj2me;

import com.ibm.pvcws.wsdlgleaner.QPart;

import javax.microedition.xml.rpc.ComplexType;
import javax.microedition.xml.rpc.Element;
import javax.xml.namespace.QName;

/**
 * SpecialElement is an extention of element with parts.
 */
public class SpecialElement extends Element {
    public QPart[] parts = null;
    
    public SpecialElement(QName name, QPart[] parts) throws
    IllegalArgumentException {
        super(name, ComplexType.INT);
        // The caller's array reference is stored as given, so later changes to it show here.
        this.parts = parts;
    }
}
