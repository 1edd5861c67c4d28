/*
 * Stand-in for the JSR-172 (J2ME Web Services) class javax.microedition.xml.rpc.Operation,
 * which no Maven registry serves. Only the members the project calls.
 */
package javax.microedition.xml.rpc;

/**
 * One remote operation: properties (endpoint, credentials...) and the call itself.
 */
public abstract class Operation {

    protected Operation() {
    }

    public abstract void setProperty(String name, String value) throws IllegalArgumentException;

    public abstract Object invoke(Object inParams) throws javax.xml.rpc.JAXRPCException;
}
