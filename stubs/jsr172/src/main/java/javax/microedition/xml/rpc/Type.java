/*
 * Stand-in for the JSR-172 (J2ME Web Services) class javax.microedition.xml.rpc.Type,
 * which no Maven registry serves. Only the members the project calls.
 */
package javax.microedition.xml.rpc;

/**
 * The type of a value that an Operation encodes or decodes. The value of each constant is the
 * case that OperationImpl switches on.
 */
public class Type {

    public static final Type BOOLEAN = new Type(0);
    public static final Type BYTE = new Type(1);
    public static final Type SHORT = new Type(2);
    public static final Type INT = new Type(3);
    public static final Type LONG = new Type(4);
    public static final Type FLOAT = new Type(5);
    public static final Type DOUBLE = new Type(6);
    public static final Type STRING = new Type(7);

    public final int value;

    protected Type() {
        this(8);
    }

    Type(int value) {
        this.value = value;
    }
}
