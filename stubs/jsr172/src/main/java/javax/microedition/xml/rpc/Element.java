/*
 * Stand-in for the JSR-172 (J2ME Web Services) class javax.microedition.xml.rpc.Element,
 * which no Maven registry serves. Only the members the project calls.
 */
package javax.microedition.xml.rpc;

import javax.xml.namespace.QName;

/**
 * A named element of a given content type, with its occurrence constraints.
 */
public class Element extends Type {

    public final QName name;
    public final Type contentType;
    public final boolean isNillable;
    public final boolean isArray;
    public final boolean isOptional;
    public final int minOccurs;
    public final int maxOccurs;

    /**
     * @param maxOccurs -1 for unbounded
     */
    public Element(QName name, Type type, int minOccurs, int maxOccurs, boolean nillable) {
        super(9);
        this.name = name;
        this.contentType = type;
        this.minOccurs = minOccurs;
        this.maxOccurs = maxOccurs;
        this.isNillable = nillable;
        this.isArray = maxOccurs > 1 || maxOccurs == -1;
        this.isOptional = minOccurs == 0;
    }

    public Element(QName name, Type type) {
        this(name, type, 1, 1, false);
    }
}
