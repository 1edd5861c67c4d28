package com.ibm.pvcws.internal.wsdl;

import com.ibm.pvcws.wsdlgleaner.QPart;

import java.util.Hashtable;

import javax.xml.namespace.QName;

/**
 * A WSDL operation of a Port: its request and response elements, its parts and how the parts map
 * onto the Java method signature (the *Pos arrays hold -1 where a part has no counterpart).
 */
public class Operation {
    public String name;
    public String soapAction;
    public QName qname;
    public QName qRequest;
    public QName qResponse;
    public QName result;
    public QPart[] in;
    public QPart[] out;
    public QPart[] fault;
    public int resultPos = -1;
    /**
     * sigInPos and inSigPos map in opposite directions between signature positions and in parts;
     * the out arrays do the same for out parts. -1 marks no counterpart.
     */
    public int[] sigInPos;
    public int[] sigOutPos;
    public int[] inSigPos;
    public int[] outSigPos;
    public QName[] signature;
    public Hashtable types;
    public Hashtable extensions;
    public Hashtable faultExtension;

    public Operation() {
    }
}
