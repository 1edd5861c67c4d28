/*
 * Stand-in for the JSR-172 (J2ME Web Services) class javax.microedition.xml.rpc.ComplexType,
 * which no Maven registry serves. Only the members the project calls.
 */
package javax.microedition.xml.rpc;

/**
 * A structured type: its members in order. Values of this type are Object[] in the same order.
 */
public class ComplexType extends Type {

    public Element[] elements;

    public ComplexType() {
        super(8);
    }
}
