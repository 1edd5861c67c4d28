package com.ibm.pvcws.proxy.wsj2me;

import com.ibm.pvcws.wsdlgleaner.CustomClassDescriber;

/**
 * Registered as a service to give custom type mapping both ways: Java class to schema type
 * (WSDL generation) and schema type to marshaller (SOAP encoding).
 */
public interface ClassDescriberMarshalFactory extends CustomClassDescriber, MarshalFactory {
}
