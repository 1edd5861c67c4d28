/*
 * Stand-in for the JSR-172 (J2ME Web Services) interface javax.microedition.xml.rpc.FaultDetailHandler,
 * which no Maven registry serves.
 */
package javax.microedition.xml.rpc;

import javax.xml.namespace.QName;

/**
 * Maps the name of a SOAP fault's detail element to the type that decodes it, or null.
 */
public interface FaultDetailHandler {

    Element handleFault(QName faultDetailName);
}
