/*
 * Pairs a parsed WSDL operation with the reflected method and the service object to call it on. It
 * also holds the marshal factory and the special input and output elements.
 */
package com.ibm.pvcws.internal.service;

import com.ibm.pvcws.internal.wsdl.Operation;
import com.ibm.pvcws.proxy.wsj2me.DefaultMarshalFactory;
import com.ibm.pvcws.proxy.wsj2me.SpecialElement;

import java.lang.reflect.Method;

/**
 * A WSDL operation bound to the service method and object that serve it.
 */
public class InvocableOperation {
    public Operation wop;
    public Method meth;
    public Object svc;
    public DefaultMarshalFactory factory;
    public SpecialElement input;
    public SpecialElement output;

    /**
     * Stores each argument as given without checks; the fields stay public and can be reassigned.
     */
    public InvocableOperation(Operation wop, Method meth, Object svc, DefaultMarshalFactory factory,
            SpecialElement input, SpecialElement output) {
        this.wop = wop;
        this.meth = meth;
        this.svc = svc;
        this.factory = factory;
        this.input = input;
        this.output = output;
    }
}
