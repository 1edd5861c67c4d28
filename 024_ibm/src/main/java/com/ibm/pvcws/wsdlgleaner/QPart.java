/*
 * Represents one SOAP message part as an Element that keeps both the schema type QName and the
 * coarse type code the Element superclass needs. Each constructor turns the type QName into a code
 * through typeTable and getTypeCode, and may strip the part name's namespace. The full type QName
 * is kept in qType. typeTable is filled once in the static block and shared by all instances.
 */
package com.ibm.pvcws.wsdlgleaner;

import com.ibm.pvcws.internal.jaxrpc.encoding.PrimitiveSerializer;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.proxy.wsj2me.DefaultMarshalFactory;

import java.util.Hashtable;

import javax.microedition.xml.rpc.ComplexType;
import javax.microedition.xml.rpc.Element;
import javax.microedition.xml.rpc.Type;
import javax.xml.namespace.QName;

/**
 *  QPart.java
 *
 * SOAP Part class
 */

public class QPart extends Element {

    public static final ComplexType COMPLEX = new ComplexType();
    public static final Hashtable typeTable;
    public QName qType;
    public boolean isAttribute = false;

    // init tables
    static {
        // Maps XSD primitive QNames to the superclass type codes; base64Binary shares the BYTE
        // code with xsd:byte.
        typeTable = new Hashtable(10);
        typeTable.put(PrimitiveSerializer.xsdBoolean, BOOLEAN);
        typeTable.put(PrimitiveSerializer.xsdByte, BYTE);
        typeTable.put(PrimitiveSerializer.xsdBase64Binary, BYTE);
        typeTable.put(PrimitiveSerializer.xsdShort, SHORT);
        typeTable.put(PrimitiveSerializer.xsdInt, INT);
        typeTable.put(PrimitiveSerializer.xsdLong, LONG);
        typeTable.put(PrimitiveSerializer.xsdFloat, FLOAT);
        typeTable.put(PrimitiveSerializer.xsdDouble, DOUBLE);
        typeTable.put(PrimitiveSerializer.xsdString, STRING);
    }

    /**
     * type must be non-null, since Hashtable.get throws on a null key.
     */
    static Type getTypeCode(QName type){
        Type ret = (Type)typeTable.get(type);
        // An unlisted type in the xsd:string namespace falls back to STRING unless
        // DefaultMarshalFactory has a custom marshaller for it; any other unlisted type, such as a
        // bean's QName, becomes COMPLEX.
        if (ret == null) {
            String ns = type.getNamespaceURI();
            if (ns.equals(PrimitiveSerializer.xsdString.getNamespaceURI()) &&
                !DefaultMarshalFactory.customMarshaller(type)) {
                return STRING;
            }

            return COMPLEX;
        }
        return ret;
    }

    // ctor
    public QPart(QName name, QName type, int minOccurs, int maxOccurs, boolean nillable, boolean usingNS) {
        // When usingNS is false, the Element gets a name with only the local part and no
        // namespace.
        super(usingNS?name:new QName(name.getLocalPart()), type.equals(PrimitiveSerializer.xsdBase64Binary) ? BYTE : getTypeCode(type), minOccurs, maxOccurs, nillable);
        qType = type;
    }

    // ctor that sets isAttribute
    public QPart(QName name, QName type, int minOccurs, int maxOccurs, boolean nillable, boolean usingNS, boolean isAttribute) {
        super(usingNS?name:new QName(name.getLocalPart()), type.equals(PrimitiveSerializer.xsdBase64Binary) ? BYTE :getTypeCode(type), minOccurs, maxOccurs, nillable);
        qType = type;
        this.isAttribute = isAttribute;
    }

    /**
     * Joins localized labels with each field's value; any separators come from the message strings
     * themselves.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(Messages.getString("10109") + name);
        buf.append(Messages.getString("10110") + qType);
        buf.append(Messages.getString("10111") + isNillable);
        buf.append(Messages.getString("10112") + isOptional);
        buf.append(Messages.getString("10113") + isAttribute);
        buf.append(Messages.getString("10114") +  isArray);

        return  buf.toString();
    }
}
